/*
 * Decides whether a page-requested image save can start now. On Android 13 and later it checks
 * READ_MEDIA_IMAGES, below Android 10 it checks WRITE_EXTERNAL_STORAGE, and on 10 to 12 it checks
 * nothing. When granted, it starts the AppTask image save on a new thread. Otherwise it parks the
 * image and name on the activity and requests the permission under
 * STORAGE_PERMISSION_REQUEST_CODE.
 */
package ir.valteto.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

public final class StoragePermissionTask implements Runnable {

	public final MainActivity.WebAppInterface bridge;
	public final String imageData;
	public final String fileName;

	public StoragePermissionTask(MainActivity.WebAppInterface bridge, String imageData, String fileName) {
		this.bridge = bridge;
		this.imageData = imageData;
		this.fileName = fileName;
	}

	@Override
	public final void run() {
		MainActivity impl = bridge.activity;
		// Starting at true is what lets Android 10 to 12 skip both checks.
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			try {
				if (impl.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			} catch (Exception e) {}
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			try {
				if (impl.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			} catch (Exception e) {
				// On the pre-10 path a failed check counts as denied; on Android 13 and later an
				// exception leaves granted true.
				granted = false;
			}
		}
		if (granted) {
			// Save to gallery
			new Thread(new AppTask(impl, imageData, fileName, 3)).start();
			return;
		}
		// Keep the request until the permission result arrives
		impl.pendingUrl = imageData;
		impl.pendingFileName = fileName;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				impl.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, MainActivity.STORAGE_PERMISSION_REQUEST_CODE);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				impl.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSION_REQUEST_CODE);
			}
		} catch (Exception e) {}
	}
}
