/*
 * Carries a page's share-image request (image data, text, subject and the bridge it came from)
 * and, when run, hands it to ShareImageTask on a new thread.
 */
package ir.valteto.android;

public final class ShareImageRequestTask implements Runnable {

	public final MainActivity.WebAppInterface bridge;
	public final String imageData;
	public final String text;
	public final String subject;

	public ShareImageRequestTask(MainActivity.WebAppInterface bridge, String imageData, String text, String subject) {
		this.bridge = bridge;
		this.imageData = imageData;
		this.text = text;
		this.subject = subject;
	}

	@Override
	public final void run() {
		// Decoding and writing the image stays off the UI thread
		new Thread(new ShareImageTask(this)).start();
	}
}
