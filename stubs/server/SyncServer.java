// Stand-in for the app's sync server, which can't be had here. It serves a folder of web apps, one sub
// folder per app id, and answers from that folder and the request: the sync check, the update zip, lazy
// files, nonces, push state, crash reports, and the page's own calls (echoed back as JSON).
// Start: java stubs/server/SyncServer.java FOLDER [PORT]   (port 8080 unless given; loopback only)
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SyncServer {
    private final File root;
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, String> pushStates = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    SyncServer(File root) {
        this.root = root;
    }

    // One request: its target and what it carries
    static class Request {
        String method, path, query, host, type;
        byte[] body;
        final List<String> headers = new ArrayList<>();
        OutputStream out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java SyncServer.java FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        SyncServer server = new SyncServer(new File(args[0]));
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("sync server on http://127.0.0.1:" + port + "/ serving " + args[0]);
        while (true) {
            Socket client = socket.accept();
            new Thread(() -> {
                try (Socket connection = client) {
                    Request request = read(connection.getInputStream());
                    request.out = connection.getOutputStream();
                    try {
                        server.handle(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        server.send(request, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    System.out.println("connection failed: " + e);
                }
            }).start();
        }
    }

    // A plain HTTP/1.1 request; the answer closes the connection
    static Request read(InputStream stream) throws IOException {
        InputStream in = new BufferedInputStream(stream);
        Request request = new Request();
        String[] line = line(in).split(" ");
        request.method = line[0];
        String[] target = line[1].split("\\?", 2);
        request.path = target[0];
        request.query = target.length > 1 ? target[1] : null;
        int length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
            String value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equals("content-length")) length = Integer.parseInt(value);
            if (name.equals("host")) request.host = value;
            if (name.equals("content-type")) request.type = value;
        }
        request.body = in.readNBytes(length);
        return request;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    void handle(Request exchange) throws IOException {
        String path = exchange.path;
        if (path.contains("/download/")) {
            // /download/APP/DATE.zip: the update zip of the app as it is now
            String[] parts = path.substring(path.indexOf("/download/") + 10).split("/");
            File folder = appFolder(parts[0]);
            if (folder == null || parts.length < 2) {
                send(exchange, 404, "text/plain", "no such app".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String date = parts[1].replace(".zip", "");
            send(exchange, 200, "application/zip", zip(folder, date, exchange));
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        List<String> files = new ArrayList<>();
        readParams(exchange, params, files);
        // Only the app's request file answers sync checks; other addresses echo what they receive
        String action = params.getOrDefault("action", path.endsWith(".php") ? "" : "echo");
        System.out.println(exchange.method + " " + path + " " + params.keySet() + (files.isEmpty() ? "" : " files " + files));

        String nonce = params.get("nonce");
        if (nonce != null && !nonce.isEmpty() && !useNonce(nonce)) {
            xml(exchange, "<error>invalid nonce</error>");
            return;
        }
        File folder = appFolder(params.get("app"));
        switch (action) {
            case "": {
                if (folder == null) {
                    xml(exchange, "<error>unknown app " + escape(params.get("app")) + "</error>");
                    return;
                }
                String newest = newestDate(folder);
                String lsync = params.getOrDefault("lsync", "");
                if (!lsync.isEmpty() && lsync.compareTo(newest) >= 0) {
                    xml(exchange, "<type>nop</type><date>" + lsync + "</date>");
                    return;
                }
                String uuid = params.get("uuid");
                if (uuid == null || uuid.isEmpty()) {
                    uuid = UUID.randomUUID().toString();
                }
                String lazy = params.get("lazy_load");
                int size = zip(folder, newest, exchange, uuid, lazy).length;
                xml(exchange, "<type>full</type><size>" + size + "</size><path>" + basePath(path) + "download/"
                        + folder.getName() + "/" + newest + ".zip?uuid=" + uuid + (lazy != null ? "&amp;lazy=" + lazy : "") + "</path><date>" + newest + "</date><full>"
                        + newest + "</full><uuid>" + uuid + "</uuid>");
                return;
            }
            case "file": {
                File file = folder == null ? null : new File(folder, params.getOrDefault("name", ""));
                if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                exchange.headers.add("Content-Disposition: attachment; filename=" + params.get("name"));
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
            case "crashlog":
                System.out.println("crash report from " + params.get("uuid") + ":\n" + params.get("report"));
                text(exchange, "ok");
                return;
            case "token":
                System.out.println("push token of " + params.get("uuid") + ": " + params.get("token"));
                text(exchange, "ok");
                return;
            case "getpushstate":
                text(exchange, pushStates.getOrDefault(params.get("token"), "Y"));
                return;
            case "setpushstate":
                pushStates.put(params.get("token"), "N".equals(params.get("active")) ? "N" : "Y");
                text(exchange, "success");
                return;
            default: {
                // The page's own call: answered with what was received
                StringBuilder json = new StringBuilder("{");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    json.append(json.length() > 1 ? "," : "").append(quote(entry.getKey())).append(":").append(quote(entry.getValue()));
                }
                json.append(json.length() > 1 ? "," : "").append("\"files\":[");
                for (int i = 0; i < files.size(); i++) {
                    json.append(i > 0 ? "," : "").append(quote(files.get(i)));
                }
                send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private File appFolder(String app) {
        if (app == null || app.isEmpty() || app.contains("/") || app.contains("..")) {
            return null;
        }
        File folder = new File(root, app);
        return folder.isDirectory() ? folder : null;
    }

    private static String basePath(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    // The date of the app's newest file, as the app writes its dates (UTC, yyyyMMddHHmmss)
    private static String newestDate(File folder) {
        long newest = 0;
        for (File file : list(folder)) {
            newest = Math.max(newest, file.lastModified());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(newest));
    }

    private static List<File> list(File folder) {
        List<File> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(list(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    private byte[] zip(File folder, String date, Request exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        parseQuery(exchange.query, query);
        return zip(folder, date, exchange, query.getOrDefault("uuid", ""), query.get("lazy"));
    }

    /**
     * The app's files with an info.xml for this date, this device and this server. With lazy load "all"
     * (or "nonhtml": all but the html files) those files are left out and listed in filelist.xml.
     */
    private byte[] zip(File folder, String date, Request exchange, String uuid, String lazy) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String folderPath = folder.getCanonicalPath() + File.separator;
        StringBuilder fileList = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files>\n");
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> dirs = new HashSet<>();
            for (File file : list(folder)) {
                String name = file.getCanonicalPath().substring(folderPath.length()).replace(File.separatorChar, '/');
                if (name.equals("info.xml") || name.equals("filelist.xml")) {
                    continue;
                }
                for (int i = name.indexOf('/'); i >= 0; i = name.indexOf('/', i + 1)) {
                    if (dirs.add(name.substring(0, i + 1))) {
                        zip.putNextEntry(new ZipEntry(name.substring(0, i + 1)));
                        zip.closeEntry();
                    }
                }
                if ("all".equals(lazy) || ("nonhtml".equals(lazy) && !name.endsWith(".html"))) {
                    fileList.append("<file>").append(escape(name)).append("</file>\n");
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            if (lazy != null) {
                zip.putNextEntry(new ZipEntry("filelist.xml"));
                zip.write(fileList.append("</files>\n").toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            String path = exchange.path;
            String base = path.contains("/download/") ? path.substring(0, path.indexOf("/download/") + 1) : basePath(path);
            String info = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<infos><info><app>" + escape(folder.getName()) + "</app><uuid>"
                    + escape(uuid) + "</uuid><date>" + date + "</date><full>" + date + "</full><serverprotocol>http</serverprotocol><servername>"
                    + escape(exchange.host) + "</servername><serverpath>" + escape(base)
                    + "</serverpath><serverfile>app.php</serverfile>" + extraInfo(folder) + "</info></infos>\n";
            zip.putNextEntry(new ZipEntry("info.xml"));
            zip.write(info.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // Further settings of the app: the lines of its info.xml that the server does not set itself
    private static String extraInfo(File folder) throws IOException {
        File info = new File(folder, "info.xml");
        if (!info.isFile()) {
            return "";
        }
        StringBuilder extra = new StringBuilder();
        for (String line : Files.readAllLines(info.toPath())) {
            String tag = line.trim().replaceAll("^<([a-zA-Z]+)>.*</\\1>$", "$1");
            if (!tag.equals(line.trim()) && !tag.matches("app|uuid|date|full|serverprotocol|servername|serverpath|serverfile")) {
                extra.append(line.trim());
            }
        }
        return extra.toString();
    }

    private synchronized boolean useNonce(String nonce) {
        return nonces.remove(nonce);
    }

    // Every answer hands out new nonces, each good for one request
    private synchronized String newNonces() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String nonce = Long.toHexString(random.nextLong());
            nonces.add(nonce);
            list.append(i > 0 ? "," : "").append(nonce);
        }
        return list.toString();
    }

    private void readParams(Request exchange, Map<String, String> params, List<String> files) throws IOException {
        parseQuery(exchange.query, params);
        byte[] body = exchange.body;
        String type = exchange.type;
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    files.add(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") + " (" + content.length() + " bytes)");
                } else {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
    }

    private void xml(Request exchange, String content) throws IOException {
        send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + content + "</response>\n").getBytes(StandardCharsets.UTF_8));
    }

    private void text(Request exchange, String content) throws IOException {
        send(exchange, 200, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    void send(Request exchange, int status, String type, byte[] content) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        exchange.headers.add("Content-Type: " + type);
        exchange.headers.add("Content-Length: " + content.length);
        exchange.headers.add("Set-Cookie: nonces=" + URLEncoder.encode(newNonces(), "UTF-8") + "; Path=/");
        exchange.headers.add("Connection: close");
        for (String header : exchange.headers) {
            head.append(header).append("\r\n");
        }
        exchange.out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        exchange.out.write(content);
        exchange.out.flush();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
