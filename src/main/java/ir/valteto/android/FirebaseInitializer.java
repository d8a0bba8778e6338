/*
 * Sets up the default FirebaseApp from the given context, before any Firebase call.
 */
package ir.valteto.android;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public final class FirebaseInitializer {

	public static void initialize(Context context) {
		FirebaseApp.initializeApp(context);
	}
}
