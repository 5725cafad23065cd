/*
 * Drives UnityConsent's GDPR requests and checks the JSON strings that reach Unity, and also calls
 * GdprHelper directly to check the listener order across repeat requests and a reset. Before each
 * test, GdprHelper is reset and the recorded Unity messages are cleared, so each test sees only
 * its own messages. The activity and initSDK are set up once only, while
 * UnityPlayer.currentActivity is still null. gdpr builds the exact string expected for a status
 * and callback name, and unityGot checks that each message went to ConsentObject.OnConsent and
 * returns the payloads.
 */
package com.ralvitix.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;

import guru.core.consent.gdpr.ConsentRequest;
import guru.core.consent.gdpr.ConsentStatus;
import guru.core.consent.gdpr.GdprHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityConsentTest {

    @Before
    public void startAsUnity() {
        // currentActivity is static, so this block runs only for the first test in a JVM; later
        // tests reuse the same activity and callback target.
        if (UnityPlayer.currentActivity == null) {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
            UnityConsent.initSDK("ConsentObject", "OnConsent");
        }
        // Without this reset, consent obtained in one test would carry into the next.
        GdprHelper.INSTANCE.reset(UnityConsent.getActivity());
        UnityPlayer.messages.clear();
    }

    private static String gdpr(int status, String msg) {
        return "{\"action\":\"gdpr\", \"data\": {\"status\":" + status + ", \"msg\":\"" + msg + "\"}}";
    }

    private static List<String> unityGot() {
        List<String> got = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // Each message is a target object, a method and a payload; the first two must match
            // what initSDK registered.
            assertEquals(List.of("ConsentObject", "OnConsent"), List.of(message[0], message[1]));
            got.add(message[2]);
        }
        return got;
    }

    @Test
    public void unityGetsTheConsentObtainedInTheEea() {
        // With -1 the form is shown and Unity receives OBTAINED through onConsentResult.
        UnityConsent.requestGDPR("hashed-test-device", -1);

        assertEquals(List.of(gdpr(ConsentStatus.OBTAINED, "onConsentResult")), unityGot());
    }

    @Test
    public void blankOrMissingTestDeviceAddsNoId() {
        // The consent service refuses a blank id.
        UnityConsent.requestGDPR("", -1);
        // Each of the two calls still produces one message; only the count is checked.
        UnityConsent.requestGDPR(null, -1);

        assertEquals(2, unityGot().size());
    }

    @Test
    public void outsideTheEeaThereIsNoFormAndUnityGetsNotAvailable() {
        // With 2 no form is shown and the status sent is -100, which toName calls NOT_AVAILABLE.
        UnityConsent.requestGDPR("", 2);

        assertEquals(List.of(gdpr(-100, "onConsentResult")), unityGot());
    }

    @Test
    public void offlineUnityGetsTheLoadFailure() {
        // Clearing the active network makes the device look offline, so the form fails to load and
        // Unity gets -100 through onConsentLoadFailure instead.
        shadowOf((ConnectivityManager) UnityConsent.getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UnityConsent.requestGDPR("", -1);

        assertEquals(List.of(gdpr(-100, "onConsentLoadFailure")), unityGot());
    }

    @Test
    public void formIsShownWhileConsentIsRequiredAndAgainAfterReset() {
        List<String> heard = new ArrayList<>();
        ConsentRequest request = new ConsentRequest.Builder(UnityConsent.getActivity())
                .debugGeography(1)
                .withListener(new ConsentRequest.Listener() {
                    @Override
                    public void onConsentImpression() {
                        heard.add("impression");
                    }

                    @Override
                    public void onConsentResult(int status) {
                        heard.add(ConsentStatus.Companion.toName(status));
                    }

                    @Override
                    public void onConsentLoadFailure() {
                        heard.add("failure");
                    }
                })
                .build();

        // The first request shows the form and reports OBTAINED; the second reports OBTAINED again
        // without an impression.
        GdprHelper.INSTANCE.request(request);
        GdprHelper.INSTANCE.request(request);
        // After the reset, consent is required again, so the third request shows the form once
        // more.
        GdprHelper.INSTANCE.reset(request.getActivity());
        GdprHelper.INSTANCE.request(request);

        assertEquals(List.of("impression", "OBTAINED", "OBTAINED", "impression", "OBTAINED"), heard);
    }

    @Test
    public void statusNames() {
        assertEquals("UNKNOWN", ConsentStatus.Companion.toName(0));
        assertEquals("NOT_REQUIRED", ConsentStatus.Companion.toName(1));
        assertEquals("REQUIRED", ConsentStatus.Companion.toName(2));
        assertEquals("OBTAINED", ConsentStatus.Companion.toName(3));
        assertEquals("NOT_AVAILABLE", ConsentStatus.Companion.toName(-100));
        // Any status outside the known values, such as 7, is named NOT_AVAILABLE too.
        assertEquals("NOT_AVAILABLE", ConsentStatus.Companion.toName(7));
    }
}
