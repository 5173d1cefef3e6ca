/*
 * Process-wide map from key to Bitmap behind static methods synchronized on the class. An entry
 * goes away only through remove, setImage with a null image, or clearCache.
 */
package tk2013.mp3_tag_convert_comp;

import android.graphics.Bitmap;

import java.util.HashMap;

// アートワークのキャッシュ(キー: ファイルパス、画像URL、一括編集の edit_list)
public class ImageCache {
	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String key) {
		return key == null ? null : cache.get(key);
	}

	public static synchronized void setImage(String key, Bitmap image) {
		if (key == null) return;
		if (image == null) cache.remove(key);
		else cache.put(key, image);
	}

	public static synchronized void remove(String key) {
		if (key != null) cache.remove(key);
	}

	public static synchronized void clearCache() {
		cache.clear();
	}
}
