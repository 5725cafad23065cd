package guru.core.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import guru.core.analytics.data.db.GuruAnalyticsDatabase;
import guru.core.analytics.data.db.model.EventEntity;
import guru.core.analytics.data.model.AnalyticsOptions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuruAnalyticsTest {

    @Test
    public void builtAnalyticsStoresALoggedEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Offline, so the event stays stored and nothing is uploaded.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        GuruAnalytics analytics = new GuruAnalytics.Builder(context).isInitPeriodicWork(false).build();

        analytics.logEvent("level_start", null, null, null,
                Collections.singletonMap("level", 3), new AnalyticsOptions());

        for (int i = 0; i < 100; i++) {
            List<EventEntity> events = Executors.newSingleThreadExecutor().submit(
                    () -> GuruAnalyticsDatabase.Companion.getInstance().eventDao().getAllEvents()).get();
            for (EventEntity event : events) {
                if (event.getEvent().equals("level_start")) {
                    assertTrue(event.getJson(), event.getJson().contains("\"level\":{\"i\":3}"));
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("level_start was not stored");
    }
}
