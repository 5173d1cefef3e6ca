/*
 * Backs a list of tracks or folders in a selection screen by building each row from its map of id,
 * src, artist, album and uri. Case-insensitive matches of the three search keys are wrapped in
 * coloured font tags before the text goes through Html.fromHtml. A row's checkbox is ticked when
 * the shared edit_list string holds its id between slashes. Artwork is decoded off the UI thread
 * by ImageGetTask, which checks ImageCache first. The task writes its result back only if the
 * ImageView's tag still names the same uri, because list rows are recycled.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetEditListAdapter extends SimpleAdapter {
	
    /**
     * Used to load drawables and resources, and as the lock that lets only one artwork decode run
     * at a time.
     */
    private Context context;
    private List<? extends Map<String, Object>> list_data;
    private LayoutInflater mInflater;
    
	private int dispWidth, dispHeight, size;
	/**
	 * Search terms for name, artist and album; a null term turns highlighting off for that column.
	 */
	private String key,key_art,key_alb;
	/**
	 * When true, rows whose file is not mp3 or m4a get a leading asterisk.
	 */
	private boolean col;
	
	private boolean test = false;//サンプルデータで表示
	/**
	 * Application-wide state; getView reads edit_list from it on every call, so changes show once
	 * rows are redrawn.
	 */
	private Globals globals;

	public SetEditListAdapter(Context context,List<? extends Map<String, Object>> data,int resource, 
			String[] from,int[] to,boolean col,int dispWidth,int dispHeight,String key,String key_art,String key_alb,int size) {
		
		super(context, data, resource, from, to);
		
		this.context = context;//文字列取得用
		this.list_data = data;
		
        this.col = col;
        this.dispWidth = dispWidth;//ディスプレイ幅取得
        this.dispHeight = dispHeight;//ディスプレイ高さ取得
		this.key = key;
		this.key_art = key_art;
		this.key_alb = key_alb;
		
		this.size = size;

		globals = (Globals)context.getApplicationContext();

		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		Log.d("ListViewTest","アダプタ生成完了");

	}
    // 指定した位置にあるデータを返す
    public Object getItem(int position) {
    	return list_data.get(position);
    }
    
    // 指定した位置にある項目のIDを返す
    public long getItemId(int position) {
    	// The row's position is its id, so ids shift when the list changes.
    	return (long)position;
    }
    
    // 指定した位置にある項目のViewを返す
    public View getView(int position,View v,ViewGroup parent) {
    	
    	Log.d("ListViewTest",position + "の getView() が開始");	
    	
    	Map<String, Object> data_for_this_line = list_data.get(position);
    	String item_id = data_for_this_line.get("id").toString();
    	// 文字列の設定
    	// 曲名
    	String item_name = data_for_this_line.get("src").toString();
    	// The replacement uses the key as typed, not the text it matched: key "ab" on "Abc" gives
    	// "<font color=#db83a0>ab</font>c". Quoting keeps regex and replacement characters in the
    	// key literal.
    	if(key != null){
    		item_name = item_name.replaceAll( "(?i)" + Pattern.quote(key), Matcher.quoteReplacement("<font color=#db83a0>" + key + "</font>") );
    	}
    	// アーティスト
    	String item_artist = data_for_this_line.get("artist").toString();
    	if(key_art != null){
    		item_artist = item_artist.replaceAll( "(?i)" + Pattern.quote(key_art), Matcher.quoteReplacement("<font color=#db83a0>" + key_art + "</font>") );
    	}
    	// アルバム
    	String item_album = data_for_this_line.get("album").toString();
    	if(key_alb != null){
    		item_album = item_album.replaceAll( "(?i)" + Pattern.quote(key_alb), Matcher.quoteReplacement("<font color=#db83a0>" + key_alb + "</font>") );
    	}
    	String item_uri = data_for_this_line.get("uri").toString();
    	
    	boolean item_check = false;
    	
    	String edit_list = globals.edit_list;
    	
    	// The slashes around the id prevent partial matches: with edit_list "/12/34/", id 34 is
    	// checked and id 3 is not.
    	if(globals.edit_list != null && globals.edit_list.contains("/" + data_for_this_line.get("id").toString() + "/")){
    		item_check = true;    	
    	}
    	
    	if(test){
        	int sample_id = (Integer.parseInt(item_id)) % 10000;

        	item_name = "Sample_Music " + String.valueOf(sample_id);
        	item_album = "Sample_Album";
        	item_artist = "Sample_Artist";
    	}    	
    	
    	// convertViewは使い回し可能な入れ物          
    	if (v == null) {
    		Log.d("ListViewTest",position + "のvを新規生成");	
    		
    		// The layout is picked only when a view is newly inflated. A recycled view keeps the
    		// layout it was created with, which matches as long as size stays the same for this
    		// adapter.
    		switch(size){//Artwork
	    		case 0:
	    			v = mInflater.inflate(R.layout.sete_list_row_big, null);
	    			break;
	    		case 1:
	            	v = mInflater.inflate(R.layout.sete_list_row, null);  
	    			break;	
	    		case 2:
	            	v = mInflater.inflate(R.layout.sete_list_row_small, null);  
	    			break;	
	    		case 3:
	            	v = mInflater.inflate(R.layout.sete_list_row_bigl, null);  
	    			break;
	    		case 4:
	    			v = mInflater.inflate(R.layout.sete_list_row_left, null);  
	    			break;	
	    		case 5:
	            	v = mInflater.inflate(R.layout.sete_list_row_smalll, null);  
	    			break;
    		}
    	}
    	
    	LinearLayout linearLayout1 = (LinearLayout)v.findViewById(R.id.linearLayout1);
    	LinearLayout layout_cate = (LinearLayout)v.findViewById(R.id.layout_cate);
    	
    	TextView textView1 = (TextView)v.findViewById(R.id.textView1);
    	TextView textView2 = (TextView)v.findViewById(R.id.textView2);
    	TextView textView3 = (TextView)v.findViewById(R.id.textView3);//アーティスト名

    	CheckBox checkBox1 = (CheckBox)v.findViewById(R.id.checkBox1);
    	
    	// The asterisk is added after highlighting, so "song.flac" named "song" shows as "*song".
    	// The extension test is case-sensitive apart from the listed upper and lower forms.
    	if(col && !item_uri.endsWith("mp3") && !item_uri.endsWith("MP3") && !item_uri.endsWith("m4a") && !item_uri.endsWith("M4A")){
			item_name = "*" + item_name;
		}    	
    	
    	textView1.setText(Html.fromHtml(item_name));
    	textView2.setText(Html.fromHtml(item_album));//アルバム名
    	textView3.setText(Html.fromHtml(item_artist));//アーティスト名

    	checkBox1.setChecked(item_check);
    	
    	// 画像の設定
    	ImageView imageView = (ImageView)v.findViewById(R.id.ImageView1);
    	// An empty id marks a folder row. It gets the folder icon, no category area, no checkbox
    	// and no artwork task.
    	if(item_id.equals("")){
    		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));

    		layout_cate.setVisibility(View.GONE);
    		checkBox1.setVisibility(View.GONE);
    	}else{
    		// The placeholder is shown first so a recycled row does not keep the previous track's
    		// artwork while the new one loads.
    		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.null_icon));

    		layout_cate.setVisibility(View.VISIBLE);
    		checkBox1.setVisibility(View.VISIBLE);

    		try {
    			// The tag must be set before the task is built, because the constructor records it
    			// for the stale-result check in onPostExecute.
    			imageView.setTag(item_uri);
    			ImageGetTask task = new ImageGetTask(imageView,test);
    			task.execute(item_uri,item_id);
        	} catch (Exception e) {
        		
        	}
    	}
    	
    	return v;
    	 
    }
    public native void setDataSource(FileDescriptor fd, long offset, long length)
            throws IllegalArgumentException;
    
    /**
     * Loads the embedded picture of one audio file as a small bitmap and puts it into the
     * ImageView it was created for.
     */
    class ImageGetTask extends AsyncTask<String, Void, Bitmap>{
    	
    	private ImageView image = null;
    	private Bitmap decoded;
    	private String tag;
    	private boolean test;

    	public ImageGetTask(ImageView _image,boolean _test){
    		super();
    		image = _image;
    		test = _test;
    		tag = image.getTag().toString();
    	}

    	protected Bitmap doInBackground(String... params) {
    		// Locking on the shared context runs the decodes one after another, so a cache miss is
    		// handled once before the next task looks up the same uri.
    		synchronized(context){
				decoded = ImageCache.getImage(params[0]);
				if(decoded == null) {            	
    				MediaMetadataRetriever mmr = new MediaMetadataRetriever();           
    				try {
    					mmr.setDataSource(params[0]);
						byte[] data = mmr.getEmbeddedPicture();
						
						if (data != null) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(data, 0, data.length, options);
							// Bitmaps larger than 100 pixels on either side are downsampled. For
							// example, 500 by 300 gives ratios 5 and 3, so inSampleSize is 6.
							// Smaller pictures decode at full size.
							if (options.outHeight > 100 || options.outWidth > 100) {
								final int heightRatio = Math.round((float) options.outHeight / (float) 100);
								final int widthRatio = Math.round((float) options.outWidth / (float) 100);
								options.inSampleSize = Math.max(widthRatio, heightRatio) + 1;
							}
							
							options.inJustDecodeBounds = false;
							data = mmr.getEmbeddedPicture();
							decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
							
							ImageCache.setImage(params[0], decoded);
						}					
						
						mmr.release();	
    				} catch(Exception e) {
    					// A file that cannot be read gets a "corrupt" image in Japanese or in the
    					// default language. That image is not cached, so the file is retried the
    					// next time its row is shown.
    					if(Locale.JAPAN.equals(Locale.getDefault())){
    						return BitmapFactory.decodeResource(context.getResources(),R.drawable.corrupt_jp);
    					}else{
    						return BitmapFactory.decodeResource(context.getResources(),R.drawable.corrupt);
    					}
    				}
				}

    			// In sample mode every row shows the same icon, whatever was decoded.
    			if(test){
    				return BitmapFactory.decodeResource(context.getResources(),R.drawable.sample_icon);
    			}
				
				return decoded;
    		}
    	}

    	protected void onPostExecute(Bitmap result){
    		// If the view was reused for another uri while this task ran, the result is dropped.
    		if(tag.equals(image.getTag())){
    			if(result != null) {
    				// Fades the artwork in from half to full opacity over 200 ms.
    				AlphaAnimation feedout = new AlphaAnimation(0.5f, 1.0f);
    				feedout.setDuration(200);
    				image.setImageBitmap(null);
    				image.setImageBitmap(result);
    				image.setVisibility(View.VISIBLE);
    				image.startAnimation(feedout);
    				
    				SdLog.put(String.valueOf(result.getByteCount()));

    			} else {
    				// A null result means the file has no embedded picture, so the placeholder
    				// stays.
    				image.setImageDrawable(context.getResources().getDrawable(R.drawable.null_icon));
    				image.setVisibility(View.VISIBLE);
    			}    			
    		}
    	}
    }
}
