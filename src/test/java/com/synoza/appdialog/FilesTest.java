/*
 * Robolectric tests for the app's file commands: lazy loading of listed files, fetching and
 * showing images, syncing downloads, the sync-folder and web-app file commands, refusing names
 * that leave their folder, and handing files to other apps through content URIs. setUp starts the
 * app and takes the file folder and sync folder from its OperationFileHelper. Tests that need the
 * network open a local TestHost server in try-with-resources so it is closed afterwards, and they
 * poll with TestHost.waitFor because downloads finish asynchronously.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.TestHost.lastScript;
import static com.synoza.appdialog.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private AppdialogApplication app;
    private File files;
    private File sync;

    @Before
    public void setUp() {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        TestHost.startApp();
        files = app.getOperationFileHelper().getFileFolder();
        sync = app.getOperationFileHelper().getSyncFolder();
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first, so paths such as upload/u.txt can be written into a
        // fresh data folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // A server that hands out the named files, a zip of one file, and 404 for the rest
    private TestHost fileServer() throws Exception {
        TestHost server = new TestHost(params -> {
            // A request with no name parameter counts as an empty name and gets a 200 reply with
            // "content of ".
            String name = params.getOrDefault("name", "");
            if (name.equals("pack.zip")) {
                return TestHost.reply(200, TestHost.zip("img/b.png", "B"), "Content-Disposition", "attachment; filename=pack.zip");
            }
            // Any name beginning with "gone" gets a 404, which stands for a file missing on the
            // server.
            return name.startsWith("gone") ? TestHost.reply(404, "")
                    : TestHost.reply(200, "content of " + name, "Content-Disposition", "attachment; filename=" + name);
        });
        server.serve(app);
        return server;
    }

    @Test
    public void lazyLoadFetchesTheListedFilesPassingOverMissingOnesAndUnpackingZips() throws Exception {
        new File(files, "img").mkdirs();
        // The list holds four names. gone.png returns 404, and pack.zip unpacks to img/b.png, so
        // waiting for b.png waits for the zip to be handled.
        write(new File(files, "filelist.xml"), "<files><file>img/a.png</file><file>gone.png</file><file>pack.zip</file><file>index.html</file></files>");
        try (TestHost server = fileServer()) {
            send("{\"command\":\"resumeLazyLoad\"}");
            TestHost.waitFor(() -> new File(files, "img/b.png").exists());

            assertEquals("content of img/a.png", read(new File(files, "img/a.png")));
            assertEquals("B", read(new File(files, "img/b.png")));
            // The zip is unpacked and is not kept in the file folder.
            assertFalse(new File(files, "pack.zip").exists());
            // The test expects exactly three server requests for the four listed names.
            assertEquals(3, server.requests.size());
        }
    }

    @Test
    public void cancelledLazyLoadStopsAfterTheCurrentFile() throws Exception {
        write(new File(files, "filelist.xml"), "<files><file>a.txt</file><file>b.txt</file></files>");
        try (TestHost server = fileServer()) {
            send("{\"command\":\"resumeLazyLoad\"}");
            // Cancelling right after resuming still lets the file already being fetched, a.txt,
            // complete.
            send("{\"command\":\"cancelLazyLoad\"}");
            TestHost.waitFor(() -> new File(files, "a.txt").exists());
            // The pause and the extra waitFor give the loader time to go on; b.txt must still be
            // missing afterwards.
            Thread.sleep(300);
            TestHost.waitFor(() -> true);
            assertFalse(new File(files, "b.txt").exists());
        }
    }

    @Test
    public void lazyLoadRefusesANameOutsideTheFileFolder() throws Exception {
        // Every reply names its attachment ../evil.txt, so the showImage fetch must be refused and
        // end with the not-found toast.
        try (TestHost server = new TestHost(params -> TestHost.reply(200, "x", "Content-Disposition", "attachment; filename=../evil.txt"))) {
            server.serve(app);
            send("{\"command\":\"showImage\",\"params\":{\"image\":\"evil.png\"}}");
            TestHost.waitFor(() -> "The file could not be found.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        }
        // Nothing may be written next to the file folder.
        assertFalse(new File(files.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void showImageFetchesAMissingImageThenShowsIt() throws Exception {
        try (TestHost server = fileServer()) {
            // photo.png is not present locally, so it is fetched first and then opened in an image
            // viewer.
            send("{\"command\":\"showImage\",\"params\":{\"image\":\"photo.png\"}}");
            TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        }
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The image is offered through the file provider under files/app, not as a file path.
        assertEquals("content://com.synoza.appdialog.fileprovider/files/app/photo.png", view.getData().toString());
    }

    @Test
    public void syncFileDownloadsIntoTheSyncFolderThenCallsBack() throws Exception {
        try (TestHost server = fileServer()) {
            // syncFile and syncFileAuth each save into the sync folder under the given filename.
            // Only the Auth variant sends the app parameter, which is demo here.
            send("{\"command\":\"syncFile\",\"params\":{\"url\":\"" + server.url() + "/doc?name=doc\",\"filename\":\"doc.pdf\"},\"callback\":\"synced\"}");
            TestHost.waitFor(() -> lastScript().equals("synced()"));
            send("{\"command\":\"syncFileAuth\",\"params\":{\"url\":\"" + server.url() + "/doc?name=doc2\",\"filename\":\"doc2.pdf\"},\"callback\":\"synced2\"}");
            TestHost.waitFor(() -> lastScript().equals("synced2()"));

            assertEquals("content of doc", read(new File(sync, "doc.pdf")));
            assertFalse(server.requests.get(0).containsKey("app"));
            assertEquals("demo", server.requests.get(1).get("app"));
        }
    }

    @Test
    public void syncFolderCommandsAnswerTheirCallbacks() throws Exception {
        // The five bytes written here are why the sync folder size reads "5".
        write(new File(sync, "a.txt"), "12345");
        send("{\"command\":\"fileExists\",\"params\":{\"url\":\"a.txt\"},\"callback\":\"cb\"}");
        assertEquals("cb(JSON.stringify({\"fileExists\":\"Y\"}))", lastScript());
        send("{\"command\":\"getSyncFolderSize\",\"callback\":\"cb\"}");
        assertEquals("cb(JSON.stringify({\"syncFolderSize\":\"5\"}))", lastScript());
        send("{\"command\":\"deleteSyncFile\",\"params\":{\"filename\":\"a.txt\"},\"callback\":\"cb\"}");
        assertFalse(new File(sync, "a.txt").exists());

        write(new File(sync, "b.txt"), "1");
        send("{\"command\":\"deleteSyncFolder\",\"callback\":\"done\"}");
        assertEquals("done()", lastScript());
        // deleteSyncFolder empties the folder but keeps it, so list() returns an empty array
        // rather than null.
        assertEquals(0, sync.list().length);
    }

    @Test
    public void webAppFileCommandsAnswerTheirCallbacks() throws Exception {
        write(new File(files, "file_1.txt"), "one");
        send("{\"command\":\"getHTML\",\"params\":{\"page\":\"file_1.txt\"},\"callback\":\"cb\"}");
        assertEquals("cb(JSON.stringify({\"value\":\"one\"}))", lastScript());
        send("{\"command\":\"getFilesList\",\"callback\":\"cb\"}");
        // The filesList value is itself a JSON array encoded as a string, so it appears escaped
        // inside the outer object.
        assertEquals("cb(JSON.stringify({\"filesList\":\"[\\\"file_1.txt\\\"]\"}))", lastScript());

        // The move takes u.txt from the upload folder under the data folder and puts it into the
        // sync folder as m.txt.
        write(new File(app.getOperationFileHelper().getDataFolder(), "upload/u.txt"), "up");
        send("{\"command\":\"moveFile\",\"params\":{\"fromPath\":\"upload\",\"fromFileName\":\"u.txt\",\"toPath\":\"sync\",\"toFileName\":\"m.txt\"},\"callback\":\"moved\"}");
        assertEquals("up", read(new File(sync, "m.txt")));
    }

    @Test
    public void namesLeavingTheirFolderAreRefused() throws Exception {
        // secret.txt sits in the data folder, above the folders the commands work in. Each of the
        // three commands below tries to reach it or write past its folder.
        File outside = new File(app.getOperationFileHelper().getDataFolder(), "secret.txt");
        write(outside, "secret");

        send("{\"command\":\"getHTML\",\"params\":{\"page\":\"../secret.txt\"},\"callback\":\"cb\"}");
        // A page name that leaves the file folder is answered with a null value.
        assertEquals("cb(JSON.stringify({\"value\":null}))", lastScript());
        send("{\"command\":\"deleteSyncFile\",\"params\":{\"filename\":\"../secret.txt\"},\"callback\":\"cb\"}");
        send("{\"command\":\"moveFile\",\"params\":{\"fromPath\":\"\",\"fromFileName\":\"secret.txt\",\"toPath\":\"sync\",\"toFileName\":\"../../x.txt\"},\"callback\":\"cb\"}");
        assertTrue(outside.exists());
    }

    @Test
    public void filesAreHandedToOtherApps() throws Exception {
        write(new File(sync, "r.pdf"), "%PDF");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        // A viewer activity is registered for application/pdf so that the VIEW intent from
        // delegateFile has somewhere to go.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("viewer", "viewer.View"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("viewer", "viewer.View"), filter);

        send("{\"command\":\"delegateFile\",\"params\":{\"url\":\"sync/r.pdf\"}}");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.synoza.appdialog.fileprovider/files/sync/r.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());

        send("{\"command\":\"shareFile\",\"params\":{\"name\":\"n.txt\",\"content\":\"note\",\"type\":\"text/plain\",\"prompt\":\"Share\"}}");
        // shareFile starts a chooser. The wrapped send intent is in EXTRA_INTENT, and the content
        // is first written to n.txt in the cache folder.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.synoza.appdialog.fileprovider/cache/n.txt", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("note", read(new File(app.getCacheDir(), "n.txt")));

        send("{\"command\":\"shareText\",\"params\":{\"text\":\"hi\",\"subject\":\"s\"}}");
        assertEquals("hi", ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Every command above started exactly one activity, so nothing else is left.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
