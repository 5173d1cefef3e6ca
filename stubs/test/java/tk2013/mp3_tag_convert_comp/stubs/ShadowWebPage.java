// Stands in for the WebView's page engine (Robolectric's WebView fetches and draws nothing): it loads the page
// through the JVM's HTTP proxy, tells the WebViewClient/WebChromeClient, and lays the page's pictures out one per
// row of ROW pixels, so that a touch and then a long press hit the picture under the finger.
package tk2013.mp3_tag_convert_comp.stubs;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebPage extends ShadowWebView {
	public static final int ROW = 200;
	private final List<String> pictures = new ArrayList<>();
	private float touchY = -1;

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		pictures.clear();
		try (InputStream in = new URL(url).openStream()) {
			Matcher m = Pattern.compile("<img[^>]*\\ssrc=\"([^\"]+)\"")
					.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) pictures.add(new URL(new URL(url), m.group(1)).toString());
		} catch (IOException e) {
			// the page could not be fetched: no pictures
		}
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url, headers);
	}

	@Implementation(methodName = "onTouchEvent")
	protected boolean touch(MotionEvent event) {
		touchY = event.getY();
		return true;
	}

	// The engine hands a long press back to View, which calls the app's OnLongClickListener.
	@Implementation(methodName = "performLongClick")
	protected boolean longPress() {
		View.OnLongClickListener listener = getOnLongClickListener();
		return listener != null && listener.onLongClick(realView);
	}

	@Implementation
	protected HitTestResult getHitTestResult() {
		// Only the last touch's y counts: row i holds picture i whatever the x position, scroll or
		// zoom, so y=450 with ROW 200 gives the third picture, while a real WebView tests the
		// rendered page.
		int i = touchY < 0 ? -1 : (int) (touchY / ROW);
		return i >= 0 && i < pictures.size() ? createHitTestResult(HitTestResult.IMAGE_TYPE, pictures.get(i))
				: createHitTestResult(HitTestResult.UNKNOWN_TYPE, null);
	}
}
