/*
 * Adapter that shows one row per map in a list and starts an ImageGetTask on each row to load its
 * thumbnail from the "unescapedUrl" entry. Rows whose "type" is "search" use img_list_row with
 * "src" and "size"; every other row uses sugest_list_row with six text fields. Each ImageView is
 * tagged with its URL, and a finished task shows its bitmap only if the tag is unchanged, so a
 * recycled row never shows an earlier row's image. Downloads run while holding a lock on the
 * adapter's context, go through ImageCache, and are scaled down toward the display size, with the
 * Globals flag load_img deciding whether anything is loaded.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class SearchListAdapter extends SimpleAdapter{

    /**
     * Used for resources, and it is also the lock object for image downloads.
     */
    private Context context;

    /**
     * The same list given to the base adapter. getItem and getView read rows from it directly.
     */
    private List<? extends Map<String, Object>> list_data;

    private LayoutInflater mInflater;

    /**
     * Display size used as the scale-down target when decoding downloaded images.
     */
    private int dispWidth;
    private int dispHeight;

    private Globals globals;

    // コンストラクタ
    public SearchListAdapter(Context context, List<? extends Map<String, Object>> data,
            int resource, String[] from, int[] to, int dispWidth, int dispHeight) {

        super(context, data, resource, from, to);

        this.context = context;

        this.list_data = data;

        this.dispWidth = dispWidth;
        this.dispHeight = dispHeight;

        // The application object must be Globals. Its load_img flag enables or disables image
        // loading.
        globals = (Globals)context.getApplicationContext();

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Returns the row's map itself, not a copy.
     */
    public Object getItem(int position) {
        return list_data.get(position);
    }

    /**
     * The id is the row position, so ids change when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View v, ViewGroup parent) {

        // 与えられたpositionからデータを参照
        Map<String, Object> data_for_this_line = list_data.get(position);

        // The row's "type" chooses the layout and the fields. A row missing any of the fields read
        // below makes toString() throw.
        if (data_for_this_line.get("type").toString().equals("search")) {

            String item_name = data_for_this_line.get("src").toString();
            String item_size = data_for_this_line.get("size").toString();
            String img_url = data_for_this_line.get("unescapedUrl").toString();

            // A recycled view is reused as it is. A new row is inflated without a parent.
            if (v == null) {
                Log.d("ListViewTest", position + "のvを新規生成");
                // XMLに定義したレイアウトをViewとして生成
                v = mInflater.inflate(R.layout.img_list_row, null);
            }

            // データのセット
            TextView title = (TextView)v.findViewById(R.id.textView1);
            TextView size = (TextView)v.findViewById(R.id.textView2);

            title.setText(item_name);
            size.setText(item_size);

            ImageView imageView = (ImageView)v.findViewById(R.id.imageView1);

            ProgressBar waitBar = (ProgressBar)v.findViewById(R.id.WaitBar);
            // The spinner stays visible and the image hidden until the task below shows a result.
            waitBar.setVisibility(ProgressBar.VISIBLE);
            imageView.setVisibility(ImageView.GONE);

            try {
                // The tag has to be set before the task is built, because its constructor copies
                // the tag.
                imageView.setTag(img_url);
                ImageGetTask task = new ImageGetTask(imageView, waitBar);
                task.execute(img_url);
            } catch (Exception e) {
                imageView.setImageDrawable(
                            context.getResources().getDrawable( R.drawable.ic_launcher ));
                waitBar.setVisibility( ProgressBar.GONE );
                imageView.setVisibility( ImageView.VISIBLE );
            }

        }else{

            String item_title = data_for_this_line.get("title").toString();
            String item_artist = data_for_this_line.get("artist").toString();
            String item_album = data_for_this_line.get("album").toString();
            String item_genre = data_for_this_line.get("genre").toString();
            String item_era = data_for_this_line.get("era").toString();
            String item_track = data_for_this_line.get("track").toString();
            String img_url = data_for_this_line.get("unescapedUrl").toString();

            if (v == null) {
                Log.d("ListViewTest", position + "のvを新規生成");
//              XMLに定義したレイアウトをViewとして生成
                v = mInflater.inflate(R.layout.sugest_list_row, null);
            }

            TextView title = (TextView)v.findViewById(R.id.textView1);
            TextView artist = (TextView)v.findViewById(R.id.textView2);
            TextView album = (TextView)v.findViewById(R.id.textView3);
            TextView genre = (TextView)v.findViewById(R.id.textView4);
            TextView era = (TextView)v.findViewById(R.id.textView5);
            TextView track = (TextView)v.findViewById(R.id.textView6);

            title.setText(item_title);
            artist.setText(item_artist);
            album.setText(item_album);
            genre.setText(item_genre);
            era.setText(item_era);
            track.setText(item_track);

            ImageView imageView = (ImageView)v.findViewById(R.id.imageView1);

            ProgressBar waitBar = (ProgressBar)v.findViewById(R.id.WaitBar);
            waitBar.setVisibility(ProgressBar.VISIBLE);
            imageView.setVisibility(ImageView.GONE);

            try {
                imageView.setTag(img_url);
                ImageGetTask task = new ImageGetTask(imageView, waitBar);
                task.execute(img_url);
            } catch (Exception e) {
                // For suggestion rows, the fallback image is blank1.
                imageView.setImageDrawable(
                        context.getResources().getDrawable( R.drawable.blank1 ));
                waitBar.setVisibility( ProgressBar.GONE );
                imageView.setVisibility( ImageView.VISIBLE );
            }

        }


        // 設定済みのViewを返す
        return v;
    }

    // AsyncTaskを使った方法
    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView image;
        private ProgressBar progress;
        /**
         * URL that the view was tagged with when this task started. onPostExecute compares it with
         * the view's current tag.
         */
        private String tag;

        public ImageGetTask(ImageView _image, ProgressBar _progress) {
            this.image = _image;
            this.progress = _progress;
            tag = image.getTag().toString();
        }

        // 非同期で呼び出される処理
        @Override
        protected Bitmap doInBackground(String... params) {
            // Tasks that lock this same context object run their loading one at a time.
            synchronized (context) {
                Bitmap image = null;
                // With load_img false, nothing is fetched and null is returned. onPostExecute then
                // also does nothing, so the spinner stays.
                if (globals.load_img == true) {
                    try {
                        // URL→InputStream→Bitmap
                        image = ImageCache.getImage(params[0]);
                        if (image == null) {
                            URL imageUrl = new URL(params[0]);
                            URLConnection connection = imageUrl.openConnection();
                            // Connection timeout is 1000 ms; no read timeout is set.
                            connection.setConnectTimeout(1000);
                            InputStream imageIs = connection.getInputStream();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first pass reads only the image size. That stream is then used
                            // up, so openStream below fetches the image again for the real decode.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(imageIs, null, options);
                            imageIs.close();

                            // 2回目(実際のデコード時)の縮小率を設定
                            if (options.outHeight > dispHeight || options.outWidth > dispWidth) {
                                int heightScale = Math.round((float) options.outHeight / (float) dispHeight);
                                int widthScale = Math.round((float) options.outWidth / (float) dispWidth);
                                options.inSampleSize = Math.max(widthScale, heightScale);
                            }

                            options.inJustDecodeBounds = false;

                            imageIs = imageUrl.openStream();
                            image = BitmapFactory.decodeStream(imageIs, null, options);
                            imageIs.close();
                            // Stores the decoded result under its URL, so later rows with that URL
                            // skip the download.
                            ImageCache.setImage(params[0], image);
                        }
                    } catch (MalformedURLException e) {
                        image = null;
                    } catch (IOException e) {
                        image = null;
                    }
                }
                return image;
            }
        }

        // doInBackground()の処理が終了すると呼び出される処理
        @Override
        protected void onPostExecute(Bitmap result) {
            // The result is dropped if the view now carries another URL (it was recycled) or
            // loading was turned off meanwhile.
            if (tag.equals(image.getTag()) && globals.load_img == true) {
                if (result != null) {
                    image.setImageBitmap(result);
                }else{
                    image.setImageDrawable(
                            context.getResources().getDrawable( R.drawable.blank1 ));
                }
                progress.setVisibility( ProgressBar.GONE );
                image.setVisibility( ImageView.VISIBLE );
            }
        }

        // キャンセルされた時に呼ばれる処理
        @Override
        protected void onCancelled() {
            Log.v("AsyncTask", "onCancelled");
        }
    }
}
