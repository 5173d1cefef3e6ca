/*
 * Writes a six-byte header to path, forces it to the device with flush and sync, and logs how many
 * milliseconds that took through SdLog_sync. The file is then closed, deleted and reported as
 * true.
 */
package tk2013.mp3_tag_convert_comp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinarySync {
    public boolean sync(String path) throws IOException {
        FileOutputStream fos = new FileOutputStream(path);
        long t = System.currentTimeMillis();

        try{
            // Only the first four bytes are set, so the last two stay zero.
            byte[] start_data = new byte[6];
            start_data[0] = 0x49;   //ID
            start_data[1] = 0x44;   //ID
            start_data[2] = 0x33;   //version
            start_data[3] = 0x03;   //version
            try {
                fos.write(start_data,0,6);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // These run in finally, so the timing is logged even when the write fails.
            fos.flush();        //同期１[flush]
            fos.getFD().sync(); //同期２[sync]
            SdLog_sync.put(String.valueOf(System.currentTimeMillis() - t));
            fos.close();
        }

        File delFile = new File(path);
        delFile.delete();

        return true;
    }
}
