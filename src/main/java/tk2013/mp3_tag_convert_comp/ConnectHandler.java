/*
 * Turns a handler Message's "http_post_success" flag into a call to onPostCompleted("ok") or
 * onPostFailed("NG"). Bundle.getBoolean yields false for a missing key, so a message without the
 * flag counts as a failure.
 */
package tk2013.mp3_tag_convert_comp;

import android.os.Handler;
import android.os.Message;

//HTTP結果用ハンドル
public abstract class ConnectHandler extends Handler {

    @Override
    public void handleMessage(Message msg){
        boolean isPostSuccess = msg.getData().getBoolean("http_post_success");
        if(isPostSuccess){
            onPostCompleted("ok");
        } else {
            onPostFailed("NG");
        }
    }

    // HTTP通信成功時
    public abstract void onPostCompleted(String sRes);

    // HTTP通信失敗時
    public abstract void onPostFailed(String sRes);
}
