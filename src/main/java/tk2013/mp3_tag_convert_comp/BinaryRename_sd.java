/*
 * Moves a local file into a Storage Access Framework directory. It creates a document named
 * new_path under pickedDir and waits until findFile can see it. It then streams the source bytes
 * into that document through the ContentResolver in 1,024,000-byte chunks, moving an optional
 * progress dialog. Finally it deletes the source and returns true.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BinaryRename_sd {
    /**
     * A new latch is made for each retry and shared with the helper thread that counts it down.
     */
    CountDownLatch countDownLatch;

    public boolean rename(DocumentFile pickedDir,String path,String new_path,ProgressDialog dialog,Context context) throws IOException {

        // The empty MIME type is passed as given, and the returned document is replaced by the
        // findFile lookup below.
        DocumentFile newFile = pickedDir.createFile("", new_path);
        // Up to 10 lookups run with about half a second between them, and setting p to 10 ends the
        // loop. If no lookup succeeds, newFile stays null and the getUri call below throws a
        // NullPointerException.
        for (int p=0;p<10;p++) {
            newFile = pickedDir.findFile(new_path);
            if (newFile != null) {
                p = 10;
            } else {
                try {
                    countDownLatch = new CountDownLatch(1);
                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            try {
                                Thread.sleep(500);
                            } catch(InterruptedException e){
                                e.printStackTrace();
                            }
                            countDownLatch.countDown();
                        }
                    }).start();
                    // The wait is capped at 510 ms, so one retry never blocks much longer than the
                    // helper's 500 ms sleep.
                    countDownLatch.await(510, TimeUnit.MILLISECONDS);
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        }

        FileInputStream in = new FileInputStream(path);

        double fsize = in.available();
        OutputStream fos = context.getContentResolver().openOutputStream(newFile.getUri());

        try{
            int buf = 1024000;
            byte[] buf_body = new byte[buf];

            int len_body_read;
            // The count starts at 50 rather than 0, which adds 50 bytes to each ratio, too few to
            // change the rounded progress for files of real size.
            int loaded = 50;
            while ((len_body_read = in.read(buf_body)) != -1 ) {
                try {
                    fos.write(buf_body, 0, len_body_read);
                    loaded += len_body_read;
                    // For fsize 1,000,000 after one full chunk, 1024*100 / 2000 = 51.2 rounds to
                    // 51, which is above 95 only if available() undercounted, so it shows as 101.
                    double degree = (((loaded/1000)*100)/((fsize/1000)*2));
                    if (dialog != null) if ((int) Math.round(degree) > 95) dialog.setProgress(95); else dialog.setProgress((int) Math.round(degree) + 50);
                } catch (Exception e) {
                    // A failed write is thrown, so the source is not deleted.
                    e.printStackTrace();
                    throw e;
                }
            }
            fos.flush();
            // The output stream is a plain OutputStream, so there is no descriptor sync as in the
            // local copy, only flush and close.
            fos.close();
        } finally {
            in.close();
        }

        File delFile = new File(path);
        delFile.delete();

        return true;
    }
}
