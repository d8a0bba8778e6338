/*
 * Keeps navigation inside the WebView and reports how the first load turns out back to
 * MainActivity. While neither pageLoaded nor contentReady is set, a finished page cancels the
 * pending timeout and schedules DeferredAction 2 1500 ms later. A main-frame network error or an
 * HTTP status of 400 or above cancels the timeout and shows the connection error. Once either flag
 * is set, later finishes and errors are ignored.
 */
package ir.valteto.android;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class AppWebViewClient extends WebViewClient {

	public final MainActivity activity;

	public AppWebViewClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// URLs containing any of these three substrings are dropped: true is returned with no
		// loadUrl, so the current page stays. All other URLs load in this same view.
		if (!url.contains("support.google.com/accounts") && !url.contains("accounts.google.com/TOS") && !url.contains("policies.google.com")) {
			view.loadUrl(url);
		}
		return true;
	}

	@Override
	public final void onPageFinished(WebView v, String url) {
		super.onPageFinished(v, url);
		MainActivity impl = this.activity;
		if (!impl.pageLoaded && !impl.contentReady) {
			// Clearing every queued callback removes the pending TimeoutCheckTask, so it cannot
			// show an error after a successful load.
			impl.timeoutHandler.removeCallbacksAndMessages(null);
			impl.timeoutHandler.postDelayed(new DeferredAction(2, this), 1500);
		}
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		MainActivity impl = this.activity;
		if (!impl.pageLoaded && !impl.contentReady) {
			impl.timeoutHandler.removeCallbacksAndMessages(null);
			impl.showError("Connection error, please try again.");
		}
	}

	@Override
	public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);
		// Only main-frame failures count, so a failed image or script does not replace the page
		// with the error screen.
		if (request.isForMainFrame()) {
			MainActivity impl = this.activity;
			if (!impl.pageLoaded && !impl.contentReady) {
				impl.timeoutHandler.removeCallbacksAndMessages(null);
				impl.showError("Connection error, please try again.");
			}
		}
	}

	@Override
	public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		super.onReceivedHttpError(view, request, errorResponse);
		// Only statuses of 400 or above on the main document trigger the error; a missing
		// subresource is ignored.
		if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
			MainActivity impl = this.activity;
			if (!impl.pageLoaded && !impl.contentReady) {
				impl.timeoutHandler.removeCallbacksAndMessages(null);
				impl.showError("Connection error, please try again.");
			}
		}
	}

}
