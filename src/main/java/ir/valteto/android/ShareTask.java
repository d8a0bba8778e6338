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
			shareIntent.putExtra(Intent.EXTRA_TEXT, m.task.text);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, m.task.subject);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			m.task.bridge.activity.startActivity(Intent.createChooser(shareIntent, m.task.subject));
		} catch (Exception e) {}
	}
}
