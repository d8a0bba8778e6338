/*
 * Stand-in for Firebase's FirebaseApp (see README, "Stand-ins"). The Firebase SDK needs Google Play
 * services and Google's servers, neither of which exists here; this keeps only what the app calls.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Initialises the default app; a later call takes the newer context (one process may host several in turn). */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Every call replaces the default app here, whereas Firebase returns the default app
        // already initialized.
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
