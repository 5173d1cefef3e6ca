/*
 * Copies path to new_path in 1,024,000-byte chunks and leaves the source in place. Unlike the
 * rename classes, it reports no progress and deletes nothing, returning true once the copy is
 * synced and closed.
 */
package tk2013.mp3_tag_convert_comp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Binary_Backup {
    public boolean backup(String path,String new_path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        FileOutputStream fos = new FileOutputStream(new_path);

        try{
            int buf = 1024000;
            byte[] buf_body = new byte[buf];

            int len_body_read;
            while ((len_body_read = in.read(buf_body)) != -1 ) {
                try {
                    fos.write(buf_body, 0, len_body_read);

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            fos.flush();
            // The copy reaches the disk before close. A failed chunk write is printed and thrown.
            fos.getFD().sync();
            fos.close();

        } finally {
            // The finally block closes the input even when a chunk write throws.
            in.close();
        }

        return true;
    }
}
