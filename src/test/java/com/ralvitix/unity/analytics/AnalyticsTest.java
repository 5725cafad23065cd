/*
 * Calls the Analytics plug-in the way Unity does and checks the events and headers that arrive at
 * a local MockWebServer. The server and the first request are static and filled once, so every
 * test shares one initialized SDK, one server and the same user properties, screen and limits,
 * which is why a test that changes a limit puts it back. Each test logs events, then reads the
 * uploaded batches through the Uploads helpers and looks events up by name. Parameter values
 * arrive wrapped in an object keyed by type: "s" for strings, "i" for integers and "d" for
 * doubles.
 */
package com.ralvitix.unity.analytics;

import static guru.core.analytics.Uploads.await;
import static guru.core.analytics.Uploads.body;
import static guru.core.analytics.Uploads.events;
import static guru.core.analytics.Uploads.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ralvitix.unity.GuruSDK;
import com.ralvitix.unity.UnityConsent;
import com.unity3d.player.UnityPlayer;

import guru.core.analytics.GuruAnalytics;
import guru.core.analytics.Uploads;
import guru.core.analytics.data.db.model.EventStatistic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Calls the plug-in as Unity does, once per JVM, and reads what reached the local collect server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static MockWebServer server;
    private static RecordedRequest firstRequest;

    @Before
    public void initOnce() throws Exception {
        // Later tests reuse the server and SDK that the first test set up.
        if (server != null) {
            return;
        }
        server = new MockWebServer();
        // Every request gets an empty 200 response, so uploads keep succeeding however many
        // batches are sent.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The upload URL is set before init, so even the first upload goes to the local server.
        GuruAnalytics.Companion.getINSTANCE().setUploadEventBaseUrl(activity, server.url("/").toString());
        Analytics.init("app-1", "device-1", false);
        // first_open goes out at once when the SDK starts.
        firstRequest = server.takeRequest(30, TimeUnit.SECONDS);
        assertNotNull(firstRequest);
    }

    private static List<JSONObject> upload() throws Exception {
        return events(Uploads.upload(server));
    }

    /**
     * Fails, with the name as message, unless exactly one uploaded event has that name, then
     * returns that event's param object.
     */
    private static JSONObject param(List<JSONObject> events, String name) throws Exception {
        List<JSONObject> found = named(events, name);
        assertEquals(name, 1, found.size());
        return found.get(0).getJSONObject("param");
    }

    /** The tch_error event whose "event" param is the given error. */
    private static JSONObject tchError(List<JSONObject> events, String error) throws Exception {
        // Several tch_error events can be in one batch; they are told apart by the string inside
        // their "event" param.
        for (JSONObject event : named(events, "tch_error")) {
            if (event.getJSONObject("param").getJSONObject("event").getString("s").equals(error)) {
                return event.getJSONObject("param");
            }
        }
        throw new AssertionError("no tch_error " + error + " in " + events);
    }

    @Test
    public void initUploadsFirstOpenWithTheHeaders() throws Exception {
        assertEquals("/event", firstRequest.getPath());
        assertEquals("app-1", firstRequest.getHeader("X-APP-ID"));
        assertEquals("device-1", firstRequest.getHeader("X-DEVICE-INFO"));
        assertEquals("gzip", firstRequest.getHeader("Content-Encoding"));
        JSONObject body = body(firstRequest);
        // The upload body declares version 10.
        assertEquals(10, body.getInt("version"));
        assertEquals("com.ralvitix.unity", body.getJSONObject("deviceInfo").getString("appId"));
        // No screen was set yet.
        assertEquals("main", param(events(List.of(firstRequest)), "first_open").getJSONObject("screen_name").getString("s"));
    }

    @Test
    public void jsonEventCarriesItsParams() throws Exception {
        Analytics.logEvent("level_end", "{\"level\":3,\"score\":1.5,\"mode\":\"hard\"}");

        JSONObject param = param(upload(), "level_end");
        // The integer 3 is sent under "i" and the fraction 1.5 under "d", so the JSON number types
        // are kept apart.
        assertEquals(3, param.getJSONObject("level").getLong("i"));
        assertEquals(1.5, param.getJSONObject("score").getDouble("d"), 0);
        assertEquals("hard", param.getJSONObject("mode").getString("s"));
    }

    @Test
    public void badJsonIsReportedAsParseError() throws Exception {
        Analytics.logEvent("level_fail", "{not json");

        JSONObject error = tchError(upload(), "parse_json_error");
        assertEquals("{not json", error.getJSONObject("raw").getString("s"));
    }

    @Test
    public void badOrReservedNamesAndBadPropertyKeysThrow() {
        // A name starting with a digit, a name with a hyphen and the reserved name "test" are all
        // rejected before anything is stored.
        assertThrows(IllegalArgumentException.class, () -> Analytics.logEvent("1st_level", "{}"));
        assertThrows(IllegalArgumentException.class, () -> Analytics.logEvent("level-end", "{}"));
        assertThrows(IllegalArgumentException.class, () -> Analytics.logEvent("test", "{}"));
        assertThrows(IllegalArgumentException.class, () -> Analytics.setUserProperty("my key", "v"));
        // This key is exactly 25 characters long, so 25 is already over the accepted key length.
        assertThrows(IllegalArgumentException.class,
                () -> Analytics.setUserProperty("a_key_of_twenty_five_char", "v"));
    }

    @Test
    public void tchValuesUnderTheLimitAreRaisedAndReported() throws Exception {
        // 0.005 is below the 0.01 floor for this event, so it is raised to 0.01 and a value_error
        // reports the original 0.005.
        Analytics.logEvent(Analytics.TCH_AD_RET_ROAS_001, "{\"ad_platform\":\"Admob\",\"value\":0.005}");
        // No value is given, so 0.2 is filled in and a no_value error is reported.
        Analytics.logEvent(Analytics.TCH_AD_RET_ROAS_02, "{\"ad_platform\":\"Admob\"}");
        // Google_Play is exempt from the floor, so 0.001 is kept and no error is raised.
        Analytics.logEvent("tch_ad_rev_roas_001", "{\"ad_platform\":\"Google_Play\",\"value\":0.001}");
        // Without ad_platform the value 0.5 is kept, and a no_ad_platform error carries the raw
        // JSON.
        Analytics.logEvent("tch_ad_rev_roas_001", "{\"value\":0.5}");
        List<JSONObject> events = upload();

        List<JSONObject> tch001 = named(events, Analytics.TCH_AD_RET_ROAS_001);
        assertEquals(3, tch001.size());
        List<Double> values = new ArrayList<>();
        for (JSONObject event : tch001) {
            values.add(event.getJSONObject("param").getJSONObject("value").getDouble("d"));
        }
        Collections.sort(values);
        // Raised to 0.01; google_play kept at 0.001; no ad_platform left at 0.5.
        assertEquals(List.of(0.001, 0.01, 0.5), values);
        assertEquals("0.005", tchError(events, "value_error").getJSONObject("other").getString("s"));
        assertEquals(0.2, param(events, Analytics.TCH_AD_RET_ROAS_02).getJSONObject("value").getDouble("d"), 0);
        tchError(events, "no_value");
        assertEquals("{\"value\":0.5}", tchError(events, "no_ad_platform").getJSONObject("raw").getString("s"));
        // google_play gives no error.
        assertEquals(3, named(events, "tch_error").size());
    }

    @Test
    public void tch02LimitIsNeverBelowThe001One() throws Exception {
        // A limit of 0.005 for tch_02 is below the 0.01 floor of tch_001, so the 0.001 value is
        // raised to 0.01, not to 0.005.
        Analytics.setTch02Value(0.005);
        Analytics.logEvent(Analytics.TCH_AD_RET_ROAS_02, "{\"ad_platform\":\"Admob\",\"value\":0.001}");
        // Put back to 0.2 before uploading, because later tests share this state and expect 0.2 as
        // the fill-in value.
        Analytics.setTch02Value(0.2);

        JSONObject param = param(upload(), Analytics.TCH_AD_RET_ROAS_02);
        assertEquals(0.01, param.getJSONObject("value").getDouble("d"), 0);
    }

    @Test
    public void valueEventCarriesValueCategoryAndName() throws Exception {
        // The int value is sent under "i"; category and name go out as item_category and item_name
        // strings.
        Analytics.logEvent("purchase", 99, "shop", "banner");

        JSONObject param = param(upload(), "purchase");
        assertEquals(99, param.getJSONObject("value").getLong("i"));
        assertEquals("shop", param.getJSONObject("item_category").getString("s"));
        assertEquals("banner", param.getJSONObject("item_name").getString("s"));
    }

    @Test
    public void idsGoIntoInfo() throws Exception {
        Analytics.setUid("uid-1");
        Analytics.setDeviceId("device-id-1");
        Analytics.setAdId("ad-1");
        Analytics.setAdjustId("adjust-1");
        Analytics.setFirebaseId("firebase-1");
        // An empty string counts as an event without params.
        Analytics.logEvent("ids_set", "");

        JSONObject info = named(upload(), "ids_set").get(0).getJSONObject("info");
        assertEquals("uid-1", info.getString("uid"));
        assertEquals("device-id-1", info.getString("deviceId"));
        assertEquals("ad-1", info.getString("adId"));
        assertEquals("adjust-1", info.getString("adjustId"));
        assertEquals("firebase-1", info.getString("firebaseId"));
    }

    @Test
    public void userPropertiesAreSetAndRemoved() throws Exception {
        Analytics.setUserProperty("vip", "gold");
        Analytics.logEvent("with_vip", "");
        // Removed after with_vip is logged, so that event still carries vip and only the next
        // event lacks it.
        GuruAnalytics.Companion.getINSTANCE().removeUserProperty("vip");
        Analytics.logEvent("without_vip", "");
        List<JSONObject> events = upload();

        assertEquals("gold", named(events, "with_vip").get(0).getJSONObject("properties").getString("vip"));
        assertFalse(named(events, "without_vip").get(0).getJSONObject("properties").has("vip"));
    }

    @Test
    public void screenNamesLaterEvents() throws Exception {
        Analytics.setScreen("shop");
        Analytics.logEvent("in_shop", "");

        assertEquals("shop", param(upload(), "in_shop").getJSONObject("screen_name").getString("s"));
    }

    @Test
    public void debugIsSetAndRead() {
        Analytics.setDebug(false);
        assertFalse(Analytics.isDebug());
        Analytics.setDebug(true);
        assertTrue(Analytics.isDebug());
    }

    /** The statistic once it has not changed for a while. */
    private static EventStatistic stableStatistic() throws Exception {
        // Returns once two reads 300 ms apart are equal, so counts from events logged by earlier
        // tests have settled before the test reads its baseline.
        EventStatistic last = null;
        while (true) {
            EventStatistic stat = GuruAnalytics.Companion.getINSTANCE().getEventsStatics();
            if (stat.equals(last)) {
                return stat;
            }
            last = stat;
            Thread.sleep(300);
        }
    }

    @Test
    public void eventRateReportsLoggedAndUploadedCounts() throws Exception {
        // Uploading first clears the events left by earlier tests, so the baseline counts are
        // stable.
        upload();
        EventStatistic before = stableStatistic();
        Analytics.logEvent("not_uploaded_yet", "");
        // Wait until the new event is counted, so that reportEventRate sees it as logged but not
        // yet uploaded.
        await(() -> GuruAnalytics.Companion.getINSTANCE().getEventsStatics().getEventCountAll()
                != before.getEventCountAll());
        Analytics.reportEventRate();
        Analytics.logEvent("rate_reported", "");

        JSONObject properties = named(upload(), "rate_reported").get(0).getJSONObject("properties");
        // Expect lgd to be the logged count plus the new event and uld to be unchanged, both sent
        // as strings in the user properties.
        assertEquals(String.valueOf(before.getEventCountAll() + 1), properties.getString("lgd"));
        assertEquals(String.valueOf(before.getEventCountUploaded()), properties.getString("uld"));
    }

    @Test
    public void messagesReachUnityOnlyAfterInitSdk() {
        // No target is registered yet, so this message is dropped rather than recorded.
        GuruSDK.sendMessage("dropped");
        assertTrue(UnityPlayer.messages.isEmpty());

        UnityConsent.initSDK("GameObject", "OnMessage");
        GuruSDK.sendMessage("hello");
        // The first recorded message is hello, which shows that the earlier dropped message was
        // never queued.
        assertEquals(List.of("GameObject", "OnMessage", "hello"), List.of(UnityPlayer.messages.get(0)));
    }

    @Test
    public void mainProcessIsThePackageNamedOne() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ProcessUtils.isMainProcess(context));
        // A process name with a ":remote" suffix no longer equals the package name, so it is not
        // the main process.
        ShadowApplication.setProcessName(context.getPackageName() + ":remote");
        assertFalse(ProcessUtils.isMainProcess(context));
    }
}
