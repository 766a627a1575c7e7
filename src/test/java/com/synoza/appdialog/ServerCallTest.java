/*
 * Tests the callServer commands against a local TestHost HTTP server that records every request.
 * setUp starts the app, starts the server and points the app's info.xml at it, and tearDown closes
 * it. The app's answers come back as scripts posted on WebExtension.Port.POSTED. scripts(count)
 * waits for them and leaves out the loading indicator.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerCallTest {
    private AppdialogApplication app;
    private TestHost server;

    @Before
    public void setUp() throws Exception {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        TestHost.startApp();
        // A path ending in /fail gets status 500; any other request gets "answer " plus its n
        // value, or its path when n is missing, so n=1 gives "answer 1".
        server = new TestHost(params -> params.get("_path").endsWith("/fail")
                ? TestHost.reply(500, "broken")
                : TestHost.reply(200, "answer " + params.getOrDefault("n", params.get("_path"))));
        server.serve(app);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the listening socket also ends the server's accept loop.
        server.close();
    }

    // The scripts posted to the page, once count have come
    private static List<String> scripts(int count) {
        // Waits up to ten seconds; scripts that contain showLoading are not counted, so only
        // callback scripts reach the count.
        TestHost.waitFor(() -> WebExtension.Port.POSTED.stream().filter(m -> !m.optString("script").contains("showLoading")).count() >= count);
        List<String> scripts = new ArrayList<>();
        for (JSONObject message : WebExtension.Port.POSTED) {
            if (!message.optString("script").contains("showLoading")) scripts.add(message.optString("script"));
        }
        return scripts;
    }

    @Test
    public void callServerHandsTheAnswerToTheCallback() throws Exception {
        // The params string stays URL-encoded; the server decodes q=a%20b to "a b", and the
        // request also carries app=demo.
        send("{\"command\":\"callServer\",\"params\":{\"params\":\"n=1&q=a%20b\"},\"callback\":\"ok\",\"callbackError\":\"err\"}");

        assertEquals("ok(\"answer 1\")", scripts(1).get(0));
        assertEquals("a b", server.requests.get(0).get("q"));
        assertEquals("demo", server.requests.get(0).get("app"));
        // Without silent, the loading indicator is the first thing posted, ahead of the callback.
        assertTrue(WebExtension.Port.POSTED.get(0).getString("script").contains("showLoading()"));
    }

    @Test
    public void callServerQueuedKeepsTheOrder() throws Exception {
        // Five queued calls; the answers must come back in the order they were sent, so script i
        // is ok("answer i").
        for (int i = 1; i <= 5; i++) {
            send("{\"command\":\"callServerQueued\",\"params\":{\"params\":\"n=" + i + "\"},\"callback\":\"ok\",\"silent\":true}");
        }

        List<String> scripts = scripts(5);
        for (int i = 1; i <= 5; i++) {
            assertEquals("ok(\"answer " + i + "\")", scripts.get(i - 1));
        }
    }

    @Test
    public void callServerMultipartSendsTheUploadFiles() throws Exception {
        // The file is written to the upload folder, and the command names it by its file name
        // only.
        Files.write(new File(app.getOperationFileHelper().getUploadFolder(), "photo.jpg").toPath(), "JPEGDATA".getBytes());

        send("{\"command\":\"callServerMultipart\",\"params\":{\"params\":\"n=2\",\"files\":[\"photo.jpg\"]},\"callback\":\"ok\"}");

        scripts(1);
        // _body is the raw request body; the test server does not read a body beginning with "--"
        // as form fields, so the multipart parts are checked as text.
        String body = server.requests.get(0).get("_body");
        assertTrue(body.contains("filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"));
        assertTrue(body.contains("name=\"n\"\r\n\r\n2\r\n"));
    }

    @Test
    public void callServerExternalGoesToTheGivenUrl() throws Exception {
        // The full URL is used as given, so the path is /other and the answer comes from n=3.
        send("{\"command\":\"callServerExternal\",\"params\":{\"url\":\"" + server.url() + "/other\",\"params\":\"n=3\"},\"callback\":\"ok\"}");

        assertEquals("ok(\"answer 3\")", scripts(1).get(0));
        assertEquals("/other", server.requests.get(0).get("_path"));
    }

    @Test
    public void httpErrorReachesTheErrorCallback() throws Exception {
        send("{\"command\":\"callServerExternal\",\"params\":{\"url\":\"" + server.url() + "/fail\",\"params\":\"\"},\"callback\":\"ok\",\"callbackError\":\"err\"}");

        // The error callback gets the status, "HTTP 500", not the body the server sent.
        assertEquals("err(\"HTTP 500\")", scripts(1).get(0));
    }

    @Test
    public void nullCallbacksAreAllowed() throws Exception {
        // The callbacks are given both as JSON null and as the string "null".
        send("{\"command\":\"callServer\",\"params\":{\"params\":\"n=1\"},\"callback\":null,\"callbackError\":\"null\",\"silent\":true}");
        send("{\"command\":\"callServerExternal\",\"params\":{\"url\":\"" + server.url() + "/fail\",\"params\":\"\"},\"callback\":\"null\",\"callbackError\":null,\"silent\":true}");

        TestHost.waitFor(() -> server.requests.size() == 2);
        // After both requests arrive, a short real wait and one more looper run give any late
        // script time to be posted before nothing posted is asserted.
        Thread.sleep(200);
        TestHost.waitFor(() -> true);
        assertEquals(0, WebExtension.Port.POSTED.size());
    }
}
