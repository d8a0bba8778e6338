/*
 * Multipurpose runnable bound to one MainActivity. Mode 0 runs on a worker thread: it starts the
 * access and version fetches in parallel, waits for both on one latch, then posts AppTask mode 2
 * to the UI thread with whatever they produced. The other modes touch views on the UI thread: the
 * load timeout error, hiding the error layout, revealing the web content, and the
 * permission-denied JavaScript callback.
 */
package ir.valteto.android;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MainTask implements Runnable {

	public final int mode;
	public final MainActivity activity;

	public MainTask(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		final MainActivity impl = this.activity;
		switch (mode) {
			case 0: { // CheckContentTask
				// These defaults stand for any fetch that fails: access granted, and version 0
				// meaning no answer.
				boolean[] access = {true};
				int[] version = {0};
				CountDownLatch latch = new CountDownLatch(2);
				new Thread(new AppTask(this, access, latch, 0)).start();
				new Thread(new AppTask(this, version, latch, 1)).start();
				try {
					// The await result is ignored, so after 2500 ms the results are applied with
					// the defaults for any fetch that has not finished.
					latch.await(2500L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				impl.runOnUiThread(new AppTask(this, access, version, 2));
			} break;
			case 1: // TimeoutCheckTask
				if (!impl.pageLoaded && !impl.contentReady) impl.showError("Connection error, please try again.");
				break;
			case 2: // HideErrorTask
				impl.errorLayout.setVisibility(View.GONE);
				break;
			case 3: { // ShowWebTask
				impl.contentLayout.setVisibility(View.VISIBLE);
				impl.contentLayout.bringToFront();
				// The splash sits above the content so that DelayedTask 0 can fade it to uncover
				// the web view.
				impl.splashLayout.bringToFront();
				impl.webView.animate().alpha(1f).setDuration(200).start();
				new Handler().postDelayed(new DelayedTask(this, 0), 150);
				// Setting pageLoaded stops AppWebViewClient and TimeoutCheckTask from showing
				// errors for this load.
				impl.pageLoaded = true;
				// The notification request is posted 5 s after the reveal.
				new Handler().postDelayed(new DelayedTask(this, 1), 5000);
			} break;
			default: { // image save permission denied callback
				impl.webView.evaluateJavascript("if (typeof onImageSavePermissionDenied === 'function') { onImageSavePermissionDenied(); }", null);
			}
		}
	}
}
