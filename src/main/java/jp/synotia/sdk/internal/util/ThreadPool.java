/*
 * Creates one cached pool on the first call and hands that pool to every caller; synchronized so
 * concurrent first calls cannot create two.
 */
package jp.synotia.sdk.internal.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK のバックグラウンド処理が共有するスレッドプールです。
 */
public class ThreadPool {
	private static ExecutorService _executor = null;

	public static synchronized ExecutorService getExecutor() {
		if (_executor == null) {
			_executor = Executors.newCachedThreadPool();
		}
		return _executor;
	}
}
