/*
 * Receives the result of the page's back-press script and finishes the held activity when that
 * result is null, false or the JSON null literal; any other value keeps the app open.
 */
package ir.valteto.android;

import android.webkit.ValueCallback;

public final class ExitOnBackCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ExitOnBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String returnedValue) {
        // The page did not handle the back press, so the app closes
        boolean isAtRoot = (returnedValue == null) || returnedValue.equals("false") || returnedValue.equals("null");
        // evaluateJavascript hands back the value JSON-encoded, so a JavaScript false arrives as
        // the text false, and undefined arrives as null.
        if (isAtRoot) {
            this.activity.finish();
        }
    }
}
