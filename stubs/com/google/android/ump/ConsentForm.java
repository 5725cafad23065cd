/*
 * Stand-in for the consent service's form, which is not served here. Showing it stands for the user
 * giving consent: it stores consent as obtained, then reports the form dismissed.
 */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentForm {

    public interface DismissedListener {
        void onDismissed(String error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, DismissedListener onDismissed) {
        information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        onDismissed.onDismissed(null);
    }
}
