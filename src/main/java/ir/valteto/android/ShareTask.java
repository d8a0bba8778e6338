/*
 * Builds an ACTION_SEND intent carrying the PNG content Uri plus the request's text and subject,
 * and opens the system chooser titled with the subject. Exceptions, such as having no app to
 * handle it, are ignored.
 */
package ir.valteto.android;

import android.content.Intent;
import android.net.Uri;

public final class ShareTask implements Runnable {

	public final ShareImageTask task;
	public final Uri imageUri;

	public ShareTask(ShareImageTask task, Uri imageUri) {
		this.task = task;
		this.imageUri = imageUri;
	}

	@Override
	public final void run() {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/png");
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.putExtra(Intent.EXTRA_TEXT, task.request.text);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, task.request.subject);
			// The read grant lets the chosen app open the content Uri, which it could not read
			// otherwise.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			task.request.bridge.activity.startActivity(Intent.createChooser(shareIntent, task.request.subject));
		} catch (Exception e) {}
	}
}
