/*
 * Tests updating the app: the app asks the server for updates, and the server answers with an XML
 * response of type nop or full (with size, path and date) or with an error. A full update
 * downloads a zip, unpacks it into the file folder and restarts through RestartWebViewActivity.
 * The tests also cover the unzip rules, a nonce taken from a cookie, and a check put off while the
 * app is paused. Each test server sits in try-with-resources, so it is closed before the final
 * toast asserts.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Replaces the installed info.xml; its date, 20270101000000, shows the new version was taken
     * in.
     */
    private static final String NEW_INFO = "<infos><info><app>demo</app><uuid>u1</uuid><date>20270101000000</date>"
            + "<serverprotocol>http</serverprotocol><servername>x</servername><serverpath>/app/</serverpath><serverfile>app.php</serverfile></info></infos>";
    private AppdialogApplication app;
    private File folder;

    @Before
    public void setUp() {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        TestHost.startApp();
        folder = app.getOperationFileHelper().getFileFolder();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void newVersionIsDownloadedInstalledAndLoaded() throws Exception {
        // The zip is carried as ISO-8859-1 text, one char per byte, so zip.length() is its byte
        // size, which the check answer gives as size.
        String zip = TestHost.zip("index.html", "v2", "info.xml", NEW_INFO);
        // Requests for a .zip path get the archive; any other request gets the check answer
        // pointing at /u/new.zip.
        try (TestHost server = new TestHost(params -> params.get("_path").endsWith(".zip") ? TestHost.reply(200, zip)
                : TestHost.reply(200, "<response><type>full</type><size>" + zip.length() + "</size><path>/u/new.zip</path><date>20270101000000</date></response>"))) {
            server.serve(app);
            WebExtension.Port.active.receive(new JSONObject("{\"command\":\"update\",\"params\":{\"value\":\"silent\"}}"));

            // The update ends by starting an activity, so the test waits for that.
            TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(RestartWebViewActivity.class.getName(), restart.getComponent().getClassName());
            // Cleared so the first entry is the page loaded after the restart.
            GeckoSession.LOADED.clear();
            TestHost.follow(RestartWebViewActivity.class, restart);

            assertEquals("v2", read(new File(folder, "index.html")));
            assertEquals("20270101000000", app.getServerXMLInfo().getDate());
            assertEquals("file:///" + new File(folder, "index.html"), GeckoSession.LOADED.get(0));
            // The first request, the check, carries lsync with the date of the info.xml installed
            // before the update.
            assertEquals("20260101000000", server.requests.get(0).get("lsync"));
        }
    }

    /**
     * Serves one fixed answer to every request, starts a check with silent mode 0, and waits until
     * the application state is back to 0 and a toast has been shown.
     */
    private void check(String answer) throws Exception {
        try (TestHost server = new TestHost(params -> TestHost.reply(200, answer))) {
            server.serve(app);
            app.setUpdateSilentMode(0);
            app.readSyncState();
            TestHost.waitFor(() -> app.getApplicationState() == 0 && ShadowToast.shownToastCount() > 0);
        }
    }

    @Test
    public void nothingNewIsSaid() throws Exception {
        check("<response><type>nop</type></response>");
        assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorIsSaidAndReported() throws Exception {
        try (TestHost server = new TestHost(params -> TestHost.reply(200, "<response><error>unknown app</error></response>"))) {
            server.serve(app);
            app.readSyncState();
            // The error answer is followed by a second request reporting it, so both are awaited.
            TestHost.waitFor(() -> server.requests.size() == 2);
            // the check is a GET: its values go in the query, not in a body
            assertEquals("demo", server.requests.get(0).get("app"));
            assertEquals("", server.requests.get(0).get("_body"));
            assertEquals("crashlog", server.requests.get(1).get("action"));
            assertTrue(server.requests.get(1).get("report").contains("unknown app"));
        }
        assertEquals("The update could not be checked. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incompleteDownloadIsDropped() throws Exception {
        // The check promises 1000 bytes; the zip reply sends 10 bytes but announces 1000 in
        // Content-Length and then closes, so the download ends short.
        try (TestHost server = new TestHost(params -> {
            if (!params.get("_path").endsWith(".zip")) {
                return TestHost.reply(200, "<response><type>full</type><size>1000</size><path>/u/new.zip</path></response>");
            }
            TestHost.Reply part = TestHost.reply(200, "0123456789");
            part.announced = 1000;
            return part;
        })) {
            server.serve(app);
            app.setUpdateSilentMode(2);
            app.readSyncState();
            TestHost.waitFor(() -> "The download was not complete. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The partial download is not left in the cache folder.
        assertEquals(0, app.getOperationFileHelper().getCacheFolder().list().length);
    }

    @Test
    public void zipEntryOutsideTheFolderIsRefused() throws Exception {
        File zip = new File(app.getCacheDir(), "evil.zip");
        // An entry named ../evil.txt would land beside the folder; doUnzip answers 2 and writes
        // nothing there.
        Files.write(zip.toPath(), TestHost.zip("../evil.txt", "x").getBytes(StandardCharsets.ISO_8859_1));

        assertEquals(2, new DownloadManagerTask().doUnzip(zip, folder));
        assertFalse(new File(folder.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void fullUpdateReplacesTheFilesAndIncrementalKeepsThem() throws Exception {
        File zip = new File(app.getCacheDir(), "update.zip");
        Files.write(zip.toPath(), TestHost.zip("new.html", "n", "img/new.png", "p").getBytes(StandardCharsets.ISO_8859_1));

        // doUnzip answers 1 and leaves the existing index.html; FullUnZip answers 1 and removes
        // files the zip does not hold, creating the img subfolder as needed.
        assertEquals(1, new DownloadManagerTask().doUnzip(zip, folder));
        assertTrue(new File(folder, "index.html").exists());
        assertEquals(1, new DownloadManagerTask().FullUnZip(zip, folder));
        assertFalse(new File(folder, "index.html").exists());
        assertEquals("n", read(new File(folder, "new.html")));
        assertEquals("p", read(new File(folder, "img/new.png")));
    }

    @Test
    public void nonceFromTheCookieIsUsedOnce() throws Exception {
        // A request without a nonce gets the cookie nonces=a%2Cb; one with a nonce gets an
        // unrelated cookie. So check 1 sends no nonce, check 2 sends a and check 3 sends b.
        try (TestHost server = new TestHost(params -> TestHost.reply(200,
                "<response><type>nop</type></response>", "Set-Cookie", params.containsKey("nonce") ? "other=1" : "nonces=a%2Cb; Path=/"))) {
            server.serve(app);
            for (int i = 1; i <= 3; i++) {
                app.readSyncState();
                final int count = i;
                // Each check must finish before the next starts, so the requests arrive in order;
                // i is copied to count for the lambda.
                TestHost.waitFor(() -> server.requests.size() == count && app.getApplicationState() == 0);
            }
            assertFalse(server.requests.get(0).containsKey("nonce"));
            assertEquals("a", server.requests.get(1).get("nonce"));
            assertEquals("b", server.requests.get(2).get("nonce"));
            assertEquals("b", app.getCurrentNonce());
        }
    }

    @Test
    public void checkPutOffWhileBusyRunsWhenTheAppComesBack() throws Exception {
        WebViewActivity activity = app.getWebViewActivity();
        try (TestHost server = new TestHost(params -> TestHost.reply(200, "<response><type>nop</type></response>"))) {
            server.serve(app);
            // The check is only flagged here; pausing and resuming the activity is what runs it,
            // and the flag is cleared afterwards.
            app.setNeedsSync(true);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

            TestHost.waitFor(() -> server.requests.size() == 1 && app.getApplicationState() == 0);
            assertFalse(app.needsWakeUpSync());
        }
        assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
    }
}
