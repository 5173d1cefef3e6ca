/*
 * Posts one string to a second remote logging endpoint in a background AsyncTask, sending it as
 * the form field "path" prefixed with "Integer/". The constructor stores the string, and
 * doInBackground builds the UTF-8 form body, runs the request on a new DefaultHttpClient, drains
 * the response, and shuts the connection manager down in finally. Encoding, parse and I/O
 * exceptions are only printed. The task returns 123 whether or not the post got through; the
 * remaining callbacks only log.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class MyAsyncTask_post_int extends AsyncTask<String, Integer, Long> implements
		SearchManager.OnCancelListener {
	final String TAG = "MyAsyncTask";
	Context context;
	ProgressDialog dialog;
	String args;

	/**
	 * The stored string is the only input; the varargs passed to execute are ignored by
	 * doInBackground.
	 */
	public MyAsyncTask_post_int(  String ar ) {
		this.args = ar;

	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		

	}


	@Override
	protected Long doInBackground(String... params) {

		// パラメータをやり取りするためのListを生成
		ArrayList<NameValuePair> params_post;

		// HttpPostオブジェクト生成
		HttpPost httpPost = null;
		
		DefaultHttpClient httpClient = null;
		HttpResponse httpResponse;
		int statusCode;

		// ＊＊＊バックグラウンドでの処理内容＊＊＊

		// リクエスト先を指定
		params_post = new ArrayList<NameValuePair>();
		// The prefix is added before form encoding, so args "abc" is sent as path=Integer%2Fabc
		// because the slash is percent-encoded too.
		params_post.add(new BasicNameValuePair("path", "Integer/" + this.args));

		httpPost = new HttpPost(
				"http://app-server.example/new_err_log_convst.php");

		try {

			// UTF-8 is named explicitly so non-ASCII characters in args are encoded the same on
			// every device.
			httpPost.setEntity(new UrlEncodedFormEntity(params_post,
	                "UTF-8"));
			
			httpClient = new DefaultHttpClient();

			// Blocks the worker thread; a network failure lands in the IOException catch instead
			// of reaching the caller.
			httpResponse = httpClient.execute(httpPost);

			statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
	        // The body is read fully and the entity consumed so the connection is drained before
	        // shutdown in finally.
	        String value = EntityUtils.toString(entity);
	        entity.consumeContent();

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (final ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// shutdown connection, on the error paths too
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}

		

		// Same value on success and on any caught failure, so the logged result in onPostExecute
		// carries no status.
		return 123L; // 123 は成功時の return 用の値
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.d(TAG, "onProgressUpdate - " + values[0]);

	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");

	}

	@Override
	protected void onPostExecute(Long result) {
		Log.d(TAG, "onPostExecute - " + result);

	}

	@Override
	public void onCancel() {

	}
}
