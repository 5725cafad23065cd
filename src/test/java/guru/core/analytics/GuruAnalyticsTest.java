/*
 * Builds GuruAnalytics while offline and without periodic work, logs one event with an integer
 * parameter, and waits until the stored row holds it. Being offline keeps the row in the database,
 * so the test can read it back through Uploads.stored.
 */
package guru.core.analytics;

import static guru.core.analytics.Uploads.await;
import static guru.core.analytics.Uploads.stored;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import guru.core.analytics.data.model.AnalyticsOptions;

import java.util.Collections;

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

        // The map value 3 is stored in the event JSON as {"i":3}.
        analytics.logEvent("level_start", null, null, null,
                Collections.singletonMap("level", 3), new AnalyticsOptions());

        // The event is stored in the background, so the test polls until a row has both the name
        // and the encoded parameter.
        await(() -> stored().stream().anyMatch(event -> event.getEvent().equals("level_start")
                && event.getJson().contains("\"level\":{\"i\":3}")));
    }
}
