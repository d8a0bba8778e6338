/*
 * Handles the retry button, which is ignored while isPaused. Otherwise it animates the error
 * layout away (MainTask 2 hides it at the end), resets the load flags and views to the splash
 * state, and starts MainTask 0 on a new thread. That task repeats the access and version checks,
 * which end in a reload or an error.
 */
package ir.valteto.android;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

public final class RetryClickListener implements View.OnClickListener {

	public final MainActivity activity;

	public RetryClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		MainActivity impl = this.activity;
		if (impl.isPaused) return;
		impl.errorLayout.animate().alpha(0f).translationY(-20f).setDuration(200).setInterpolator(new AccelerateInterpolator()).withEndAction(new MainTask(impl, 2)).start();
		// With no network the error is shown again at once and the flags stay as they were.
		if (!impl.isNetworkAvailable()) {
			impl.showError("Connection error, please try again.");
			return;
		}
		impl.pageLoaded = false;
		impl.contentReady = false;
		impl.isPaused = false;
		// Drops any pending timeout or deferred action left from the previous attempt.
		impl.timeoutHandler.removeCallbacksAndMessages(null);
		impl.splashLayout.setVisibility(View.VISIBLE);
		impl.splashLayout.setAlpha(1f);
		impl.contentLayout.setVisibility(View.INVISIBLE);
		impl.webView.setAlpha(0f);
		if (!impl.isNetworkAvailable()) {
			impl.reload();
		} else {
			new Thread(new MainTask(impl, 0)).start();
		}
	}
}
