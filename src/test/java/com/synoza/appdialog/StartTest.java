/*
 * Tests how the app starts and takes its intents: the splash screen leading to WebViewActivity and
 * its start page, deep links and NFC tags through IntentHandler, the bridge's stored values, and
 * reading info.xml. GeckoSession.LOADED collects the URLs the page loads. setUp clears it, so
 * lastLoaded gives the latest load of this test.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.synoza.util.Config;
import com.synoza.util.ServerXMLInfo;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppdialogApplication app;

    @Before
    public void setUp() {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        GeckoSession.LOADED.clear();
    }

    static String lastLoaded() {
        // Throws when nothing has been loaded yet.
        return GeckoSession.LOADED.get(GeckoSession.LOADED.size() - 1);
    }

    @Test
    public void startsFromTheSplashScreenToTheStartPage() {
        Activity activity = TestHost.startApp();

        assertTrue(activity instanceof WebViewActivity);
        File index = new File(app.getOperationFileHelper().getFileFolder(), "index.html");
        assertTrue(index.exists());
        assertEquals("file:///" + index, lastLoaded());
        // The app id comes from the info.xml the app starts with.
        assertEquals("demo", app.getServerXMLInfo().getAppId());
    }

    @Test
    public void deepLinkLandsOnItsPageWithItsValues() throws Exception {
        File folder = app.getOperationFileHelper().getFileFolder();
        Files.write(new File(folder, "news.html").toPath(), "<p>news</p>".getBytes());

        // The path of the deep link picks the page, and each query value is stored in the activity
        // preferences with a "cli_" prefix, so x=1 becomes cli_x = "1".
        TestHost.follow(IntentHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse("morse://morse/news.html?x=1")));

        assertEquals("file:///" + new File(folder, "news.html"), lastLoaded());
        assertEquals("1", Config.getActivityPreferences(app).getString("cli_x", null));
    }

    @Test
    public void nfcTagIdIsStored() {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("morse://morse/"));
        // A mock tag with the two id bytes 0x04 and 0xA1 is stored as "0x04a1", in lowercase hex
        // after a 0x prefix.
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{0x04, (byte) 0xA1}, new int[0], new android.os.Bundle[0], 0L));

        TestHost.follow(IntentHandler.class, intent);

        assertEquals("0x04a1", Config.getActivityPreferences(app).getString("cli_nfc", null));
    }

    @Test
    public void pageMessageReachesTheBridgeAndItsCallbackComesBack() throws Exception {
        TestHost.startApp();
        // Messages go straight into the page's active port, with no looper run between them.
        WebExtension.Port port = WebExtension.Port.active;

        // setValue has no callback and posts nothing, so the three posted scripts below belong to
        // the three calls that name one.
        port.receive(new JSONObject("{\"command\":\"setValue\",\"params\":{\"key\":\"k\",\"value\":\"v\"}}"));
        port.receive(new JSONObject("{\"command\":\"getValue\",\"params\":{\"key\":\"k\"},\"callback\":\"got\"}"));
        port.receive(new JSONObject("{\"command\":\"clearAllValues\",\"callback\":\"cleared\"}"));
        port.receive(new JSONObject("{\"command\":\"getValue\",\"params\":{\"key\":\"k\"},\"callback\":\"got\"}"));

        assertEquals("got(JSON.stringify({\"value\":\"v\"}))", WebExtension.Port.POSTED.get(0).getString("script"));
        assertEquals("cleared()", WebExtension.Port.POSTED.get(1).getString("script"));
        // After clearAllValues a missing key reads as an empty string.
        assertEquals("got(JSON.stringify({\"value\":\"\"}))", WebExtension.Port.POSTED.get(2).getString("script"));
    }

    @Test
    public void infoFileIsRead() throws Exception {
        File folder = app.getOperationFileHelper().getFileFolder();
        // maxuploadsize holds "x", which is not a number, so its long value comes back null.
        Files.write(new File(folder, "info.xml").toPath(), ("<infos><info><app>a1</app><uuid>u1</uuid><date>20260301120000</date>"
                + "<serverprotocol>https</serverprotocol><servername>example.org</servername><serverpath>/s/</serverpath>"
                + "<serverfile>app.php</serverfile><maxuploadsize>x</maxuploadsize></info></infos>").getBytes());

        ServerXMLInfo info = ServerXMLInfo.read(app, folder);

        assertEquals("a1", info.getAppId());
        assertEquals("20260301120000", info.getDate());
        assertEquals(null, info.getMaxUploadSizeAsLong());
        app.readServerXMLInfo();
        assertEquals("https://example.org/s/app.php", app.getServerRequestUrl());
    }
}
