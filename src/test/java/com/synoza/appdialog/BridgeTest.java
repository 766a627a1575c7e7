/*
 * Robolectric tests that drive the page bridge end to end. Each one sends page messages, lets the
 * app act, then checks the script sent back to the page, the activities started, dialogs, toasts,
 * stored preferences and the requests reaching a local server. setUp starts the app with its web
 * view activity before every test. tap presses a dialog button and idles the main looper, so work
 * posted by the click runs before the next assertion. Tests that need a server or a socket peer
 * start one and close it when done.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.TestHost.lastScript;
import static com.synoza.appdialog.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;

import com.synoza.appdialog.iab.IaBActivity;
import com.synoza.util.Config;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.WebViewJavaScriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private AppdialogApplication app;
    private WebViewActivity activity;
    private File info;

    @Before
    public void setUp() {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        activity = TestHost.startApp();
        // info.xml in the app folder holds the values readServerXMLInfo loads; tests edit it and
        // then re-read it.
        info = new File(app.getOperationFileHelper().getFileFolder(), "info.xml");
    }

    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Without idling, listeners queued on the main looper by the click would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushTokenAndStateGoThroughTheServer() throws Exception {
        // The server answers "N" to getpushstate and "success" to every other action, so any set
        // succeeds.
        try (TestHost server = new TestHost(params -> TestHost.reply(200, "getpushstate".equals(params.get("action")) ? "N" : "success"))) {
            server.serve(app);
            send("{\"command\":\"requestToken\"}");
            TestHost.waitFor(() -> server.requests.size() == 1);
            assertEquals(app.getTokenFCM(), server.requests.get(0).get("token"));
            assertTrue(app.getTokenFCM().startsWith("standin-"));

            send("{\"command\":\"getPushState\",\"callback\":\"push\"}");
            assertEquals("push(JSON.stringify({\"pushState\":\"N\"}))", lastScript());
            // After active() returns 1, the third request (index 2) carries active=Y, so the
            // switch was turned on at the server.
            assertEquals(1, new WebViewJavaScriptInterface(activity, activity.getResources()).active());
            assertEquals("Y", server.requests.get(2).get("active"));
            assertEquals("Push messages are switched on.", ShadowToast.getTextOfLatestToast());

            // offline, the state kept by the last answer
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            // The expected "Y" matches the local flag that setActiveState stored after the
            // server's "success", not the earlier "N".
            send("{\"command\":\"getPushState\",\"callback\":\"push\"}");
            assertEquals("push(JSON.stringify({\"pushState\":\"Y\"}))", lastScript());
        }
        // a server that fails can't say the state
        try (TestHost server = new TestHost(params -> TestHost.reply(500, "N"))) {
            server.serve(app);
            // A connected wifi network is restored so that this call reaches the failing server.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            send("{\"command\":\"getPushState\",\"callback\":\"push\"}");
            // The failed request yields null, which the page receives as a JSON null rather than a
            // string.
            assertEquals("push(JSON.stringify({\"pushState\":null}))", lastScript());
        }
    }

    @Test
    public void socketMessagesOfTheDomainReachThePage() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again so the node
        // script can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process node = new ProcessBuilder("node", "stubs/socket/server.js", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(node.getInputStream()));
            // Blocks until the script prints its first line, so the server is listening before the
            // app connects.
            assertTrue(log.readLine().startsWith("socket server on"));
            // The app reads the socket URL from info.xml, so the file is rewritten and re-read
            // before connecting.
            OperationFileHelper.updateXMLFile(info, "socketserverurl", "http://127.0.0.1:" + port);
            app.readServerXMLInfo();

            send("{\"command\":\"connectWebSocket\",\"params\":{\"domain\":\"news\"}}");
            // Log lines before the join are skipped, and a join for another domain does not end
            // the wait.
            while (!log.readLine().endsWith("joined news")) {
                // connecting
            }
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/send?domain=news").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write("hello".getBytes());
            assertEquals(200, post.getResponseCode());

            // The message posted for the domain news must reach the page as onSocketMessage with
            // the domain and the text.
            TestHost.waitFor(() -> lastScript().contains("onSocketMessage(\"news\", \"hello\")"));
            app.disconnectWebSocket();
            // The server's log must show the send first and then the app's disconnect.
            assertEquals("sent to news: hello", log.readLine());
            assertTrue(log.readLine().startsWith("disconnected"));
        } finally {
            // Kept in finally so the node process is killed even when an assertion fails.
            node.destroy();
        }
    }

    @Test
    public void resetWipesTheAppAndStartsItAnew() throws Exception {
        Files.write(new File(app.getOperationFileHelper().getFileFolder(), "index.html").toPath(), "changed".getBytes());
        Files.write(new File(app.getOperationFileHelper().getSyncFolder(), "s.txt").toPath(), "s".getBytes());
        // One cli_ key and one other key are stored: the reset must drop the first and keep the
        // second.
        Config.getActivityPreferences(app).edit().putString("cli_a", "1").putString("lang", "de").apply();

        send("{\"command\":\"reset\"}");
        // The reset asks first, and the positive button lets it go ahead.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(lastScript().contains("postReset"));
        // Advances main-looper time by 600 ms so that delayed work posted by the reset runs;
        // ResetActivity has then been started and is followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestHost.follow(ResetActivity.class, shadowOf(app).getNextStartedActivity());

        // index.html again holds the bundled content instead of "changed".
        assertTrue(new String(Files.readAllBytes(new File(app.getOperationFileHelper().getFileFolder(), "index.html").toPath())).contains("<h1>Appdialog</h1>"));
        assertEquals(0, app.getOperationFileHelper().getSyncFolder().list().length);
        assertNull(Config.getActivityPreferences(app).getString("cli_a", null));
        // ResetActivity removes only keys starting with "cli_", so lang survives.
        assertEquals("de", Config.getActivityPreferences(app).getString("lang", null));
    }

    @Test
    public void purchaseAnswersUnpaid() throws Exception {
        new WebViewJavaScriptInterface(activity, activity.getResources()).launchPurchase("pro");
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(IaBActivity.class.getName(), purchase.getComponent().getClassName());
        // Following IaBActivity runs its onCreate, which reports the purchase. The payload is
        // JSONObject text quoted once more, hence the doubled escapes.
        TestHost.follow(IaBActivity.class, purchase);

        assertEquals("if (typeof onPurchase === 'function') onPurchase(\"{\\\"sku\\\":\\\"pro\\\",\\\"state\\\":\\\"unpaid\\\"}\");", lastScript());
    }

    @Test
    public void systemPagesAreHandedToTheSystem() throws Exception {
        send("{\"command\":\"showAppSettings\"}");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets the app's own package as a package: URI.
        assertEquals("package:com.synoza.appdialog", settings.getDataString());

        send("{\"command\":\"openVideoMeeting\",\"params\":{\"serverURL\":\"https://meet.example.org\",\"room\":\"team\",\"userName\":\"Ada\",\"startAudioOnly\":true,\"token\":\"t1\"}}");
        // Expected URL: the server, then "/" and the room, the token as the jwt query value, and
        // in the fragment the name quoted and URL-encoded (%22Ada%22) plus the audio-only flag.
        assertEquals("https://meet.example.org/team?jwt=t1#userInfo.displayName=%22Ada%22&config.startAudioOnly=true",
                shadowOf(app).getNextStartedActivity().getDataString());

        send("{\"command\":\"requestReview\"}");
        TestHost.waitFor(() -> true);
        // A review request must not start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageQueriesAnswerTheirCallbacks() throws Exception {
        // uuid is set through updateXMLFile, while user and otpkey are inserted after the closing
        // app tag by plain text replacement; everything is then re-read.
        OperationFileHelper.updateXMLFile(info, "uuid", "u-1");
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath())).replace("</app>", "</app><user>ada</user><otpkey>JBSWY3DPEHPK3PXP</otpkey>").getBytes());
        app.readServerXMLInfo();
        app.setNonces("n1");
        // After the nonce list is set and one nonce is used, the page should get n1 as the last
        // nonce.
        app.useNonce();

        // Each row holds the command, the key of the answer object and the expected value; every
        // answer arrives as cb(JSON.stringify({key:value})).
        String[][] queries = {{"getUuid", "uuid", "u-1"}, {"getUser", "user", "ada"}, {"getAppState", "appState", "fresh"},
                {"getContainerVersion", "containerVersion", "8.7"}, {"isOnline", "isOnline", "Y"}, {"getLastNonce", "lastNonce", "n1"}};
        for (String[] query : queries) {
            send("{\"command\":\"" + query[0] + "\",\"callback\":\"cb\"}");
            assertEquals("cb(JSON.stringify({\"" + query[1] + "\":\"" + query[2] + "\"}))", lastScript());
        }
        send("{\"command\":\"isAppInstalled\",\"params\":{\"packageName\":\"com.synoza.appdialog\"},\"callback\":\"cb\"}");
        assertEquals("cb(JSON.stringify({\"isAppInstalled\":\"Y\"}))", lastScript());
        send("{\"command\":\"getOTP\",\"callback\":\"cb\"}");
        // The regex strips the cb(JSON.stringify(...)) wrapper so that the object inside can be
        // parsed.
        String otp = new JSONObject(lastScript().replaceAll("^cb\\(JSON.stringify\\((.*)\\)\\)$", "$1")).getString("OTP");
        // A time-based code changes with the clock, so it is checked by the authenticator for the
        // same key instead of against a fixed value.
        assertTrue(app.getGoogleAuthenticator().authorize("JBSWY3DPEHPK3PXP", Integer.parseInt(otp)));
    }

    @Test
    public void alertConfirmAndToastAreShown() throws Exception {
        send("{\"command\":\"alert\",\"params\":{\"text\":\"Careful\",\"type\":\"WARN\"}}");
        assertEquals("Warning", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        send("{\"command\":\"confirm\",\"params\":{\"message\":\"Sure?\",\"title\":\"Q\"},\"callback\":\"yes\"}");
        tap(AlertDialog.BUTTON_POSITIVE);
        // The positive button runs the callback only if the page defines it as a function.
        assertEquals("if (typeof yes == 'function') yes();", lastScript());

        send("{\"command\":\"showToast\",\"params\":{\"text\":\"Saved\"}}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesLoadInTheAppLanguageAndTheBackKeyAsksThePage() throws Exception {
        File folder = app.getOperationFileHelper().getFileFolder();
        Files.write(new File(folder, "list.html").toPath(), "l".getBytes());
        Files.write(new File(folder, "list_" + app.getLang() + ".html").toPath(), "l".getBytes());
        send("{\"command\":\"setLang\",\"params\":{\"lang\":\"fr\"}}");
        assertEquals("fr", Config.getActivityPreferences(app).getString("lang", null));
        assertEquals("fr", app.getLang());

        // list_fr.html exists, so loadPage picks the French file and keeps the query ?id=3 after
        // the file URL.
        Files.write(new File(folder, "list_fr.html").toPath(), "l".getBytes());
        send("{\"command\":\"loadPage\",\"params\":{\"url\":\"list.html?id=3\"}}");
        assertEquals("file:///" + new File(folder, "list_fr.html") + "?id=3", GeckoSession.LOADED.get(GeckoSession.LOADED.size() - 1));
        send("{\"command\":\"setCurrentPage\",\"params\":{\"page\":\"list\"}}");
        assertEquals("list", activity.getCurrentPage());

        // The back key is not handled at once: the activity asks the page for its page type
        // through a posted message with the callback gotCurrentPageType.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("gotCurrentPageType", WebExtension.Port.POSTED.get(WebExtension.Port.POSTED.size() - 1).getString("callback"));
        send("{\"callback\":\"gotCurrentPageType\",\"value\":\"detail\"}");
        // For a page type other than index, the answer leads to navigateBack in the page.
        assertTrue(lastScript().contains("navigateBack()"));
        // other keys reach the page's view
        android.view.View page = activity.findViewById(R.id.activity_main);
        page.setFocusable(true);
        page.requestFocus();
        // The listener consumes only A, so dispatchKeyEvent returning true shows that the key
        // reached this view.
        page.setOnKeyListener((view, keyCode, event) -> keyCode == KeyEvent.KEYCODE_A);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // The first index answer only warns by toast; the second one finishes the activity.
        send("{\"callback\":\"gotCurrentPageType\",\"value\":\"index\"}");
        assertEquals("Press back again to close the app", ShadowToast.getTextOfLatestToast());
        send("{\"callback\":\"gotCurrentPageType\",\"value\":\"index\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeWindowEndsTheActivityAndOnloadRunsTheStartScript() throws Exception {
        // The queued init script runs when the page reports onload, which also marks the web view
        // ready.
        activity.appendToScriptAppInit("start();");
        send("{\"command\":\"onload\"}");
        assertEquals("start();", lastScript());
        assertTrue(activity.getIsWebViewReady());
        send("{\"command\":\"closeWindow\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashReportGoesToTheServer() throws Exception {
        try (TestHost server = new TestHost(params -> TestHost.reply(200, "ok"))) {
            server.serve(app);
            send("{\"command\":\"crashlog\",\"params\":{\"type\":\"js\",\"message\":\"boom\"}}");
            TestHost.waitFor(() -> server.requests.size() == 1);
            // The report text is the type, " failure:", a line break and the message.
            assertEquals("js failure:\nboom", server.requests.get(0).get("report"));
        }
    }

    @Test
    public void settingDialogsChangeTheAppIdAndThePushSwitch() throws Exception {
        WebViewJavaScriptInterface bridge = new WebViewJavaScriptInterface(activity, activity.getResources());
        try (TestHost server = new TestHost(params -> TestHost.reply(200, "<response><type>nop</type></response>"))) {
            server.serve(app);
            // config() opens the app id dialog; saving it sends a request for the new app with
            // lsync 0 and closes the dialog.
            bridge.config();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.demo_setting_appid)).setText("other");
            dialog.findViewById(R.id.demosaveButton).performClick();
            TestHost.waitFor(() -> server.requests.size() == 1);
            assertEquals("other", server.requests.get(0).get("app"));
            assertEquals("0", server.requests.get(0).get("lsync"));
            assertFalse(dialog.isShowing());
        }

        bridge.setting();
        Switch push = ShadowDialog.getLatestDialog().findViewById(R.id.gcm_msg_on);
        assertTrue(push.isChecked());
        push.performClick();
        assertEquals("ff", ShadowToast.getTextOfLatestToast());
    }
}
