/*
 * Stand-in for the consent service's consent state, which is not served here. The state is kept in
 * the app's shared preferences; an update decides it from the request's debug geography.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

public final class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface UpdateSuccessListener {
        void onUpdated();
    }

    public interface UpdateFailureListener {
        void onUpdateFailed(String reason);
    }

    private static final String STATUS = "status";
    private static final String FORM_AVAILABLE = "form_available";

    private final Context context;
    private final SharedPreferences store;

    ConsentInformation(Context context) {
        this.context = context;
        this.store = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * Fails without a network. In the EEA consent is required, unless it was obtained already, and
     * a form is available; elsewhere consent is not required and there is no form.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         UpdateSuccessListener onSuccess, UpdateFailureListener onFailure) {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null || connectivity.getActiveNetwork() == null) {
            onFailure.onUpdateFailed("no network");
            return;
        }
        ConsentDebugSettings debug = params.getConsentDebugSettings();
        boolean inEea = debug != null && debug.getDebugGeography() == ConsentDebugSettings.GEOGRAPHY_EEA;
        int status;
        if (!inEea) {
            status = ConsentStatus.NOT_REQUIRED;
        } else if (getConsentStatus() == ConsentStatus.OBTAINED) {
            status = ConsentStatus.OBTAINED;
        } else {
            status = ConsentStatus.REQUIRED;
        }
        store.edit().putInt(STATUS, status).putBoolean(FORM_AVAILABLE, inEea).commit();
        onSuccess.onUpdated();
    }

    public boolean isConsentFormAvailable() {
        return store.getBoolean(FORM_AVAILABLE, false);
    }

    public int getConsentStatus() {
        return store.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        store.edit().putInt(STATUS, status).commit();
    }

    public void reset() {
        store.edit().clear().commit();
    }
}
