/*
 * Covers the SDK's persisted logs and the ZipUtils.unzip path check. The first test turns on
 * persistable logs and debug mode, uploads one event to a local server, zips the logs, and unzips
 * them until event.dat holds the uploaded event, then checks that main.log holds the daemon start
 * line. The second test builds an archive whose entry points to the parent folder and checks that
 * unzip returns false and writes nothing outside the target folder.
 */
package guru.core.analytics;

import static guru.core.analytics.Uploads.await;
import static guru.core.analytics.Uploads.upload;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import guru.core.analytics.data.model.AnalyticsOptions;
import guru.core.analytics.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void logsPersistToMainLogAndEventDatAndZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // External storage is marked mounted before the SDK is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MockWebServer server = new MockWebServer();
        // Every request gets an empty 200 response, so each upload succeeds.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        GuruAnalytics analytics = new GuruAnalytics.Builder(context)
                .isPersistableLog(true)
                .isInitPeriodicWork(false)
                .setUploadEventBaseUrl(server.url("/").toString())
                .build();
        // Uploaded events are written to event.dat in debug mode.
        analytics.setDebug(true);
        analytics.logEvent("logged_event", null, null, null, null, new AnalyticsOptions());
        // Returns once the server has received logged_event.
        upload(server, "logged_event");

        File out = Files.createTempDirectory("logs").toFile();
        // The file handlers number their rotating files; event.dat gets the event once uploaded.
        File mainLog = new File(out, "logs/main.log.0");
        File eventLog = new File(out, "logs/event.dat.0");
        // The logs may be written after the upload, so the whole zip and unzip is retried until
        // event.dat contains the event.
        await(() -> ZipUtils.INSTANCE.unzip(analytics.zipLogs(context).getPath(), out.getPath())
                && eventLog.exists() && read(eventLog).contains("logged_event"));
        // main.log is only read after the await, once the unzip has succeeded.
        assertTrue(read(mainLog).contains("UploadEventDaemon started"));
        server.shutdown();
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsTarget() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../" takes the entry outside the target folder, into dir.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }

        // unzip returns false for this entry, and the next line checks that no file escaped into
        // dir.
        assertFalse(ZipUtils.INSTANCE.unzip(zip.getPath(), new File(dir, "target").getPath()));
        assertFalse(new File(dir, "escaped.txt").exists());
    }
}
