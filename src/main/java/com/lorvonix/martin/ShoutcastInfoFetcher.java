/*
 * Turns a stream URL into the address of its server's status page, downloads that page with a
 * blocking HTTP request, and reports either the parsed ShoutcastInfo or a negative error code to
 * the listener.
 */
package com.lorvonix.martin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the /7.html status page of a Shoutcast v1 stream on the caller's thread.
 */
class ShoutcastInfoFetcher {

	/**
	 * Error codes: -1 page not parsable, -2 I/O failure, -3 HTTP status not 200, -4 malformed URL.
	 */
	interface TrackInfoListener {
		void onTrackInfo(ShoutcastInfo info);
		void onError(String url, int code);
	}

	void fetch(String streamUrl, TrackInfoListener listener) {
		URL url;
		try {
			URL stream = new URL(streamUrl);
			int port = stream.getPort() != -1 ? stream.getPort() : 80;
			url = new URL("http", stream.getHost(), port, "/7.html");
		}
		catch (MalformedURLException e) {
			listener.onError(streamUrl, -4);
			return;
		}

		String html;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)url.openConnection();
			// Shoutcast v1 only answers 7.html to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// With both timeouts at 5000 ms, a server that won't connect or stops sending raises
			// an IOException, reported as -2.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				listener.onError(streamUrl, -3);
				return;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			html = out.toString("UTF-8");
		}
		catch (IOException e) {
			listener.onError(streamUrl, -2);
			return;
		}
		finally {
			// Runs on every way out of the try, the -3 return included.
			if (connection != null) connection.disconnect();
		}

		// Parsing happens after the connection is closed; text without the seven comma-separated
		// fields gives -1.
		ShoutcastInfo info = ShoutcastInfo.parse(html);
		if (info == null) {
			listener.onError(streamUrl, -1);
		}
		else {
			listener.onTrackInfo(info);
		}
	}
}
