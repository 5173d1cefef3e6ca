/*
 * Binds each row map's "title" and "desc" values to textView1 and textView2 of word_row.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

// 翻訳する単語の一覧(タイトルと星)
public class MyListAdapter extends SimpleAdapter {

	public MyListAdapter(Context context, List<? extends Map<String, ?>> data) {
		super(context, data, R.layout.word_row, new String[] { "title", "desc" },
				new int[] { R.id.textView1, R.id.textView2 });
	}
}
