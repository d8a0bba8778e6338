/*
 * Holds two delayed jobs posted by MainTask's ShowWebTask. Mode 0 fades the splash to transparent
 * over 300 ms and hands the end of the animation to DeferredAction 1. Any other mode asks for the
 * notification permission, and the answer arrives in the activity's permission callback under
 * PERMISSION_REQUEST_CODE.
 */
package ir.valteto.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DelayedTask implements Runnable {

	public final int mode;
	public final MainTask owner;

	public DelayedTask(MainTask owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: // FadeSplashTask
				owner.activity.splashLayout.animate().alpha(0f).setDuration(300).withEndAction(new DeferredAction(1, this)).start();
				break;
			default: { // RequestNotificationTask
				MainActivity impl = owner.activity;
				// Below Android 13 notifications need no runtime grant, so nothing is requested.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					try {
						if (impl.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
							impl.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.PERMISSION_REQUEST_CODE);
						}
					} catch (Exception e) {}
				}
			}
		}
	}
}
