/*
 * Applies UI changes on the UI thread. Mode 0 recolours the status and navigation bars. Any other
 * mode shows the error screen with the given message and stops the page load.
 */
package ir.valteto.android;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class UiUpdateTask implements Runnable {

	public final int mode;
	public final MainActivity activity;
	public final String text;

	public UiUpdateTask(MainActivity activity, String text, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.text = text;
	}

	@Override
	public final void run() {
		final MainActivity impl = this.activity;
		switch (mode) {
			case 0: { // UpdateThemeTask
				// text must not be null here. "light" gives light bars with dark icons; any other
				// text gives the dark colour with default icons.
				if (text.equals("light")) {
					impl.getWindow().setNavigationBarColor(0xFFF2F2F7);
					impl.getWindow().setStatusBarColor(0xFFF2F2F7);
					impl.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
				} else {
					impl.getWindow().setNavigationBarColor(0xFF040404);
					impl.getWindow().setStatusBarColor(0xFF040404);
					impl.getWindow().getDecorView().setSystemUiVisibility(0);
				}
			} break;

			default: { // UpdateStatusTask
				// contentReady stops AppWebViewClient and TimeoutCheckTask from acting until
				// RetryClickListener clears it.
				impl.contentReady = true;
				impl.messageText.setText(text);
				// While paused the button is hidden, so a blocked version leaves no way to retry.
				if (impl.isPaused) {
					impl.refreshButton.setVisibility(View.GONE);
				} else {
					impl.refreshButton.setVisibility(View.VISIBLE);
				}
				impl.splashLayout.setVisibility(View.VISIBLE);
				impl.splashLayout.setAlpha(1f);
				impl.splashLayout.bringToFront();
				impl.errorLayout.setVisibility(View.VISIBLE);
				// The layout starts transparent and 20 px up, then slides into place over 300 ms,
				// the reverse of the exit animation in RetryClickListener.
				impl.errorLayout.setAlpha(0f);
				impl.errorLayout.setTranslationY(-20f);
				impl.errorLayout.animate().alpha(1f).translationY(0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
				// The null check lets this run before the web view exists.
				if (impl.webView != null) {
					impl.webView.stopLoading();
				}
			}
		}
	}
}
