// Replacement written for this app: logs handled (non-fatal) exceptions.
package com.medio.catchexception;

import android.util.Log;

public class CatchException {
    private static final String TAG = "CatchException";

    /**
     * Called from catch blocks, also on the audio thread, so it only logs and never throws.
     */
    public static void logException(Throwable e) {
        Log.w(TAG, "Handled exception", e);
    }
}
