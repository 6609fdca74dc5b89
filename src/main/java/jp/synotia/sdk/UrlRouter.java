/*
 * canHandle is true only for a parsed scheme other than http or https in any letter case. A
 * market: link is true, an HTTPS link is false, and a relative page.html is false because it has
 * no scheme. The Context overload adds FLAG_ACTIVITY_NEW_TASK, which Android needs when starting
 * an activity from outside one.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * http と https 以外のリンク（market:, mailto: など）を外部のアプリで開きます。
 */
public class UrlRouter {
	public static boolean canHandle(String url) {
		String scheme = Uri.parse(url).getScheme();
		return scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https");
	}

	public static void open(String url, Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Activity 以外の Context からは新しいタスクで開きます。
	 */
	public static void open(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
