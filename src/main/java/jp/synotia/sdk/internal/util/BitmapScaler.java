package jp.synotia.sdk.internal.util;

import android.graphics.Bitmap;

public class BitmapScaler {
	/**
	 * bitmap を width x height ピクセルに拡大縮小します。null はそのまま返します。
	 */
	public static Bitmap scale(Bitmap bitmap, float width, float height) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	}
}
