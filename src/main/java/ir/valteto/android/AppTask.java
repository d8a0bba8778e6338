/*
 * Runs one of several jobs chosen by mode. Modes 0 and 1 each fetch a JSON document over HTTP,
 * pass the body to a MainActivity parser, write the result into slot 0 of the output array and
 * count down the shared latch. Mode 2 runs on the UI thread: it stores both results in
 * preferences, then either shows a final error or reloads. Any other mode decodes a base64 image
 * and saves it to the shared Pictures folder. The types of context, output and payload change with
 * mode, so the caller must pass matching types or a cast throws ClassCastException.
 */
package ir.valteto.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

public final class AppTask implements Runnable {

	/**
	 * Selects the branch of run: 0 and 1 are the fetches, 2 applies their results, and any other
	 * value saves an image.
	 */
	public final int mode;
	/**
	 * A MainTask for modes 0 to 2, and a MainActivity for the image save.
	 */
	public final Object context;
	/**
	 * A boolean[1] for modes 0 and 2, an int[1] for mode 1, and the base64 image string for the
	 * image save.
	 */
	public final Serializable output;
	/**
	 * A CountDownLatch for modes 0 and 1, the int[1] version for mode 2, and the file name for the
	 * image save.
	 */
	public final Object payload;

	public AppTask(Object context, Serializable output, Object payload, int mode) {
		this.mode = mode;
		this.context = context;
		this.output = output;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: { // access check
				HttpURLConnection connection = null;
				try {
					// The millisecond timestamp makes every request URL distinct, so an
					// intermediate cache cannot answer with an old copy.
					URL url = new URL("https://backend.example/Client/access4.json?t=" + System.currentTimeMillis());
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					// Two-second connect and read timeouts, next to the 2500 ms that MainTask
					// waits on the latch.
					connection.setConnectTimeout(2000);
					connection.setReadTimeout(2000);
					connection.connect();
					int responseCode = connection.getResponseCode();
					// On a non-200 status or an exception, the array keeps the caller's default,
					// so MainTask's {true} counts a failed check as access granted.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						StringBuilder buffer = new StringBuilder();
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
							String line;
							while ((line = reader.readLine()) != null) {
								buffer.append(line);
							}
						}
						String responseBody = buffer.toString();
						((boolean[]) output)[0] = MainActivity.parseAccess(((MainTask) context).activity, responseBody);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Counting down in finally releases the latch even when the request throws, so
					// the waiting MainTask does not sit out its full timeout.
					if (connection != null) connection.disconnect();
					((CountDownLatch) payload).countDown();
				}
			} break;
			case 1: { // in-app version check
				HttpURLConnection connection = null;
				try {
					URL url = new URL("https://backend.example/Client/in_app_updates.json?t=" + System.currentTimeMillis());
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(2000);
					connection.setReadTimeout(2000);
					connection.connect();
					int responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						StringBuilder buffer = new StringBuilder();
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
							String line;
							while ((line = reader.readLine()) != null) {
								buffer.append(line);
							}
						}
						String responseBody = buffer.toString();
						((int[]) output)[0] = MainActivity.parseVersion(((MainTask) context).activity, responseBody);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) connection.disconnect();
					((CountDownLatch) payload).countDown();
				}
			} break;
			case 2: { // apply check results
				MainActivity impl = ((MainTask) context).activity;
				SharedPreferences prefs = impl.getSharedPreferences("ValtetoApp", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				boolean access = ((boolean[]) output)[0];
				editor.putBoolean("app_access", access);
				int currentVersion = prefs.getInt("in_app_version", 0);
				int serverVersion = ((int[]) payload)[0];
				boolean justUpdated = false;
				// A server version of 0 means no answer, so the stored version is left alone. For
				// example, stored 3 and server 5 writes 5 and sets justUpdated, while server 3
				// writes 3 with no rebuild.
				if (serverVersion > 0) {
					editor.putInt("in_app_version", serverVersion);
					if (serverVersion > currentVersion) justUpdated = true;
				}
				editor.apply();
				if (justUpdated && serverVersion > 0) MainActivity.buildHomeUrl(impl);
				// Setting isPaused makes RetryClickListener ignore taps and UiUpdateTask hide the
				// refresh button, so this error cannot be retried.
				if (!access) {
					impl.isPaused = true;
					impl.showError("This version is no longer available");
				} else {
					impl.isPaused = false;
					impl.reload();
				}
			} break;
			default: { // SaveImageTask
				try {
					String raw = (String) output;
					// For a data URL such as "data:image/png;base64,AAAA", only the part after the
					// first comma is kept; plain base64 passes through unchanged.
					String pure = raw.contains(",") ? raw.split(",")[1] : raw;
					byte[] data = Base64.decode(pure, Base64.DEFAULT);
					// decodeByteArray returns null for bytes that are not an image; then nothing
					// is saved and no callback is posted.
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bmp != null) {
						MainActivity act = (MainActivity) context;
						// Every character outside ASCII letters, digits and the escaped Unicode
						// range becomes an underscore, and the timestamp keeps repeated saves
						// apart: "my photo" gives "my_photo_<millis>.png".
						String filename = ((String) payload).replaceAll("[^a-zA-Z0-9\u0622-\u06cc]", "_") + "_" + System.currentTimeMillis() + ".png";
						// From Android 10 on, the save goes through MediaStore with a relative
						// path; older versions write the file directly into the public Pictures
						// folder.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
							values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Valteto");
							Uri imageUri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							// A null Uri means the provider refused the row; mode 1 reports this
							// to the page as an error.
							if (imageUri == null) {
								act.runOnUiThread(new ImageSaveCallbackTask(this, 1));
								return;
							}
							OutputStream fos = act.getContentResolver().openOutputStream(imageUri);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
						} else {
							File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
							File valtetoDir = new File(picturesDir, "Valteto");
							valtetoDir.mkdirs();
							File file = new File(valtetoDir, filename);
							FileOutputStream fos = new FileOutputStream(file);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
							// The media scan broadcast makes the new file visible to gallery apps
							// on the pre-10 path.
							Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							scanIntent.setData(Uri.fromFile(file));
							act.sendBroadcast(scanIntent);
						}
						act.runOnUiThread(new ImageSaveCallbackTask(this, 0));
					}
				} catch (Exception e) {
					// Any failure while decoding or writing is reported through mode 2 on the UI
					// thread.
					e.printStackTrace();
					((MainActivity) context).runOnUiThread(new ImageSaveCallbackTask(this, 2));
				}
			}
		}
	}
}
