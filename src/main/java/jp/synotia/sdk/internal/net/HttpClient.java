/*
 * Returns a GET connection wrapped but unsent; the request goes out when the response's status or
 * stream is first read.
 */
package jp.synotia.sdk.internal.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SDK の HTTP クライアントです。
 */
public class HttpClient {
	public HttpResponse get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		return new HttpResponse(connection);
	}
}
