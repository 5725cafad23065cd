package guru.core.analytics;

import static org.junit.Assert.assertNotNull;

import guru.core.analytics.data.db.GuruAnalyticsDatabase;
import guru.core.analytics.data.db.model.EventEntity;
import guru.core.analytics.data.model.AnalyticsOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads what reached the local collect server and the database. */
public final class Uploads {

    private static int markers;

    private Uploads() {
    }

    /** The gunzipped JSON body of an upload; the request keeps its body. */
    public static JSONObject body(RecordedRequest request) throws Exception {
        Buffer body = new Buffer();
        body.writeAll(Okio.source(new GZIPInputStream(request.getBody().clone().inputStream())));
        return new JSONObject(body.readUtf8());
    }

    /** The events of these uploads, each once: an upload may overlap another and repeat events. */
    public static List<JSONObject> events(List<RecordedRequest> requests) throws Exception {
        Map<String, JSONObject> events = new LinkedHashMap<>();
        for (RecordedRequest request : requests) {
            JSONArray array = body(request).getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                events.putIfAbsent(array.getJSONObject(i).getString("eventId"), array.getJSONObject(i));
            }
        }
        return new ArrayList<>(events.values());
    }

    /**
     * Logs a priority-0 marker, which uploads all stored events, and returns the uploads that the
     * server got until it has seen the marker and the expected events.
     */
    public static List<RecordedRequest> upload(MockWebServer server, String... expected) throws Exception {
        String marker = "upload_marker_" + ++markers;
        GuruAnalytics.Companion.getINSTANCE().logEvent(marker, null, null, null, null,
                new AnalyticsOptions(0));
        List<RecordedRequest> requests = new ArrayList<>();
        while (true) {
            RecordedRequest request = server.takeRequest(30, TimeUnit.SECONDS);
            assertNotNull(marker + " was not uploaded", request);
            if (!request.getPath().equals("/event")) {
                continue;
            }
            requests.add(request);
            List<JSONObject> events = events(requests);
            if (!named(events, marker).isEmpty()
                    && Arrays.stream(expected).allMatch(name -> !named(events, name).isEmpty())) {
                return requests;
            }
        }
    }

    /** The marker that the last upload logged. */
    public static String lastMarker() {
        return "upload_marker_" + markers;
    }

    public static List<JSONObject> named(List<JSONObject> events, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (event.optString("event").equals(name)) {
                found.add(event);
            }
        }
        return found;
    }

    /** The stored events (Room refuses the main thread). */
    public static List<EventEntity> stored() throws Exception {
        return Executors.newSingleThreadExecutor().submit(
                () -> GuruAnalyticsDatabase.Companion.getInstance().eventDao().getAllEvents()).get();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
