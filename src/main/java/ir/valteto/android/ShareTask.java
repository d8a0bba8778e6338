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
		ShareImageTask m = this.task;
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/png");
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.putExtra(Intent.EXTRA_TEXT, m.request.text);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, m.request.subject);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			m.request.bridge.activity.startActivity(Intent.createChooser(shareIntent, m.request.subject));
		} catch (Exception e) {}
	}
}
