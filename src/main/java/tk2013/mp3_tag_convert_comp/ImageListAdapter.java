/*
 * Binds each map in the list (keys id, src, artist, album, uri) to a row layout chosen by size,
 * and wraps search-key matches in HTML font tags. For each non-folder row it starts an
 * ImageGetTask that loads embedded album art off the UI thread. The tasks share ImageCache and the
 * adapter's path string, and they lock on the context so they run one at a time. Each ImageView is
 * tagged with its uri, so art arriving for a view that has since been reused for another row is
 * dropped.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageListAdapter extends SimpleAdapter {

	private LayoutInflater mInflater;
	private int size, dispWidth, dispHeight;
	private List<? extends Map<String, Object>> list_data;
	/**
	 * When test is true, rows show sample titles and the sample icon instead of real tags and art.
	 */
	private boolean col, test = false;
	private Context context;
	private String key, key_art, key_alb, path;

	public ImageListAdapter(Context context,
			List<? extends Map<String, Object>> data, int resource,
			String[] from, int[] to, boolean col, int dispWidth, int dispHeight,
			String key, String key_art, String key_alb, int size, String path) {
		super(context, data, resource, from, to);
		this.context = context;
		this.list_data = data;
		this.col = col;
		this.dispWidth = dispWidth;
		this.dispHeight = dispHeight;
		this.key = key;
		this.key_art = key_art;
		this.key_alb = key_alb;
		this.size = size;
		this.path = path;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d("ListViewTest", "アダプタ生成完了");
	}

	@Override
	public Object getItem(int position) {
		return list_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Log.d("ListViewTest", position + "の getView() が開始");
		Map<String, Object> data_for_this_line = list_data
				.get(position);

		String _id = data_for_this_line.get("id").toString();

		String title = data_for_this_line.get("src").toString();
		// Pattern.quote makes the key match literally and (?i) ignores case, while
		// quoteReplacement stops $ or \ in the key from acting as group references. The key is
		// inserted as typed, so key "abc" turns "ABCd" into "<font color=#db83a0>abc</font>d".
		if (key != null) {
			title = title.replaceAll("(?i)" + Pattern.quote(key), Matcher.quoteReplacement("<font color=#db83a0>" + key
					+ "</font>"));
		}

		String artist = data_for_this_line.get("artist").toString();
		if (key_art != null) {
			artist = artist.replaceAll("(?i)" + Pattern.quote(key_art), Matcher.quoteReplacement("<font color=#db83a0>"
					+ key_art + "</font>"));
		}

		String album = data_for_this_line.get("album").toString();
		if (key_alb != null) {
			album = album.replaceAll("(?i)" + Pattern.quote(key_alb), Matcher.quoteReplacement("<font color=#db83a0>"
					+ key_alb + "</font>"));
		}

		String uri_str = data_for_this_line.get("uri").toString();

		// Sample mode keeps only the last four digits of the id: id 123456 gives "Sample_Music
		// 3456".
		if (test) {
			int idd = Integer.parseInt(_id);
			idd = idd % 10000;
			title = "Sample_Music " + String.valueOf(idd);
			album = "Sample_Album";
			artist = "Sample_Artist";
		}

		// convertViewは使い回しされている可能性があるのでnullかのチェック
		if (v == null) {
			// 使い回しされていないときだけ新規で作る
			Log.d("ListViewTest", position + "のvを新規生成");

			// The layout is chosen only when a row view is first inflated; a recycled view keeps
			// its existing layout.
			switch (size) {
			case 0:
				v = mInflater.inflate(R.layout.list_row_big, null);
				break;
			case 1:
				v = mInflater.inflate(R.layout.list_row, null);
				break;
			case 2:
				v = mInflater.inflate(R.layout.list_row_small, null);
				break;
			case 3:
				v = mInflater.inflate(R.layout.list_row_bigl, null);
				break;
			case 4:
				v = mInflater.inflate(R.layout.list_row_left, null);
				break;
			case 5:
				v = mInflater.inflate(R.layout.list_row_smalll, null);
				break;
			}

		}

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_cate);

		TextView txtview = (TextView) v.findViewById(R.id.textView1);
		TextView txtview2 = (TextView) v.findViewById(R.id.textView2);
		TextView txtview3 = (TextView) v.findViewById(R.id.textView3);

		// mp3/m4a以外のファイルには*を付ける
		if (col
				&& !uri_str.endsWith("mp3")
				&& !uri_str.endsWith("MP3")
				&& !uri_str.endsWith("m4a")
				&& !uri_str.endsWith("M4A"))
			title = ("*" + title);

		txtview.setText(Html.fromHtml(title));
		txtview2.setText(Html.fromHtml(album));
		txtview3.setText(Html.fromHtml(artist));

		ImageView img = (ImageView) v.findViewById(R.id.ImageView1);

		// An empty id marks a folder row, which gets the folder icon, hides the category layout
		// and starts no image load.
		if (_id.equals("")) {
			img.setImageDrawable(context.getResources().getDrawable(
					R.drawable.folder));
			layout.setVisibility(View.GONE);
		} else {
			// The placeholder goes up first so a reused view does not keep the previous row's art.
			img.setImageDrawable(context.getResources().getDrawable(
					R.drawable.null_icon));
			layout.setVisibility(View.VISIBLE);
			try {
				// The tag must be set before the task is built, because the constructor captures
				// it for the check in onPostExecute.
				img.setTag(uri_str);
				ImageGetTask task = new ImageGetTask(img, test);
				task.execute(uri_str, _id);
			} catch (Exception e) {

			}
		}
		return v;
	}

	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

		private Bitmap bitmap;
		private ImageView image;
		private String tag;
		private boolean test;

		public ImageGetTask(ImageView image, boolean test) {
			this.image = image;
			this.test = test;
			this.tag = this.image.getTag().toString();
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			synchronized (context) {

				bitmap = null;

				if (path == null) {
					bitmap = ImageCache.getImage(params[0]);
					SdLog.put("ok");
				} else {
					// A uri contained in path skips the cache, so its art is read again from the
					// file.
					if (path.contains(params[0])) {
					} else {
						path = path.replaceAll(params[0], "");
						bitmap = ImageCache.getImage(params[0]);
						if (path.equals("")) {
							path = null;
						}
					}
				}

				Log.d("ImageGetTask", params[0] + "のsynchronized開始");
				if (bitmap == null) {
					SdLog.put("ok");
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					try {
						mmr.setDataSource(params[0]);
						byte[] byteArrayImage = mmr.getEmbeddedPicture();
						if (byteArrayImage != null) {

							Log.d("ImageGetTask", params[0]
									+ "のgetEmbeddedPicture");
							// A bounds-only decode reads the picture's size without allocating
							// pixels. Pictures over 70 pixels on either side get floor(side/70)+1
							// per side, and the larger value wins: 500 high and 300 wide give 8
							// and 5, so 8. Smaller pictures decode at full size.
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(byteArrayImage, 0,
									byteArrayImage.length, opt);
							int s;
							// 70px以下に収まるよう縮小率を決める
							if (opt.outHeight > 70 || opt.outWidth > 70) {
								int s1, s2;
								s1 = (int) (Math
										.floor(opt.outHeight
												/ 70.0F) + 1);
								s2 = (int) (Math
										.floor(opt.outWidth
												/ 70.0F) + 1);
								s = Math.max(s1, s2);
								opt.inSampleSize = s;
							}

							opt.inJustDecodeBounds = false;
							byteArrayImage = mmr.getEmbeddedPicture();
							bitmap = BitmapFactory.decodeByteArray(byteArrayImage, 0, byteArrayImage.length,
									opt);
							ImageCache.setImage(params[0], bitmap);
						} else {
							// With no embedded picture the placeholder icon is cached, but bitmap
							// stays null, so the row keeps the placeholder it already shows.
							ImageCache.setImage(params[0],
									BitmapFactory.decodeResource(context.getResources(),
											R.drawable.null_icon));
						}
					} catch (Exception e) {
						Log.d("ImageGetTask", params[0]
								+ "のgetEmbeddedPicture失敗");
						// An unreadable file gets a corrupt marker, the Japanese one when the
						// default locale equals Locale.JAPAN. The marker is cached and a separate
						// decoded copy is returned.
						if (Locale.JAPAN.equals(Locale.getDefault())) {
							ImageCache.setImage(params[0],
									BitmapFactory.decodeResource(context.getResources(),
											R.drawable.corrupt_jp));
							return BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.corrupt_jp);
						} else {
							ImageCache.setImage(params[0],
									BitmapFactory.decodeResource(context
											.getResources(),
											R.drawable.corrupt));
							return BitmapFactory.decodeResource(context
									.getResources(), R.drawable.corrupt);
						}
					} finally {
						try {
							// The retriever is released on every exit, including the returns from
							// the catch.
							mmr.release();
						} catch (IOException e) {
							SdLog.put(e.toString());
						}
					}
				}
				SdLog.put("ok");
				if (test) {
					return BitmapFactory.decodeResource(context.getResources(),
							R.drawable.sample_icon);
				}
			}
			Log.d("ImageGetTask", params[0] + "のsynchronized終了");
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A view recycled for another uri now carries a different tag, so its result is
			// skipped; a null result leaves the placeholder as it is.
			if (tag.equals(image.getTag()) && result != null) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
				alphaAnimation.setDuration(200);
				image.setImageBitmap(null);
				image.setImageBitmap(result);
				image.setVisibility(View.VISIBLE);
				image.startAnimation(alphaAnimation);
				SdLog.put(String.valueOf(result.getByteCount()));
			}
		}
	}

	public native void setDataSource(FileDescriptor fd, long offset, long length)
			throws java.lang.IllegalArgumentException;

}
