/*
 * Checks that the periodic WorkManager job deletes expired events and uploads stored ones. The SDK
 * is built with periodic work on and its own uploads delayed by an hour, so any request the server
 * gets comes from the worker. The test waits for the SDK's startup validation log, writes one
 * eight-day-old event and one current event straight into the database, backdates the work's last
 * enqueue time by six hours so its period is due, and starts the work by hand. It then checks the
 * upload, that exactly one PersistentTree is planted, and that the expired row is gone.
 */
package guru.core.analytics;

import static guru.core.analytics.Uploads.await;
import static guru.core.analytics.Uploads.events;
import static guru.core.analytics.Uploads.named;
import static guru.core.analytics.Uploads.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import guru.core.analytics.data.db.GuruAnalyticsDatabase;
import guru.core.analytics.data.db.model.EventEntity;
import guru.core.analytics.log.PersistentTree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWorkerTest {

    @Test
    public void periodicWorkerDeletesExpiredAndUploadsStoredEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> logs = new CopyOnWriteArrayList<>();
        // Collects every log message, so the test can wait for a specific line from the SDK.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        });
        // What an app's manifest starts.
        new WorkManagerInitializer().create(context);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        server.start();
        // The SDK itself starts uploading only after an hour, so uploads here are the worker's.
        new GuruAnalytics.Builder(context)
                .setStartUploadDelayInSecond(3600L)
                .isPersistableLog(true)
                .isInitPeriodicWork(true)
                .setUploadEventBaseUrl(server.url("/").toString())
                .build();

        // The work is registered under the unique name GuruAnalytics; get(0) takes the single
        // entry.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("GuruAnalytics").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(work.getTags().contains("Analytics"));
        // The SDK's own check at start is over before these are stored.
        await(() -> logs.stream().anyMatch(l -> l.startsWith("validateEvents deleted:")));
        long now = System.currentTimeMillis();
        // Room refuses queries on the main thread by default, so the inserts run on another thread
        // and get() waits for them to finish.
        Executors.newSingleThreadExecutor().submit(() -> GuruAnalyticsDatabase.Companion.getInstance()
                .eventDao().addEvents(List.of(
                        new EventEntity("expired", "earlier", "{}", "", 10, 0, now - 8 * 86_400_000L, "old", 10),
                        new EventEntity("stored", "earlier", "{\"event\":\"stored_event\",\"eventId\":\"stored\"}",
                                "", 10, 0, now, "stored_event", 10))))
                .get();

        // Six hours pass, so the period is due, and the job scheduler starts the work.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        String id = work.getId().toString();
        // Moving the last enqueue time back six hours (6 × 3,600,000 ms) makes the period due when
        // the work is started.
        Executors.newSingleThreadExecutor().submit(() -> workManager.getWorkDatabase().workSpecDao()
                .setLastEnqueuedTime(id, System.currentTimeMillis() - 6 * 3_600_000L)).get();
        workManager.startWork(new StartStopToken(new WorkGenerationalId(id, 0)));
        RecordedRequest request = null;
        // Up to 300 polls of 100 ms, about 30 seconds in all; each poll first runs pending
        // main-thread tasks, since the worker is started there.
        for (int i = 0; i < 300 && request == null; i++) {
            // WorkManager starts its workers on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            request = server.takeRequest(100, TimeUnit.MILLISECONDS);
        }

        // The uploaded batch must contain the event that was stored directly in the database.
        assertFalse(named(events(List.of(request)), "stored_event").isEmpty());
        // The worker writes its logs through the log files the SDK opened, once.
        assertEquals(1, Timber.forest().stream().filter(t -> t instanceof PersistentTree).count());
        // Deletion can finish after the upload, so the test polls until the expired row is gone.
        await(() -> stored().stream().noneMatch(e -> e.getId().equals("expired")));
        server.shutdown();
    }
}
