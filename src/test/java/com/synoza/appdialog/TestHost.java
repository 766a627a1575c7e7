package com.synoza.appdialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.synoza.util.OperationFileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device and the server for the tests: starts activities as the system would, runs the main
 * thread until a condition holds, and answers HTTP requests on this machine, recording them.
 */
class TestHost implements AutoCloseable {
    interface Answer {
        Reply handle(Map<String, String> params) throws IOException;
    }

    // An answer: its status, body and headers; announced, when set, is the length claimed for the body
    static class Reply {
        int status;
        String body;
        String[] headers;
        int announced = -1;
    }

    final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket socket;

    // A plain HTTP server (it keeps the case of header names, as real servers do)
    TestHost(Answer answer) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    Reply reply = answer.handle(read(client.getInputStream()));
                    byte[] body = reply.body.getBytes(StandardCharsets.ISO_8859_1);
                    StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " Status\r\nConnection: close\r\n");
                    for (int i = 0; i < reply.headers.length; i += 2) {
                        head.append(reply.headers[i]).append(": ").append(reply.headers[i + 1]).append("\r\n");
                    }
                    head.append("Content-Length: ").append(reply.announced >= 0 ? reply.announced : body.length).append("\r\n\r\n");
                    OutputStream out = client.getOutputStream();
                    out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                } catch (IOException | RuntimeException e) {
                    // closed, or not a request
                }
            }
        }).start();
    }

    private Map<String, String> read(InputStream in) throws IOException {
        Map<String, String> params = new HashMap<>();
        String[] request = line(in).split(" ");
        int length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String[] target = request[1].split("\\?", 2);
        params.put("_path", target[0]);
        params.put("_body", body);
        for (String query : new String[]{target.length > 1 ? target[1] : "", body.startsWith("--") ? "" : body}) {
            for (String pair : query.isEmpty() ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        requests.add(params);
        return params;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    // Points the installed app's server at this one
    void serve(AppdialogApplication app) {
        File info = new File(app.getOperationFileHelper().getFileFolder(), "info.xml");
        OperationFileHelper.updateXMLFile(info, "servername", url().substring(7));
        app.readServerXMLInfo();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    static Reply reply(int status, String body, String... headers) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body;
        reply.headers = headers;
        return reply;
    }

    // A zip of name, content pairs, as text
    static String zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    // Starts an activity and follows the activities it starts, as the system would
    static Activity follow(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The page sends a message to the app
    static void send(String message) throws Exception {
        WebExtension.Port.active.receive(new JSONObject(message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The script the app posted to the page last
    static String lastScript() {
        List<JSONObject> posted = WebExtension.Port.POSTED;
        return posted.isEmpty() ? "" : posted.get(posted.size() - 1).optString("script");
    }

    static WebViewActivity startApp() {
        // FileProvider keeps the folders of the first test's app: each test's app has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        GeckoSession.LOADED.clear();
        WebExtension.Port.POSTED.clear();
        return (WebViewActivity) follow(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    // Runs the main thread, its clock keeping up with background work, until the condition holds (10 s at most)
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Condition not met in time");
    }
}
