/*
 * Binds a list of maps to playlist_row views, putting each row's "src" value in the first text
 * view and its "count" value in the second, and reusing convertView when the list supplies one.
 * getItem and getView read the same list given to SimpleAdapter. The inner ImageGetTask reads a
 * media file's embedded picture off the UI thread: it tries ImageCache first, decodes the bounds
 * to choose a downsampling factor from the display size, and then decodes the image. It remembers
 * the ImageView's tag so that a view recycled for another row in the meantime does not receive the
 * image.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

// リストビューのアダプタ	
public class PlayListAdapter extends SimpleAdapter{

	private LayoutInflater mInflater;
	private Context context;
	private List<? extends Map<String,Object>> list_data;
	/**
	 * Display size, used as the ceiling when choosing inSampleSize for artwork.
	 */
	private int dispWidth,dispHeight;		//ディスプレイの横幅と高さ

	// リストビューアダプタ
	public PlayListAdapter(Context context, List<? extends Map<String, Object>> data,
				int resource, String[] from, int[] to, int dispWidth,int dispHeight) {
		super(context, data, resource, from, to);
        this.context = context;
        this.list_data = data;
        this.dispWidth = dispWidth;
        this.dispHeight = dispHeight;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d("ListViewTest","アダプタ生成完了");
	}
	
    @Override
    public Object getItem(int position){
        return list_data.get(position);
    }
 
    @Override
    public long getItemId(int position){
        // Ids are list positions, so they change whenever items are inserted or removed.
        return position;
    }
		
	/**
	    * ビューを生成
	    *
	    * @param position データの順番
	    * @param convertView View
	    * @param parent ViewGroup
	    * @return View
	    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Log.d("ListViewTest",position+"の getView() が開始");
        View v = convertView;
 
        // convertView が null のときだけ inflate() を呼ぶ
        if(v == null){
            //res/layout/playlist_row.xml を元に、新たに View を生成
            Log.d("ListViewTest",position+"のvを新規生成");
            v = mInflater.inflate(R.layout.playlist_row, null);
        }

        // 行から文字列を取得
        Map<String, Object> data_for_this_line = list_data.get(position);
        // Every map must hold both "src" and "count"; if either is missing, toString throws
        // NullPointerException.
        String item_name = data_for_this_line.get("src").toString();
        String item_count = data_for_this_line.get("count").toString();

        // 文字列に文字列をセット
        TextView title = (TextView)v.findViewById(R.id.textView1);
        TextView count = (TextView)v.findViewById(R.id.textView2);
       
        title.setText(item_name);
        // A count of 12 is displayed as "(12)".
        count.setText("(" + item_count + ")");
        
        return v;
    }
    
	// 画像取得-AsyncTask
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView image;
		private ProgressBar progress;
		private String tag;
		private Bitmap image0;
		
		//コンストラクタ
		public ImageGetTask(ImageView _image){
		    image = _image;
		    // The tag is captured now and compared in onPostExecute, so the ImageView must carry a
		    // tag before the task is built.
		    tag = image.getTag().toString();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Locking on the shared context lets only one task decode at a time.
			synchronized(context) {
				image0 = ImageCache.getImage(params[0]);
				if (image0 == null) {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					byte[] data;

					try {
						mmr.setDataSource(params[0]);
						data = mmr.getEmbeddedPicture();
						if (data != null) {
							final BitmapFactory.Options options = new BitmapFactory.Options();
							// The first pass reads only outWidth and outHeight, without building a
							// bitmap.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(data, 0, data.length, options);
							// アスペクト比を維持したまま、リサイズ
							if (options.outHeight > dispHeight || options.outWidth > dispWidth) {
								// Example: 1200x900 art on a 400x300 display gives both ratios
								// round(3.0) = 3, so inSampleSize becomes 3.
								final int heightRatio = Math.round((float) options.outHeight / (float) dispHeight);
								final int widthRatio = Math.round((float) options.outWidth / (float) dispWidth);
								options.inSampleSize = Math.max(heightRatio, widthRatio);
							}
							options.inJustDecodeBounds = false;
							data = mmr.getEmbeddedPicture();
							image0 = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						}
						mmr.release();
					}
					catch (Exception e) {
						// Any failure returns a "corrupt" placeholder, using the Japanese drawable
						// only when the default locale equals ja_JP.
						if (Locale.JAPAN.equals(Locale.getDefault())) {
							return BitmapFactory.decodeResource(context.getResources(), R.drawable.corrupt_jp);
						}
						else {
							return BitmapFactory.decodeResource(context.getResources(), R.drawable.corrupt);
						}
					}
				}
			}
			return image0;
		}

		// Bitmapを渡す
		@Override
		protected void onPostExecute(Bitmap result) {
			// A changed tag means the view now shows another row, so the result is dropped; a null
			// result hides the view.
			if (tag.equals(image.getTag())) {
				if (result != null) {
					// ImageViewに画像をセット
					image.setImageBitmap(null);
					image.setImageBitmap(result);
					image.setVisibility(View.VISIBLE);
				}
				else {
					// 画像がなければ非表示
					image.setVisibility(View.GONE);
				}
			}
		}
	}
}
