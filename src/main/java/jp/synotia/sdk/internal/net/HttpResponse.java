/*
 * Wraps one HttpURLConnection. getInputStream throws IOException for error statuses, while
 * getStatusCode returns them, so callers can check the status before reading; close disconnects.
 */
package jp.synotia.sdk.internal.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * HTTP の応答です。使い終わったら close します。
 */
public class HttpResponse {
	private final HttpURLConnection _connection;

	HttpResponse(HttpURLConnection connection) {
		_connection = connection;
	}

	public int getStatusCode() throws IOException {
		return _connection.getResponseCode();
	}

	public InputStream getInputStream() throws IOException {
		return _connection.getInputStream();
	}

	public void close() {
		_connection.disconnect();
	}
}
