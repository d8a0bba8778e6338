/*
 * Wipes the WebView cache including disk files, its back history, the app cache directory and all
 * Web Storage data. Any exception is logged and the remaining steps are skipped.
 */
package ir.valteto.android;

import android.webkit.WebStorage;

public final class ClearDataTask implements Runnable {

	public final MainActivity.WebAppInterface bridge;

	public ClearDataTask(MainActivity.WebAppInterface bridge) {
		this.bridge = bridge;
	}

	@Override
	public final void run() {
		try {
			MainActivity impl = bridge.activity;
			impl.webView.clearCache(true); // true = include disk files
			impl.webView.clearHistory();
			MainActivity.deleteRecursively(impl.getCacheDir());
			WebStorage.getInstance().deleteAllData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
