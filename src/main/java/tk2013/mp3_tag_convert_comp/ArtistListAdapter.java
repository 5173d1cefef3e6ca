/*
 * Binds each map in list_data to a search_list_row view. The map's "src" value becomes the title,
 * and its "count" value, read as an integer, sets the title colour. Recycled row views are reused
 * when the list passes one in. The nested ImageGetTask loads embedded artwork from an audio file
 * path on a background thread, checking ImageCache first. It downsamples the picture to the
 * display size given to the constructor. It shows the result only if the ImageView's tag still
 * equals the tag captured when the task was built.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ArtistListAdapter extends SimpleAdapter{

	private Context context;
	private List<? extends Map<String, Object>> list_data;
	private LayoutInflater mInflater;
	/**
	 * Upper bounds in pixels that ImageGetTask uses to choose how far to downsample artwork when
	 * decoding it.
	 */
	private int dispWidth, dispHeight;

	public ArtistListAdapter(Context _context,
			List<? extends Map<String, Object>> list_data, int resource,
			String[] from, int[] to,int width,int height) {
		super(_context, list_data, resource, from, to);
		this.context = _context;
		this.list_data = list_data;
		this.dispWidth=width;
		this.dispHeight=height;
		// The inflater is fetched once here, and getView uses it whenever the list has no view to
		// recycle.
		mInflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d("ListViewTest", "アダプタ生成完了");
	}

	@Override
	public Object getItem(int position) {
		// 指定された場所にあるリストデータを返す
		return list_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// リストアイテムのIDを取得（ここでは場所と同じ）
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("ListViewTest", position + "の getView() が開始");

		View v;
		v = convertView;

		// A recycled view keeps the colour it was given for an earlier row, which is why both
		// colour branches below always set it.
		if (v == null) {
			Log.d("ListViewTest", position + "のvを新規生成");
			v = mInflater.inflate(R.layout.search_list_row, null);
		}

		Map<String, Object> data_for_this_line = list_data.get(position);

		// Both keys must be present, or toString throws a NullPointerException. "count" must be a
		// decimal integer string, or parseInt below throws a NumberFormatException.
		String item_name =  data_for_this_line.get("src").toString();
		String item_count=data_for_this_line.get("count").toString();
		TextView title = (TextView) v.findViewById(R.id.textView1);
		TextView view = (TextView) v.findViewById(R.id.textView2);
		

		// For example, a count of "3" gives white text and "0" gives grey text. Negative counts
		// are also grey.
		if(Integer.parseInt(item_count)>0){
			title.setTextColor(Color.parseColor("#ffffff"));
		}else{
			title.setTextColor(Color.parseColor("#808080"));
		}
		title.setText(item_name);
		
		return v;
	}

	/**
	 * Takes a file path as params[0] and returns the decoded artwork, or null when the file has
	 * none.
	 */
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView image;
		private ProgressBar progress;
		private String tag;
	
		public ImageGetTask(ImageView _image) {
			this.image = _image;
			// The ImageView must already carry a non-null tag. onPostExecute compares against this
			// snapshot to spot a view that was reused for another row.
			this.tag = image.getTag().toString();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			//bitmapの生成処理
			
			synchronized (context) {
				// The file is opened only on a cache miss for this path.
				Bitmap image=ImageCache.getImage(params[0]);
					if (image == null) {
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						
						mmr.setDataSource(params[0]);
						SdLog.put(params[0]);
						byte[] data = mmr.getEmbeddedPicture();
						SdLog.put("ok");
						if (data != null) {
							// We have embedded album art
							BitmapFactory.Options options = new BitmapFactory.Options();
							// The first pass only fills outWidth and outHeight. No pixels are
							// allocated.
							options.inJustDecodeBounds = true;
							SdLog.put("ok");
							BitmapFactory.decodeByteArray(data, 0, data.length,options);
							// Calculate inSampleSize
							SdLog.put("ok");
							// Example with a display of 480x320 and art of 1000x800: heightRatio =
							// round(2.5) = 3 and widthRatio = round(2.08) = 2, so inSampleSize is
							// 3. Art that fits within both bounds keeps the default sample size.
							if (options.outHeight > dispHeight|| options.outWidth > dispWidth) {
								// Calculate ratios of actual height and width to the requested ones
								int heightRatio = Math.round((float) options.outHeight/ (float) dispHeight);
								int widthRatio = Math.round((float) options.outWidth/ (float) dispWidth);
								
								// Use the larger ratio as inSampleSize value
								options.inSampleSize = Math.max(widthRatio, heightRatio);
							}
							
							// Decode the actual image
							options.inJustDecodeBounds = false;
							data = mmr.getEmbeddedPicture();
							SdLog.put("ok");
							image=BitmapFactory.decodeByteArray(data, 0, data.length,options);
							SdLog.put("ok");
						}
						// release is wrapped because it is declared here to throw IOException. A
						// failure is only logged, and the bitmap is still returned.
						try {
							mmr.release();
						} catch (IOException e) {
							SdLog.put(e.toString());
						}
						SdLog.put("ok");
					}
				
					return image;
			
			
		}
	}

		@Override
		protected void onPostExecute(Bitmap result) {

			// If the tag no longer matches, the view now shows another row, so the result is
			// dropped and the view is left untouched.
			if (this.tag.equals(this.image.getTag())) {
				SdLog.put("ok");
				if (result != null) {
					image.setImageBitmap(null);
					image.setImageBitmap(result);
					image.setVisibility(View.VISIBLE);
				} else {
					// With no artwork, the image is hidden and takes no layout space.
					image.setVisibility(View.GONE);
				}
		}

		}

	}
}
