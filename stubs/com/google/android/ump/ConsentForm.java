// Plain stand-in for UMP's ConsentForm: only its dismissed listener.
package com.google.android.ump;

/**
 * Lacks show(), which UMP's ConsentForm declares.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
