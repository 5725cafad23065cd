/*
 * Drives one GuruAnalytics instance through uploads to a MockWebServer. The instance, server and
 * collected callbacks live in static fields set on the first @Before and shared by every test. The
 * dispatcher answers DNS-over-HTTPS queries under /resolve and every other request with 500 or
 * 200, depending on failing, plus an optional Date header. Tests store events with log or send
 * them at once with priority 0. Uploads.upload then waits until its marker and the named events
 * reach the server, because earlier tests may leave uploads running. Lifecycle and network changes
 * are simulated by driving the process lifecycle registry and the captured network callbacks.
 * Tests that switch the base URL or the networks set them back, since later tests share the same
 * instance.
 */
package guru.core.analytics;

import static guru.core.analytics.Uploads.await;
import static guru.core.analytics.Uploads.body;
import static guru.core.analytics.Uploads.events;
import static guru.core.analytics.Uploads.named;
import static guru.core.analytics.Uploads.stored;
import static guru.core.analytics.Uploads.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import guru.core.analytics.data.api.ServiceLocator;
import guru.core.analytics.data.api.dns.CustomDns;
import guru.core.analytics.data.api.dns.GoogleDnsApi;
import guru.core.analytics.data.local.PreferencesManager;
import guru.core.analytics.data.model.AnalyticsOptions;
import guru.core.analytics.handler.AnalyticsCode;
import guru.core.analytics.impl.FgEventHelper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

/**
 * The upload pipeline of one GuruAnalytics, built once per JVM with its Builder, against a local
 * collect server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static Context context;
    /** What the SDK registered for network changes (Robolectric forgets it after a test). */
    private static List<ConnectivityManager.NetworkCallback> networkCallbacks;
    /**
     * Receives both uploads and DNS queries; each test consumes requests from its queue with
     * takeRequest.
     */
    private static MockWebServer server;
    /**
     * The first request after build, kept for the first-open test because later tests consume the
     * queue.
     */
    private static RecordedRequest firstRequest;
    /**
     * Every handler callback as "CODE payload"; a null payload appears as the text null.
     */
    private static final List<String> handled = new CopyOnWriteArrayList<>();
    /**
     * Every Timber line as "tag message", read by the logging and foreground tests.
     */
    private static final List<String> logs = new CopyOnWriteArrayList<>();
    /** While true the server answers every upload with an error. */
    private static volatile boolean failing;
    /** The Date header of the server's answers, or none. */
    private static volatile String date;

    @Before
    public void buildOnce() throws Exception {
        // Only the first test in the JVM builds; later ones reuse the running server and instance.
        if (server != null) {
            return;
        }
        context = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The CustomDns test routes the DNS fallback to this server, so its queries arrive
                // here too.
                if (request.getPath().startsWith("/resolve")) {
                    // DNS over HTTPS: only collect.invalid has an address, this machine's.
                    String answer = request.getPath().contains("name=collect.invalid")
                            ? "[{\"type\":1,\"data\":\"127.0.0.1\"}]" : "[]";
                    return new MockResponse().setBody("{\"Status\":0,\"Answer\":" + answer + "}");
                }
                // Read on each request, so flipping failing changes answers without restarting the
                // server.
                MockResponse response = new MockResponse().setResponseCode(failing ? 500 : 200);
                return date == null ? response : response.setHeader("Date", date);
            }
        });
        server.start();
        // Captures the SDK's log lines, including request and response logging and the fg helper's
        // messages.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(tag + " " + message);
            }
        });
        // Added before build so the initialization codes raised by build are recorded.
        GuruAnalytics.Companion.getINSTANCE().addEventHandler(handler(handled));
        // A batch limit of 5 forces six events into several uploads. A start delay of 0 sends the
        // first upload at once. The upload period of 3600 s shows up as limit:3600000 ms in the fg
        // helper's log line that tests await.
        new GuruAnalytics.Builder(context)
                .setBatchLimit(5)
                .setUploadPeriodInSeconds(3600L)
                .setStartUploadDelayInSecond(0L)
                .isCallbackEventHandler(true)
                .isPersistableLog(true)
                .isInitPeriodicWork(false)
                .setUploadEventBaseUrl(server.url("/").toString())
                .setXAppId("app-1")
                .setXDeviceInfo("device-1")
                .build();
        networkCallbacks = List.copyOf(shadowOf(
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks());
        // Blocks up to 30 s for the start's first upload; the assert fails every test if none
        // came.
        firstRequest = server.takeRequest(30, TimeUnit.SECONDS);
        assertNotNull(firstRequest);
    }

    /**
     * Records each callback as "CODE payload" into the given list, so a separate list can show
     * when a handler is no longer called.
     */
    private static Function2<AnalyticsCode, String, Unit> handler(List<String> into) {
        return (code, json) -> {
            into.add(code + " " + json);
            return Unit.INSTANCE;
        };
    }

    /**
     * The trailing space after the code keeps one code from matching a longer code that starts
     * with it.
     */
    private static boolean handled(String code, String payloadPart) {
        return handled.stream().anyMatch(h -> h.startsWith(code + " ") && h.contains(payloadPart));
    }

    /**
     * Default options only store the event; it goes out with a later upload, such as one started
     * by a priority-0 marker.
     */
    private static void log(String name) {
        GuruAnalytics.Companion.getINSTANCE().logEvent(name, null, null, null, null,
                new AnalyticsOptions());
    }

    /** Moves the process to the foreground or the background, as the OS would. */
    private static void setForeground(boolean foreground) {
        // Assumes the process lifecycle is a LifecycleRegistry, which Robolectric provides.
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Foreground goes START then RESUME, background PAUSE then STOP, the order the OS uses.
        lifecycle.handleLifecycleEvent(foreground ? Lifecycle.Event.ON_START : Lifecycle.Event.ON_PAUSE);
        lifecycle.handleLifecycleEvent(foreground ? Lifecycle.Event.ON_RESUME : Lifecycle.Event.ON_STOP);
    }

    /** Tells the SDK's network callback that a network is gone or back, as the OS would. */
    private static void setNetwork(int id, boolean available) {
        // Network equality is by id, so onLost(1) refers to the same network an earlier
        // onAvailable(1) announced.
        Network network = ShadowNetwork.newInstance(id);
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** Waits until no upload has come for a second. */
    private static void awaitNoUploads() throws Exception {
        // Each request that arrives resets the one-second wait; the requests are drained and
        // discarded.
        while (server.takeRequest(1, TimeUnit.SECONDS) != null) {
            continue;
        }
    }

    @Test
    public void firstOpenIsUploadedAtOnceAndOnlyOnce() throws Exception {
        // The start's first upload carries first_open exactly once.
        assertEquals(1, named(events(List.of(firstRequest)), "first_open").size());
        // The payload for this code is null.
        await(() -> handled("EVENT_FIRST_OPEN", "null"));
        // The flag is cleared, so a later start does not send first_open again.
        assertFalse(PreferencesManager.Companion.getInstance(context).isFirstOpen());
    }

    @Test
    public void storedEventsGoOutInBatchesWithTheHeadersAndAreDeleted() throws Exception {
        // Six events against a batch limit of 5 need at least two uploads.
        List<String> names = List.of("batch_1", "batch_2", "batch_3", "batch_4", "batch_5", "batch_6");
        names.forEach(UploadTest::log);
        // The marker's priority-0 upload sends all six stored events.
        List<RecordedRequest> requests = upload(server, names.toArray(new String[0]));

        for (RecordedRequest request : requests) {
            assertEquals("/event", request.getPath());
            assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
            assertEquals("gzip", request.getHeader("Content-Encoding"));
            assertEquals("event", request.getHeader("x_event_type"));
            assertEquals("app-1", request.getHeader("X-APP-ID"));
            assertEquals("device-1", request.getHeader("X-DEVICE-INFO"));
            assertEquals(10, body(request).getInt("version"));
            // No upload carries more events than the batch limit.
            assertTrue(body(request).getJSONArray("events").length() <= 5);
        }
        // Awaited because rows are deleted after the success response, not before the upload
        // returns.
        await(() -> stored().stream().noneMatch(e -> e.getEvent().startsWith("batch_")));
        assertTrue(handled("UPLOAD_SUCCESS", "\"count\""));
    }

    @Test
    public void failedBatchStaysAndGoesAgain() throws Exception {
        // The dispatcher answers 500 until this is cleared below.
        failing = true;
        // Priority 0 sends the event immediately, straight into the failing server.
        GuruAnalytics.Companion.getINSTANCE().logEvent("kept_event", null, null, null, null,
                new AnalyticsOptions(0));
        await(() -> handled("UPLOAD_FAIL", "kept_event"));
        // The row survives the failure still pending (status 0), so it can be sent again.
        await(() -> stored().stream().anyMatch(e -> e.getEvent().equals("kept_event") && e.getStatus() == 0));
        failing = false;

        // The next upload, started by the marker, carries the kept event now that the server
        // answers 200.
        upload(server, "kept_event");
        await(() -> stored().stream().noneMatch(e -> e.getEvent().equals("kept_event")));
        // The 500 status appears in the error response payload.
        assertTrue(handled("ERROR_RESPONSE", "500"));
    }

    @Test
    public void offlineHoldsEventsAndOnlineSendsThem() throws Exception {
        // Uploads that started before going offline end first.
        awaitNoUploads();
        // Network 1 was announced lost, so uploads are held.
        setNetwork(1, false);
        GuruAnalytics.Companion.getINSTANCE().logEvent("offline_event", null, null, null, null,
                new AnalyticsOptions(0));
        RecordedRequest request;
        // Drains requests in two-second windows; none may carry the held event.
        while ((request = server.takeRequest(2, TimeUnit.SECONDS)) != null) {
            assertTrue(named(events(List.of(request)), "offline_event").isEmpty());
        }
        assertTrue(handled("NETWORK_LOST", "null"));

        // Bringing the network back must release the held event, possibly after other uploads.
        setNetwork(1, true);
        do {
            request = server.takeRequest(30, TimeUnit.SECONDS);
            assertNotNull(request);
        } while (named(events(List.of(request)), "offline_event").isEmpty());
        assertTrue(handled("NETWORK_AVAILABLE", "null"));
    }

    @Test
    public void losingOneOfTwoNetworksKeepsUploading() throws Exception {
        // Wi-Fi (1) and cellular (2) are both up, then Wi-Fi goes.
        setNetwork(1, true);
        // The second network is up before the first goes, so one stays available throughout.
        setNetwork(2, true);
        // Losing one of two networks must not be treated as being offline.
        setNetwork(1, false);
        try {
            assertFalse(upload(server).isEmpty());
        } finally {
            // Restores a single available network 1 for the tests that follow.
            setNetwork(2, false);
            setNetwork(1, true);
        }
    }

    @Test
    public void serverDateSetsTheTimeOfLaterEvents() throws Exception {
        // Only the first Date header is taken, so it stays set.
        date = "Sun, 01 Jan 2040 00:00:00 GMT";
        // This upload's response carries the Date header.
        upload(server);
        // Waits for this upload's success so the Date has been taken before the next event is
        // logged.
        await(() -> handled("UPLOAD_SUCCESS", Uploads.lastMarker()));
        log("after_date");

        // The event's timestamp is measured from the server's date, not the device clock.
        long timestamp = named(events(upload(server, "after_date")), "after_date").get(0).getLong("timestamp");
        long serverTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                .parse("Sun, 01 Jan 2040 00:00:00 GMT").getTime();
        // The event must fall within one hour (3,600,000 ms) after the server's date.
        assertTrue(timestamp >= serverTime && timestamp < serverTime + 3_600_000);
    }

    @Test
    public void baseUrlSetLaterIsUsedAndPersisted() throws Exception {
        // A second server with no dispatcher, so each request takes one queued response.
        MockWebServer other = new MockWebServer();
        other.start();
        String url = other.url("/").toString();
        // Five queued 200 answers allow up to five uploads to it.
        for (int i = 0; i < 5; i++) {
            other.enqueue(new MockResponse());
        }
        try {
            // Switches uploads to the other server while the instance is running.
            GuruAnalytics.Companion.getINSTANCE().setUploadEventBaseUrl(context, url);
            assertFalse(upload(other).isEmpty());
            // The new URL is also written to preferences for later starts.
            assertEquals(url, PreferencesManager.Companion.getInstance(context).getUploadEventBaseUrl());
        } finally {
            // Points back at the shared server for the remaining tests.
            GuruAnalytics.Companion.getINSTANCE().setUploadEventBaseUrl(context, server.url("/").toString());
            other.shutdown();
        }
    }

    @Test
    public void hostNamesResolveThroughCustomDnsWithItsFallback() throws Exception {
        // The fallback asks this local server instead of the public DNS over HTTPS service.
        Field api = ServiceLocator.class.getDeclaredField("googleDnsApi");
        api.setAccessible(true);
        api.set(null, GoogleDnsApi.Creator.INSTANCE.newInstance(new Retrofit.Builder()
                .baseUrl(server.url("/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()));
        CustomDns dns = new CustomDns(context);

        // Names under .invalid never resolve through system DNS, so this address comes from the
        // fallback answer.
        assertEquals(List.of(InetAddress.getByName("127.0.0.1")), dns.lookup("collect.invalid"));
        // An empty Answer list gives UnknownHostException.
        assertThrows(UnknownHostException.class, () -> dns.lookup("nothing.invalid"));
        try {
            // Uploads now go to a host name that only the fallback can resolve.
            GuruAnalytics.Companion.getINSTANCE().setUploadEventBaseUrl(context,
                    "http://collect.invalid:" + server.getPort() + "/");
            List<RecordedRequest> requests = upload(server);
            assertEquals("collect.invalid:" + server.getPort(),
                    requests.get(requests.size() - 1).getHeader("Host"));
        } finally {
            GuruAnalytics.Companion.getINSTANCE().setUploadEventBaseUrl(context, server.url("/").toString());
        }
    }

    @Test
    public void eachExchangeIsLogged() throws Exception {
        upload(server);

        // The request line is logged with its full URL.
        assertTrue(logs.stream().anyMatch(l -> l.equals("AnalyticsRequest --> POST " + server.url("/event"))));
        // Only the start is compared, since the response line continues after the URL.
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("AnalyticsResponse <-- 200 OK " + server.url("/event"))));
    }

    @Test
    public void handlersGetEachCodeWithItsPayloadUntilRemoved() throws Exception {
        // The initialization payload reflects the Builder's batch limit of 5.
        assertTrue(handled("STATE_INITIALIZED", "\"batchLimit\":5"));
        // The device info payload carries the app id.
        assertTrue(handled("INIT_DEVICE_INFO", "\"appId\":\"com.ralvitix.unity\""));
        // The start-work payload carries the Builder's start delay of 0.
        assertTrue(handled("STATE_START_WORK", "\"startUploadDelayInSecond\":0"));

        List<String> removed = new CopyOnWriteArrayList<>();
        Function2<AnalyticsCode, String, Unit> handler = handler(removed);
        GuruAnalytics.Companion.getINSTANCE().addEventHandler(handler);
        // Removing the handler right after adding it means the upload below must reach it zero
        // times.
        GuruAnalytics.Companion.getINSTANCE().removeEventHandler(handler);
        upload(server);
        assertTrue(removed.isEmpty());
    }

    /** The fg helper takes each visibility change on its own thread. */
    private static void setForegroundAndAwaitTheHelper(boolean foreground) throws Exception {
        // Only log lines written after this point count, so an earlier matching line cannot
        // satisfy the wait.
        int logged = logs.size();
        setForeground(foreground);
        // The helper logs the new visibility on its own thread; this waits for that line.
        await(() -> logs.subList(logged, logs.size()).stream()
                .anyMatch(l -> l.contains("getFgDuration limit:3600000 isVisible:" + foreground)));
    }

    /** The clock starts anew with each test, so all of the time is measured in one test. */
    @Test
    public void foregroundTimeIsMeasuredThroughTheProcessLifecycle() throws Exception {
        // The same helper instance the SDK uses, queried directly below.
        FgEventHelper fg = FgEventHelper.Companion.getInstance();
        // An upload would send the time kept: none may run meanwhile.
        awaitNoUploads();
        // Counting starts once the helper has seen the foreground.
        setForegroundAndAwaitTheHelper(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // Under the limit the time is kept; past it, it is returned and starts again.
        assertEquals(0, fg.getFgDuration(60_000));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        // 20 s + 50 s = 70 s passes the 60 s limit, so 70000 is returned and counting restarts.
        assertEquals(70_000, fg.getFgDuration(60_000));
        // Limit 0 returns whatever is kept, and nothing has accrued since the restart.
        assertEquals(0, fg.getFgDuration(0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));

        // An upload sends the time kept as an fg event.
        List<JSONObject> sent = named(events(upload(server, "fg")), "fg");
        // Only the 30 s after the restart were kept and sent.
        assertEquals(30_000, sent.get(0).getJSONObject("param").getJSONObject("duration").getLong("i"));
        assertTrue(handled("EVENT_FG", "\"duration\":30000"));

        // From here on the process is hidden.
        setForegroundAndAwaitTheHelper(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        // Hidden time does not count.
        assertEquals(0, fg.getFgDuration(0));
        // Both codes were raised by the lifecycle changes made above.
        assertTrue(handled("LIFECYCLE_START", "null"));
        assertTrue(handled("LIFECYCLE_PAUSE", "null"));
    }
}
