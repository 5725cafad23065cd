/*
 * Starts a fresh GuruAnalytics over database rows and preferences seeded as an earlier run would
 * leave them, then checks what the start does with them: expiry, status reset, the deletion count,
 * the handler callback and the carried-over foreground time. The second test drives the
 * preferences writer directly. It blocks the writer's executor to show that reads are served
 * before writes commit, and that a value set just after a clear is the one that is finally stored.
 */
package guru.core.analytics;

import static guru.core.analytics.Uploads.await;
import static guru.core.analytics.Uploads.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import guru.core.analytics.data.db.GuruAnalyticsDatabase;
import guru.core.analytics.data.db.model.EventEntity;
import guru.core.analytics.data.local.PreferenceHolder;
import guru.core.analytics.data.local.PreferencesManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a start does with what an earlier run left. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * One day in milliseconds, used to age the seeded events relative to now.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void startDeletesExpiredEventsResetsEarlierSessionsAndSendsTheStoredFgTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Offline, so what the start leaves stays stored.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Taken before seeding so both event ages, 8 and 6 days, are measured from the same
        // instant.
        long now = System.currentTimeMillis();
        // The database must be initialized before getInstance is called on it.
        GuruAnalyticsDatabase.Companion.initialize(context);
        // Run off the calling thread and joined with get(), so both rows exist before the Builder
        // starts.
        Executors.newSingleThreadExecutor().submit(() -> GuruAnalyticsDatabase.Companion.getInstance()
                .eventDao().addEvents(List.of(
                        new EventEntity("expired", "earlier", "{}", "", 10, 0, now - 8 * DAY, "old", 10),
                        new EventEntity("kept", "earlier", "{}", "", 10, 1, now - 6 * DAY, "recent", 10))))
                .get();
        // Foreground time left by the earlier run; the start turns it into an fg event carrying
        // 42000.
        PreferencesManager.Companion.getInstance(context).setTotalDurationFgEvent(42_000L);
        List<String> handled = new CopyOnWriteArrayList<>();
        // Registered before build so that callbacks raised during the start are caught.
        GuruAnalytics.Companion.getINSTANCE().addEventHandler((code, json) -> {
            handled.add(code + " " + json);
            return Unit.INSTANCE;
        });

        GuruAnalytics analytics = new GuruAnalytics.Builder(context)
                .setEventExpiredInDays(3)
                .isCallbackEventHandler(true)
                .isInitPeriodicWork(false)
                .build();

        // 3 days count as the least, 7: the 8-day-old event goes, the 6-day-old one is pending again.
        await(() -> stored().stream().noneMatch(e -> e.getId().equals("expired")));
        // A status of 0 shows that the start set the surviving row back to pending.
        EventEntity kept = stored().stream().filter(e -> e.getId().equals("kept")).findFirst().get();
        assertEquals(0, kept.getStatus());
        // Exactly one row was removed, the 8-day-old one.
        assertEquals(1, analytics.getEventsStatics().getEventCountDeleted());
        // Both counts are 1 because only the single expired row was deleted.
        assertTrue(handled.contains("DELETE_EXPIRED {\"expiredCount\":1,\"allDeleteCount\":1}"));
        // The fg event stays stored rather than uploaded, since the device is offline.
        await(() -> stored().stream().anyMatch(e -> e.getEvent().equals("fg")
                && e.getJson().contains("\"duration\":{\"i\":42000}")));
    }

    @Test
    public void aClearedValueReadsAsTheDefaultAndAValueSetJustAfterAClearIsStored() throws Exception {
        PreferencesManager preferences =
                PreferencesManager.Companion.getInstance(RuntimeEnvironment.getApplication());
        preferences.setUploadEventBaseUrl("http://first.invalid/");
        // An empty task queued and joined drains every earlier write, so the first URL is
        // committed.
        PreferenceHolder.getEXECUTOR().submit(() -> null).get();
        CountDownLatch writing = new CountDownLatch(1);
        // Holds the preferences' writer, so the clear below is not yet committed when it is read.
        PreferenceHolder.getEXECUTOR().submit(() -> {
            writing.await();
            return null;
        });
        // The clear is queued behind the blocked task and is not yet written.
        preferences.setUploadEventBaseUrl(null);
        // The empty default is returned at once, so reads do not wait for the queued write.
        assertEquals("", preferences.getUploadEventBaseUrl());
        // Queued after the clear, so it must win once both are written.
        preferences.setUploadEventBaseUrl("http://second.invalid/");
        writing.countDown();
        // Twice, so that a write queued from within a queued write is done as well.
        for (int i = 0; i < 2; i++) {
            PreferenceHolder.getEXECUTOR().submit(() -> null).get();
        }

        // What a later start reads.
        PreferenceHolder.getCACHE().evictAll();
        // With the cache emptied, the value comes from storage, so the later set was not undone by
        // the clear committed before it.
        assertEquals("http://second.invalid/", preferences.getUploadEventBaseUrl());
    }
}
