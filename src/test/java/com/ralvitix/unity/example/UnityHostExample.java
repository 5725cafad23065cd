package com.ralvitix.unity.example;

import android.app.Activity;

import com.ralvitix.unity.UnityConsent;
import com.ralvitix.unity.analytics.Analytics;
import com.unity3d.player.UnityPlayer;

import guru.core.analytics.GuruAnalytics;
import guru.core.analytics.Uploads;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity host: hands the plug-in an activity, points the upload at a local collect server,
 * calls the plug-in as a game would, then prints what the server and Unity got.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        MockWebServer collectServer = new MockWebServer();
        collectServer.start();
        collectServer.enqueue(new MockResponse());
        GuruAnalytics.Companion.getINSTANCE()
                .setUploadEventBaseUrl(activity, collectServer.url("/").toString());

        // What a game calls.
        UnityConsent.initSDK("GuruCallback", "OnMessage");
        Analytics.init("example-app", "{\"model\":\"example\"}", false);
        Analytics.setUid("uid-1");
        Analytics.setDeviceId("device-1");
        Analytics.setAdId("ad-1");
        Analytics.setAdjustId("adjust-1");
        Analytics.setFirebaseId("firebase-1");
        Analytics.setScreen("shop");
        Analytics.setUserProperty("level", "12");
        Analytics.logEvent("level_start", "{\"level\":12,\"mode\":\"hard\"}");
        Analytics.logEvent("purchase", 99, "shop", "banner");
        Analytics.logEvent(Analytics.TCH_AD_RET_ROAS_001, "{\"ad_platform\":\"Admob\",\"value\":0.005}");
        Analytics.reportEventRate();
        UnityConsent.requestGDPR("", -1);

        // The first upload goes out once the SDK has started (10 s after init).
        RecordedRequest request = collectServer.takeRequest(30, TimeUnit.SECONDS);
        System.out.println("POST " + request.getPath());
        for (String name : new String[]{"X-APP-ID", "X-DEVICE-INFO", "Content-Encoding"}) {
            System.out.println(name + ": " + request.getHeader(name));
        }
        System.out.println(Uploads.body(request).toString(2));

        for (String[] message : UnityPlayer.messages) {
            System.out.println("Unity " + message[0] + "." + message[1] + ": " + message[2]);
        }
        collectServer.shutdown();
    }
}
