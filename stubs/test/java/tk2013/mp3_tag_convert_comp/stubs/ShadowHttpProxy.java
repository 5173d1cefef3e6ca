// Stands in for the device's proxy-aware routing of org.apache.http's DefaultHttpClient: on the JVM it ignores
// http.proxyHost/Port, so its routes are planned here from the JVM's ProxySelector (which the servers' stand-in sets).
package tk2013.mp3_tag_convert_comp.stubs;

import java.net.ProxySelector;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
public class ShadowHttpProxy {
	@Implementation
	protected HttpRoutePlanner createHttpRoutePlanner() {
		return new SystemDefaultRoutePlanner(ProxySelector.getDefault());
	}
}
