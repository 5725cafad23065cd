/*
 * Stand-in for the consent service's entry point, which is not served here. It only has the members
 * that this library calls, and answers from the request it got and the stored consent state.
 */
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {

    public interface FormLoadSuccessListener {
        void onFormLoaded(ConsentForm form);
    }

    public interface FormLoadFailureListener {
        void onFormLoadFailed(String reason);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** A form loads only while the last update said one is available. */
    public static void loadConsentForm(Context context, FormLoadSuccessListener onSuccess,
                                       FormLoadFailureListener onFailure) {
        ConsentInformation information = getConsentInformation(context);
        if (information.isConsentFormAvailable()) {
            onSuccess.onFormLoaded(new ConsentForm(information));
        } else {
            onFailure.onFormLoadFailed("no consent form is available");
        }
    }
}
