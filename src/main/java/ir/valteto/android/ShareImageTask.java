/*
 * Decodes the request's base64 image and writes it as a PNG to images/share_image.png under the
 * app cache. It then wraps the file in a FileProvider content Uri and posts ShareTask to the UI
 * thread to send it. Any failure is only logged, and the page gets no callback.
 */
package ir.valteto.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public final class ShareImageTask implements Runnable {

	public final ShareImageRequestTask request;

	public ShareImageTask(ShareImageRequestTask request) {
		this.request = request;
	}

	@Override
	public final void run() {
		try {
			// A data URL prefix is dropped by keeping the text after the first comma.
			String pureBase64 = request.imageData.contains(",") ? request.imageData.split(",")[1] : request.imageData;
			byte[] data = Base64.decode(pureBase64, Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes that are not an image give null, and the share is dropped without notice.
			if (bmp != null) {
				// Save to cache directory for sharing
				File cachePath = new File(request.bridge.activity.getCacheDir(), "images");
				cachePath.mkdirs();
				// The fixed name means each share overwrites the previous file, so the cache holds
				// at most one shared image.
				File file = new File(cachePath, "share_image.png");
				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();

				// The authority must match a FileProvider declared for the app, or getUriForFile
				// throws and the exception is logged.
				Uri imageUri = FileProvider.getUriForFile(request.bridge.activity, "ir.valteto.android.fileprovider", file);

				request.bridge.activity.runOnUiThread(new ShareTask(this, imageUri));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
