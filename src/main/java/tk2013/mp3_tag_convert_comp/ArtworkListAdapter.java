/*
 * Binds each map in list_data to an img_list_row view. The "src" and "size" values fill the two
 * text views, and the "uri" string is loaded straight into the row's ImageView. The progress bar
 * in every row is hidden because the image is set synchronously inside getView. If setting the URI
 * throws, the launcher icon is shown instead.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ArtworkListAdapter extends SimpleAdapter {

	private Context context;
	private List<? extends Map<String, Object>> list_data;
	private LayoutInflater mInflater;
	private int dispWidth, dispHeight;

	public ArtworkListAdapter(Context _context,
			List<? extends Map<String, Object>> list_data, int resource,
			String[] from, int[] to, int width, int height) {
		super(_context, list_data, resource, from, to);
		this.context = _context;
		this.list_data = list_data;
		this.dispWidth = width;
		this.dispHeight = height;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		if (v == null) {
			Log.d("ListViewTest", position + "のvを新規生成");
			// A new row is inflated only when the list has no view to recycle. Each field below is
			// reset on every call, so reused rows carry nothing over.
			v = mInflater.inflate(R.layout.img_list_row, null);
		}

		Map<String, Object> data_for_this_line = list_data.get(position);

		String item_name = data_for_this_line.get("src").toString();
		String item_size = data_for_this_line.get("size").toString();
		// All three keys must be present, or toString throws a NullPointerException.
		String img_url = data_for_this_line.get("uri").toString();
		TextView title = (TextView) v.findViewById(R.id.textView1);
		TextView size = (TextView) v.findViewById(R.id.textView2);

		SdLog.put(img_url);
		title.setText(item_name);
		size.setText(item_size);

		ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);
		ProgressBar progress = (ProgressBar) v.findViewById(R.id.WaitBar);
		// Invisible rather than gone, so the bar keeps its place in the row layout.
		progress.setVisibility(View.INVISIBLE);
		try {
			SdLog.put(img_url);
			// Uri.parse accepts any string. Failures here are caught below, and the row falls back
			// to the launcher icon.
			imageView.setImageURI(Uri.parse(img_url));
		} catch (Exception e) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
		}
		
		return v;

	}
}
