/*
 * Opens HTTP connections that skip caches, send the loader's user agent and follow redirects. Each
 * request is sent while building, so callers receive a connection whose response is already
 * available.
 */
package com.soldenor.loader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class URLUtils {

	public static URLConnection createURLConnection(String urlTo) throws IOException {
		return buildConnection(urlTo);
	}

	private static HttpURLConnection buildConnection(String urlToHandle) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlToHandle).openConnection();
		connection.setUseCaches(false);
		// This sets the cache default for URLConnections created later as well, not just this one.
		connection.setDefaultUseCaches(false);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("User-Agent", LoaderConfig.USER_AGENT);
		// Sends the request, so redirect handling below works on the real status.
		int responseCode = connection.getResponseCode();
		// Follow redirects the connection left unfollowed
		if (responseCode != HttpURLConnection.HTTP_OK) {
			if (isMoved(responseCode)) {
				// Recurses on the Location header, so a chain of moves ends at the first
				// non-redirect response. Other non-200 codes are returned unchanged for the
				// caller.
				connection = buildConnection(connection.getHeaderField("Location"));
			}
		}
		return connection;
	}

	private static boolean isMoved(int code) {
		// Only 301, 302 and 303 count as moved.
		return code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER;
	}

	private URLUtils() {
	}
}
