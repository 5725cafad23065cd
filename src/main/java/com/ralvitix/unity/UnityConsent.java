/*
 * Runs a GDPR consent request for a Unity game through the guru consent library and reports the
 * outcome back to Unity as JSON. getActivity finds Unity's current activity by reflection and
 * caches it. requestGDPR builds the request from an optional test device id and a debug geography,
 * and its listener sends JSON through GuruSDK.sendMessage. Those messages reach Unity only after
 * initSDK has stored the target names in GuruSDK; before that they are just logged.
 */
package com.ralvitix.unity;

import android.app.Activity;
import android.util.Log;

import guru.core.consent.gdpr.ConsentRequest;
import guru.core.consent.gdpr.ConsentStatus;
import guru.core.consent.gdpr.GdprHelper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class UnityConsent {

    private static final String TAG_GDPR = "[GDPR]";
    public static final String VERSION = "1.0.0";

    /**
     * Set on the first successful lookup; while it stays null, every call repeats the reflection.
     */
    private static Activity _unityActivity;

    public static Activity getActivity() {
        if (_unityActivity != null)
            return _unityActivity;
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Field f = classtype.getDeclaredField("currentActivity");
            // currentActivity is static, so the argument to get is ignored; every lookup failure
            // is swallowed and null is returned.
            _unityActivity = (Activity)f.get(classtype);
        }
        catch(ClassNotFoundException e) {
        }
        catch(IllegalAccessException e) {
        }
        catch(NoSuchFieldException e) {
        }
        return _unityActivity;
    }

    public static void requestGDPR(String testDevice, int geography) {

        Log.d(TAG_GDPR, "---- requestGDPR: " + testDevice);

        Activity activity = getActivity();

        // Stays empty when testDevice is null or "", so no test device is registered.
        final Set<String> deviceIds = new HashSet<>();
        if (!GuruSDK.isNullOrEmpty(testDevice)) {
            deviceIds.add(testDevice);
        }
        // Only -1 is remapped, to 1; every other value, including 0, goes to the builder
        // unchanged.
        if (geography == -1) {
            //AD_DEBUG_IN_EEA
            geography = 1;
        }

        ConsentRequest consentRequest = new ConsentRequest.Builder(activity)
                .addDeviceIds(deviceIds)
                .debugGeography(geography)
                .withListener(new ConsentRequest.Listener() {
                    @Override
                    public void onConsentResult(int result) {
                        Log.d(TAG_GDPR, "---- onConsentResult: " + result);
                        // The library's result code becomes the status, e.g. result 3 sends
                        // {"action":"gdpr", "data": {"status":3, "msg":"onConsentResult"}}.
                        GuruSDK.sendMessage(MakeGDPRJson(result, "onConsentResult"));
                    }
                    @Override
                    public void onConsentImpression() {
                        Log.d(TAG_GDPR, "---- onConsentImpression...");
                    }
                    @Override
                    public void onConsentLoadFailure() {
                        Log.d(TAG_GDPR, "---- onConsentLoadFailure...");
                        // A load failure still sends Unity a message, with
                        // ConsentStatus.NOT_AVAILABLE as its status.
                        GuruSDK.sendMessage(MakeGDPRJson(ConsentStatus.NOT_AVAILABLE, "onConsentLoadFailure"));
                    }
                })
                .build();
        // The outcome comes back only through the listener callbacks above, not from this call.
        GdprHelper.INSTANCE.request(consentRequest);
    }

    /**
     * msg is inserted without escaping; both callers pass fixed literals.
     */
    private static String MakeGDPRJson(int data, String msg) {
        return "{" +
                "\"action\":\"gdpr\", " +
                "\"data\": {" +
                "\"status\":" + data + ", " +
                "\"msg\":" + "\"" + msg + "\"" +
                "}" +
                "}";
    }

    public static void initSDK(String unityObjectName, String unityCallback) {
        GuruSDK.initSDK(unityObjectName, unityCallback);
    }
}
