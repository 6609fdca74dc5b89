/*
 * One shared instance shows full-screen widgets and relays their results. showWidget has the
 * widget view built from the bundle, lays it over the activity's content at full width and height,
 * and keeps it for onPause. Results come back as what-15 messages to NoahResultHandler, which is
 * bound to the main looper, so the listener runs on the main thread.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

/**
 * SDK の入口です。ウィジェットを表示し、その結果をアプリのリスナへ通知します。
 */
public class Noah {
	private static Noah _instance = null;

	/**
	 * ウィジェットの表示結果を受け取るアプリのリスナです。
	 */
	public interface OnResultListener {
		/**
		 * @param result 900 表示、901 エラー、903 クローズです。
		 * @param link リンクです（無い場合は空文字列）。
		 */
		void onResult(int result, String link);
	}

	private OnResultListener _listener = null;

	/**
	 * 最後に表示したウィジェットです。
	 */
	private NoahWidgetFullScreenView _widget_view = null;

	private Noah() {
	}

	/**
	 * Synchronized so that threads calling it first at the same time still share one instance.
	 */
	public static synchronized Noah getInstance() {
		if (_instance == null) {
			_instance = new Noah();
		}
		return _instance;
	}

	public void setOnResultListener(OnResultListener listener) {
		_listener = listener;
	}

	/**
	 * ウィジェットを Activity の全面に表示します。
	 *
	 * @param widget orientation, background_color, widget_url, back_image_url, close_image_url です。
	 */
	public void showWidget(Activity activity, Bundle widget) {
		NoahWidgetFullScreenView view = NoahWidgetFullScreenView.getInstance(activity).initialize(widget);
		// A null view means nothing is shown, and the widget kept for onPause stays the earlier
		// one.
		if (view != null) {
			_widget_view = view;
			activity.addContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Activity の onPause から呼び出し、表示中のウェブビューを一時停止します。
	 */
	public void onPause() {
		if (_widget_view != null) {
			_widget_view.pauseWebView();
		}
	}

	/**
	 * 結果メッセージ（what 15、"result" と "link"）をメインスレッドでアプリのリスナへ渡すハンドラです。
	 */
	static class NoahResultHandler extends Handler {
		NoahResultHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The listener is looked up when the message is handled, not when it was sent; with
			// none set, the result is dropped.
			OnResultListener listener = getInstance()._listener;
			if (msg.what == 15 && listener != null) {
				Bundle data = msg.getData();
				listener.onResult(data.getInt("result"), data.getString("link"));
			}
		}
	}
}
