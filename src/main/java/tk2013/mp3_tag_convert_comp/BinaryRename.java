/*
 * Copies the file at path to new_path in 1,024,000-byte chunks, moving an optional progress
 * dialog, then flushes and syncs the copy to the device before deleting the source and returning
 * true. Progress is meant for the second half of a dialog that runs to 100.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinaryRename {
    public boolean rename(String path,String new_path,ProgressDialog dialog) throws IOException {
        FileInputStream in = new FileInputStream(path);
        SdLog.put("ok");
        // The byte count from available() serves as the file size for the progress ratio.
        double fsize = in.available();
        FileOutputStream fos = new FileOutputStream(new_path);
        SdLog.put("ok");

        try{
            int buf = 1024000;
            byte[] buf_body = new byte[buf];

            int len_body_read;
            int loaded = 0;
            while ((len_body_read = in.read(buf_body)) != -1 ) {
                // A failed write is printed and thrown, so the source is not deleted.
                try {
                    fos.write(buf_body, 0, len_body_read);
                    loaded += len_body_read;
                    // loaded is integer-divided by 1000 before scaling, so with fsize 2,000,000
                    // and loaded 1,024,000 the result is 102400 / 4000 = 25.6, which rounds to 26
                    // and shows as 76.
                    double degree = (((loaded/1000)*100)/((fsize/1000)*2));
                    if (dialog != null) if ((int) Math.round(degree) > 95) dialog.setProgress(95); else dialog.setProgress((int) Math.round(degree) + 50);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            fos.flush();
            fos.getFD().sync();
            fos.close();
            SdLog.put("ok");
        } finally {
            in.close();
        }
        SdLog.put("ok");

        File delFile = new File(path);
        // The source goes only after the copy is closed, and true is returned whatever delete
        // reports.
        delFile.delete();

        return true;
    }
}
