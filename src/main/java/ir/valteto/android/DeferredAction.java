/*
 * Runs a delayed UI step chosen by mode: 1 hides the splash of the DelayedTask owner's activity;
 * any other mode runs MainTask code 3 on the AppWebViewClient owner's activity unless pageLoaded
 * or contentReady is already set.
 */
package ir.valteto.android;

import android.view.View;

public final class DeferredAction implements Runnable {

	public final int mode;
	public final Object owner;

	public DeferredAction(int mode, Object owner) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 1: // HideSplashTask, at the end of the splash fade
				((DelayedTask) this.owner).owner.activity.splashLayout.setVisibility(View.INVISIBLE);
				break;
			default: { // ShowPageFallbackTask, when the page did not call notifyContentReady
				MainActivity impl = ((AppWebViewClient) this.owner).activity;
				if (!impl.pageLoaded && !impl.contentReady) new MainTask(impl, 3).run();
			}
		}
	}
}
