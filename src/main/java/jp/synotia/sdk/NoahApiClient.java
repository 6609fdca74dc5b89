/*
 * A lazily created shared instance holds the display mode, which stays 0 until setDisplayMode
 * changes it, and one HttpClient shared by every getHttpClient caller.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;

import jp.synotia.sdk.internal.net.HttpClient;
import jp.synotia.sdk.internal.net.HttpResponse;

/**
 * SDK の設定と HTTP 通信を受け持つクラスです。
 */
public class NoahApiClient {
	private static NoahApiClient _instance = null;

	/**
	 * 表示タイプです。0 は表示中に画面の向きをロックし、1 はロックしません。
	 */
	private int _display_mode = 0;

	private final HttpClient _http_client = new HttpClient();

	private NoahApiClient() {
	}

	public static synchronized NoahApiClient getInstance(Context context) {
		if (_instance == null) {
			_instance = new NoahApiClient();
		}
		return _instance;
	}

	public int getDisplayMode() {
		return _display_mode;
	}

	public void setDisplayMode(int display_mode) {
		_display_mode = display_mode;
	}

	public HttpClient getHttpClient() {
		return _http_client;
	}

	/**
	 * url を GET します。呼び出し側が応答を close します。
	 */
	public static HttpResponse download(HttpClient client, String url) throws IOException {
		// HttpURLConnection connects lazily, so a network failure shows up when the response's
		// status or stream is read, not here.
		return client.get(url);
	}
}
