/*
 * Runs on the UI thread to tell the page how an AppTask image save ended, by calling an optional
 * JavaScript function; the typeof guard makes the call a no-op when the page defines none. Mode 0
 * reports success, mode 1 a refused MediaStore insert, and other modes an exception. The last two
 * call the same page function.
 */
package ir.valteto.android;

public final class ImageSaveCallbackTask implements Runnable {

	public final int mode;
	public final AppTask task;

	public ImageSaveCallbackTask(AppTask task, int mode) {
		this.mode = mode;
		this.task = task;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: // ImageSaveSuccessCallback
				((MainActivity) task.context).webView.evaluateJavascript("if (typeof onImageSaveSuccess === 'function') { onImageSaveSuccess(); }", null);
				break;
			case 1: // ImageSaveErrorCallback
				((MainActivity) task.context).webView.evaluateJavascript("if (typeof onImageSaveError === 'function') { onImageSaveError(); }", null);
				break;
			default: // ImageSaveExceptionCallback
				((MainActivity) task.context).webView.evaluateJavascript("if (typeof onImageSaveError === 'function') { onImageSaveError(); }", null);
		}
	}
}
