/*
 * Form for batch-editing the tracks in edit_list. It fills its fields from the launching intent
 * and can take values and artwork from Search_sugest or Search_image. On OK it passes everything
 * to Editing_Activity. Artwork always goes through one cache file, set_art.jpg, which load_art
 * writes on a worker thread. The matching bitmap is held in image and handed over through
 * ImageCache under the edit_list key.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 一括編集のフォーム(アーティスト、アルバムアーティスト、アルバム、年、ジャンル、アートワーク)。
 * OK で Editing_Activity へ。空欄は「変更しない」。
 */
public class Set_Convert_mp3_det extends Activity {
	/**
	 * Slash-separated track ids, such as "/12/34/". It is both the track count source and the
	 * ImageCache key, and it must be in the launching intent because onCreate splits it.
	 */
	private String edit_list;
	private EditText editText1, editText2, editText3, editText4, editText5;
	private ImageView imageView1;
	private CheckBox checkBox1;
	private Bitmap image;
	/**
	 * Path of set_art.jpg once a picture has been loaded or restored; null means there is no
	 * artwork to send.
	 */
	private String image_path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_activity_main);
		editText1 = (EditText) findViewById(R.id.editText1);	//アーティスト
		editText2 = (EditText) findViewById(R.id.editText2);	//アルバムアーティスト
		editText3 = (EditText) findViewById(R.id.editText3);	//アルバム
		editText4 = (EditText) findViewById(R.id.editText4);	//年
		editText5 = (EditText) findViewById(R.id.editText5);	//ジャンル
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);	//アートワーク削除

		// SelectedActivity からは edit_list だけ、Editing_Activity の戻るでは入力値も届く
		Intent intent = getIntent();
		edit_list = intent.getStringExtra("edit_list");
		editText1.setText(intent.getStringExtra("artist"));
		editText2.setText(intent.getStringExtra("album_artist"));
		editText3.setText(intent.getStringExtra("album"));
		editText4.setText(intent.getStringExtra("era"));
		editText5.setText(intent.getStringExtra("genre"));
		checkBox1.setChecked(intent.getBooleanExtra("image_del", false));
		File art = new File(getCacheDir(), "set_art.jpg");
		// The preview comes back only when both the cached bitmap and the cache file exist, so
		// image and image_path are set together or not at all.
		if (ImageCache.getImage(edit_list) != null && art.exists()) {
			image = ImageCache.getImage(edit_list);
			image_path = art.getPath();
			imageView1.setImageBitmap(image);
		}
		((TextView) findViewById(R.id.textView1)).setText(String.valueOf(edit_list.split("/").length - 1));

		// アートワーク検索
		((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Set_Convert_mp3_det.this, Search_image.class);
				// Artist and album joined by a space; trim removes the space when either field is
				// empty.
				intent.putExtra("key", (editText1.getText() + " " + editText3.getText()).trim());
				intent.putExtra("search_for", 0);
				startActivityForResult(intent, 1);
			}
		});
		// タグ候補
		((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Set_Convert_mp3_det.this, Search_sugest.class);
				intent.putExtra("key1", editText1.getText().toString());
				intent.putExtra("key2", editText3.getText().toString());
				intent.putExtra("key3", editText2.getText().toString());
				intent.putExtra("key4", editText5.getText().toString());
				startActivityForResult(intent, 2);
			}
		});
		// 確認画面へ
		((Button) findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Set_Convert_mp3_det.this, Editing_Activity.class);
				intent.putExtra("edit_list", edit_list);
				intent.putExtra("artist", editText1.getText().toString());
				intent.putExtra("album_art", editText2.getText().toString());
				intent.putExtra("album", editText3.getText().toString());
				// An empty year is sent as the text "null", not as an empty string.
				intent.putExtra("era", editText4.getText().length() == 0 ? "null" : editText4.getText().toString());
				intent.putExtra("genre", editText5.getText().toString());
				intent.putExtra("image_del", checkBox1.isChecked());
				intent.putExtra("count", String.valueOf(edit_list.split("/").length - 1));
				// 画像は一時ファイル(Convert_service が最後に消す)
				intent.putExtra("image_uri", image_path == null || checkBox1.isChecked() ? "null" : image_path);
				intent.putExtra("image_per", 100);
				intent.putExtra("image_type", 0);
				// Stores the bitmap, or null when deleting, under the same key onCreate reads
				// back.
				ImageCache.setImage(edit_list, checkBox1.isChecked() ? null : image);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) return;
		if (requestCode == 2) {
			// 候補の値で埋める(空の項目はそのまま)
			EditText[] fields = {editText1, editText3, editText4, editText5};
			String[] keys = {"artist", "album", "era", "genre"};
			for (int i = 0; i < keys.length; i++) {
				String value = data.getStringExtra(keys[i]);
				if (value != null && value.length() > 0) fields[i].setText(value);
			}
		}
		// 保存した画像(img_uri)があればそれを、無ければ img_url を取り込む
		String src = data.getStringExtra("img_uri") != null ? data.getStringExtra("img_uri") : data.getStringExtra("img_url");
		if (src != null && src.length() > 0) load_art(src);
	}

	/**
	 * 画像を一時ファイルにコピーして、読めたらプレビューに出す
	 */
	private void load_art(final String src) {
		new Thread(new Runnable() {
			public void run() {
				final File art = new File(getCacheDir(), "set_art.jpg");
				try {
					// A leading slash means a local path; anything else is opened as a URL, which
					// also covers file: URIs.
					InputStream in = src.startsWith("/") ? new FileInputStream(src) : new URL(src).openStream();
					OutputStream out = new FileOutputStream(art);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
					out.close();
					in.close();
				} catch (IOException e) {
					SdLog.put(e.toString());
					return;
				}
				// The copy is decoded, not the source, so only a readable file becomes image_path;
				// an undecodable one changes nothing.
				final Bitmap bmp = BitmapFactory.decodeFile(art.getPath());
				if (bmp == null) return;
				// Fields and views are set on the UI thread, and a new picture unticks the delete
				// box so OK does not discard it.
				runOnUiThread(new Runnable() {
					public void run() {
						image = bmp;
						image_path = art.getPath();
						imageView1.setImageBitmap(bmp);
						checkBox1.setChecked(false);
					}
				});
			}
		}).start();
	}
}
