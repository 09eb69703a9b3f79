// Stand-in for an AEM (CQ) author server with or without the FrameMaker/Guides package, which can't be had
// here (see README.md). It keeps nodes, properties, file content, locks, versions, reviews and users in
// memory and answers the requests that MyHttpClient, CQNode, CQCustomConnectServiceImpl and the upload
// client stand-in send, from what it was sent before.
// Start: java AemServerStandIn [--port N] [--user name:password]... [--sso-token token:user]... [--plain]
//        [--cloud] [--uuid] [--consent] [--consent-redirect] [--consent-autoclick] [--https]
//        [--guides-version V] [--page-size N]
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class AemServerStandIn {

    static class Version {
        String name;
        String id = UUID.randomUUID().toString();
        String comment;
        List<String> labels = new ArrayList<>();
        long created = System.currentTimeMillis();
        byte[] data;
    }

    static class Node {
        final Map<String, Object> props = new LinkedHashMap<>();
        final String uuid = UUID.randomUUID().toString();
        byte[] data;
        String lockOwner;
        final List<Version> versions = new ArrayList<>();
    }

    static class Comment {
        String id;
        String user;
        String text;
        String status = "open";
        List<Map<String, String>> replies = new ArrayList<>();
    }

    private static final Pattern JSON_SELECTOR = Pattern.compile("^(.*?)(?:\\.(\\d+|infinity))?\\.json$");
    private static final String VERSION_STORAGE = "/jcr:system/jcr:versionStorage/";

    private final TreeMap<String, Node> nodes = new TreeMap<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> consents = new TreeSet<>();
    private final Map<String, List<Comment>> reviews = new HashMap<>();
    private final Map<String, Version> versionsByPath = new HashMap<>();
    private int commentCount;

    private boolean guides = true;
    private boolean cloud;
    private boolean uuidMode;
    private boolean consent;
    private boolean consentRedirect;
    private boolean consentAutoclick;
    private boolean https;
    private String guidesVersion = "4.2.1";
    private int pageSize = 50;

    /** Each request as "METHOD path-and-query auth", auth being user:NAME, token:NAME, sso:TOKEN or none. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Subject of the last client certificate presented over HTTPS. */
    public volatile String lastClientCertificate;
    /** The server's own key store (PKCS12, password "changeit") when started with --https. */
    public File serverKeyStore;

    private HttpServer server;

    public static void main(String[] args) throws Exception {
        AemServerStandIn standIn = start(args);
        System.out.println("AEM stand-in listening on " + standIn.url());
        if (standIn.serverKeyStore != null) {
            System.out.println("server certificate key store (trust it as windows.root.keystore, password changeit): "
                    + standIn.serverKeyStore);
        }
    }

    public static AemServerStandIn start(String... args) throws Exception {
        AemServerStandIn s = new AemServerStandIn();
        int port = 4502;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--user": {
                    String[] up = args[++i].split(":", 2);
                    s.users.put(up[0], up[1]);
                    break;
                }
                case "--sso-token": {
                    String[] tu = args[++i].split(":", 2);
                    s.tokens.put(tu[0], tu[1]);
                    break;
                }
                case "--plain": s.guides = false; break;
                case "--cloud": s.cloud = true; break;
                case "--uuid": s.uuidMode = true; break;
                case "--consent": s.consent = true; break;
                case "--consent-redirect": s.consent = true; s.consentRedirect = true; break;
                case "--consent-autoclick": s.consent = true; s.consentAutoclick = true; break;
                case "--https": s.https = true; break;
                case "--guides-version": s.guidesVersion = args[++i]; break;
                case "--page-size": s.pageSize = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (s.users.isEmpty()) {
            s.users.put("admin", "admin");
        }
        for (String folder : new String[] {"/", "/content", "/content/dam"}) {
            s.node(folder, folder.equals("/content/dam") ? "sling:OrderedFolder" : "nt:folder");
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (s.https) {
            HttpsServer httpsServer = HttpsServer.create(address, 50);
            httpsServer.setHttpsConfigurator(s.tlsAskingForClientCertificate());
            s.server = httpsServer;
        } else {
            s.server = HttpServer.create(address, 50);
        }
        s.server.createContext("/", s::handle);
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return (https ? "https" : "http") + "://127.0.0.1:" + port() + "/";
    }

    // A certificate made by keytool for 127.0.0.1; any client certificate is taken and its subject recorded.
    private HttpsConfigurator tlsAskingForClientCertificate() throws Exception {
        File dir = Files.createTempDirectory("aem-standin").toFile();
        serverKeyStore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "aem-standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", serverKeyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(serverKeyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
        return new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ctx.getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        };
    }

    // ---------------------------------------------------------------- request handling

    static class Request {
        String method;
        String path;
        String rawQuery;
        Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body;
        String contentType = "";
        String user;

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = read(ex);
            if (ex instanceof HttpsExchange) {
                Certificate[] peer = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
                String subject = ((X509Certificate) peer[0]).getSubjectX500Principal().getName();
                if (!subject.equals(lastClientCertificate)) {
                    System.out.println("AEM stand-in: client certificate " + subject);
                }
                lastClientCertificate = subject;
            }
            if (https) {
                // one TLS connection a request, so that each request shows the client certificate it chose
                ex.getResponseHeaders().set("Connection", "close");
            }
            String auth = authenticate(ex, r);
            requests.add(r.method + " " + ex.getRequestURI() + " " + auth);
            synchronized (this) {
                route(ex, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.rawQuery = ex.getRequestURI().getRawQuery();
        parseForm(r.rawQuery, r.params);
        r.body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = type == null ? "" : type;
        if (r.contentType.startsWith("multipart/form-data")) {
            parseMultipart(r);
        } else if (!r.contentType.startsWith("application/json") && !r.contentType.startsWith("application/octet-stream")
                && r.body.length > 0 && !r.method.equals("PUT")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    // name=value pairs; a name without '=' stands for a null value (a property to remove)
    private static void parseForm(String form, Map<String, List<String>> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static void parseMultipart(Request r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < r.body.length && r.body[start] == '-' && r.body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(r.body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(r.body, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    r.files.put(name.group(1), value);
                    r.fileNames.put(name.group(1), fileName.group(1));
                } else {
                    r.params.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                            .add(new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // login-token cookie (from a login or a single-sign-on token), else basic authentication
    private synchronized String authenticate(HttpExchange ex, Request r) {
        for (String cookieHeader : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookieHeader.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("login-token=")) {
                    String token = c.substring("login-token=".length());
                    if (tokens.containsKey(token)) {
                        r.user = tokens.get(token);
                        return (token.startsWith("session-") ? "token:" : "sso:") + token;
                    }
                }
            }
        }
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (up.length == 2 && up[1].equals(users.get(up[0]))) {
                r.user = up[0];
                return "user:" + up[0];
            }
        }
        return "none";
    }

    private void route(HttpExchange ex, Request r) throws Exception {
        String p = r.path;
        if (consent && p.equals("/")) {
            consentPage(ex, r);
            return;
        }
        if (consent && p.startsWith("/consent/step")) {
            consentStep(ex, r);
            return;
        }
        if (p.equals("/libs/granite/core/content/login.html/j_security_check")) {
            login(ex, r);
            return;
        }
        // This is the only access check. Any user known here may then read and change every node,
        // where AEM would also apply each node's access control.
        if (r.user == null) {
            send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (p.equals("/bin/security/authorizables.json")) {
            authorizables(ex, r);
        } else if (p.equals("/crx/packmgr/service.jsp")) {
            packages(ex, r);
        } else if (p.startsWith("/bin/")) {
            if (!guides) {
                send(ex, 404, "text/plain", "no such servlet".getBytes(StandardCharsets.UTF_8));
            } else {
                guidesServlet(ex, r);
            }
        } else if (p.equals("/content/dam.version.html") && r.method.equals("POST")) {
            Node n = nodes.get(r.param("path"));
            if (n == null || !"createVersion".equals(r.param("cmd"))) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                createVersion(r.param("path"), n, r.param("comment"), r.param("label"), false);
                json(ex, 200, ok());
            }
        } else if (p.startsWith("/api/assets/")) {
            assetsApi(ex, r, "/content/dam/" + p.substring("/api/assets/".length()));
        } else if (p.endsWith(".checkout.json") && r.method.equals("POST")) {
            checkout(ex, r, p.substring(0, p.length() - ".checkout.json".length()));
        } else if (p.endsWith(".version.json") && r.method.equals("GET")) {
            versionsJson(ex, p.substring(0, p.length() - ".version.json".length()));
        } else if (r.method.equals("GET")) {
            get(ex, p);
        } else if (r.method.equals("POST")) {
            slingPost(ex, r, p);
        } else if (r.method.equals("PUT")) {
            putMetadata(ex, r, p);
        } else {
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    private void consentPage(HttpExchange ex, Request r) throws IOException {
        if (r.method.equals("GET")) {
            String page = "<html><head><title>Usage policy</title></head><body><p>This system is for authorised use only.</p>"
                    + "<button id=\"btn\" type=\"button\">I agree</button>"
                    + (consentAutoclick ? "<script>setTimeout(function(){document.getElementById('btn').click();}, 1500);</script>" : "")
                    + "</body></html>";
            send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        } else if ("1".equals(r.param("choice"))) {
            if (consentRedirect) {
                ex.getResponseHeaders().add("Location", url() + "consent/step?to=%2Fdone&n=1");
                send(ex, 302, "text/plain", new byte[0]);
            } else {
                giveConsent(ex);
            }
        } else {
            send(ex, 403, "text/plain", new byte[0]);
        }
    }

    // the redirect chain after consent: the escaped query must arrive escaped once
    private void consentStep(HttpExchange ex, Request r) throws IOException {
        if (!"/done".equals(r.param("to"))) {
            send(ex, 400, "text/plain", ("bad query " + r.rawQuery).getBytes(StandardCharsets.UTF_8));
        } else if ("1".equals(r.param("n"))) {
            ex.getResponseHeaders().add("Location", url() + "consent/step?to=%2Fdone&n=2");
            send(ex, 302, "text/plain", new byte[0]);
        } else {
            giveConsent(ex);
        }
    }

    private void giveConsent(HttpExchange ex) throws IOException {
        String id = UUID.randomUUID().toString();
        consents.add(id);
        ex.getResponseHeaders().add("Set-Cookie", "consent=" + id + "; Path=/");
        send(ex, 200, "text/plain", "consent recorded".getBytes(StandardCharsets.UTF_8));
    }

    private void login(HttpExchange ex, Request r) throws IOException {
        String user = r.param("j_username");
        boolean consented = !consent;
        for (String cookieHeader : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookieHeader.split(";")) {
                consented |= cookie.trim().startsWith("consent=") && consents.contains(cookie.trim().substring(8));
            }
        }
        if (!r.method.equals("POST") || user == null || !consented || !users.containsKey(user)
                || !users.get(user).equals(r.param("j_password"))) {
            // AEM answers a failed login with 403
            send(ex, 403, "text/plain", "login failed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = "session-" + UUID.randomUUID();
        tokens.put(token, user);
        ex.getResponseHeaders().add("Set-Cookie", "login-token=" + token + "; Path=/; HttpOnly");
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void authorizables(HttpExchange ex, Request r) throws IOException {
        JSONArray list = new JSONArray();
        String filter = r.param("filter") == null ? "" : r.param("filter");
        for (String user : users.keySet()) {
            if (user.contains(filter)) {
                JSONObject a = new JSONObject();
                a.put("principal", user);
                a.put("type", "user");
                a.put("home", "/home/users/" + user.charAt(0) + "/" + user);
                list.add(a);
            }
        }
        JSONObject o = new JSONObject();
        o.put("authorizables", list);
        json(ex, 200, o);
    }

    private void packages(HttpExchange ex, Request r) throws IOException {
        if (!"cmd=ls".equals(r.rawQuery)) {
            send(ex, 400, "text/plain", ("unknown command " + r.rawQuery).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The list is fixed: the Guides package unless --plain, and one console package. AEM's
        // package manager lists every installed package.
        String xml = "<crx version=\"1.0\"><response><data><packages>"
                + (guides ? "<package><group>com.adobe.fmdita</group><name>com.adobe.fmdita</name><version>"
                        + guidesVersion + "</version></package>" : "")
                + "<package><group>adobe/consoles</group><name>cq-consoles</name><version>1.0</version></package>"
                + "</packages></data><status code=\"200\">ok</status></response></crx>";
        send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- the Guides package's servlets

    private void guidesServlet(HttpExchange ex, Request r) throws Exception {
        String op = r.param("operation") != null ? r.param("operation") : r.param(":operation");
        switch (r.path) {
            case "/bin/publishlistener":
                publishListener(ex, r, op);
                break;
            case "/bin/fmdita/versioncontrol":
                versionControl(ex, r, op);
                break;
            case "/bin/referencelistener":
                referenceListener(ex, r, op);
                break;
            case "/bin/fmdita/asset/upload": {
                String folder = r.param("folder");
                byte[] data = r.files.get("file");
                if (folder == null || data == null || nodes.get(folder) == null) {
                    send(ex, 400, "text/plain", "folder and file needed".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String path = folder + "/" + r.param("fileName");
                writeFile(path, data);
                JSONObject o = ok();
                o.put("path", path);
                json(ex, 200, o);
                break;
            }
            case "/bin/dxml/pkgStatus": {
                JSONObject o = new JSONObject();
                o.put("isCloud", cloud);
                o.put("isUuid", uuidMode);
                json(ex, 200, o);
                break;
            }
            case "/bin/fmdita/postprocess-status": {
                JSONArray out = new JSONArray();
                for (Object p : (JSONArray) ((JSONObject) new JSONParser().parse(new String(r.body, StandardCharsets.UTF_8))).get("filePaths")) {
                    String uuid = fmUuid(String.valueOf(p));
                    JSONObject o = new JSONObject();
                    o.put("filePath", p);
                    o.put("isPostProcessed", uuid != null);
                    o.put("UUID", uuid);
                    out.add(o);
                }
                json(ex, 200, out);
                break;
            }
            case "/bin/fmdita/config/labels": {
                TreeSet<String> labels = new TreeSet<>();
                for (Map.Entry<String, Node> e : under(r.param("contentpath")).entrySet()) {
                    for (Version v : e.getValue().versions) {
                        labels.addAll(v.labels);
                    }
                }
                JSONArray out = new JSONArray();
                out.addAll(labels);
                json(ex, 200, out);
                break;
            }
            case "/bin/guides/v1/map/reports/metadata": {
                JSONObject in = (JSONObject) new JSONParser().parse(new String(r.body, StandardCharsets.UTF_8));
                List<String> all = dependents(String.valueOf(in.get("asset")), false, true);
                int page = Math.max(0, ((Number) in.get("page")).intValue());
                JSONArray results = new JSONArray();
                for (int i = page * pageSize; i < Math.min(all.size(), (page + 1) * pageSize); i++) {
                    JSONObject props = new JSONObject();
                    props.put("path", all.get(i));
                    props.put("name", all.get(i).substring(all.get(i).lastIndexOf('/') + 1));
                    JSONObject result = new JSONObject();
                    result.put("properties", props);
                    results.add(result);
                }
                JSONObject o = ok();
                o.put("results", results);
                o.put("page", page);
                o.put("hasMore", (page + 1) * pageSize < all.size());
                o.put("nextPage", page + 1);
                json(ex, 200, o);
                break;
            }
            default:
                send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void publishListener(HttpExchange ex, Request r, String op) throws Exception {
        String source = r.param("source");
        if (op == null) {
            json(ex, 200, ok());
            return;
        }
        switch (op) {
            case "visit": {
                boolean oneLevel = "DIRECTNONKEYEDREFS".equals(r.param("traverse"));
                JSONObject o = ok();
                JSONArray paths = new JSONArray();
                JSONArray missing = new JSONArray();
                for (String d : dependents(r.param("root"), oneLevel, false)) {
                    (nodes.containsKey(d) ? paths : missing).add(d);
                }
                o.put("paths", paths);
                o.put("missing", missing);
                json(ex, 200, o);
                return;
            }
            case "REVIEW":
                reviews.putIfAbsent(source, new ArrayList<>());
                json(ex, 200, ok());
                return;
            case "REVIEWSTATUS": {
                JSONArray out = new JSONArray();
                for (Object topic : (JSONArray) new JSONParser().parse(r.param("topics"))) {
                    out.add(reviews.containsKey(String.valueOf(topic)) ? 1 : 0);
                }
                json(ex, 200, out);
                return;
            }
            case "COMMENTS": {
                JSONArray list = new JSONArray();
                for (Comment c : reviews.getOrDefault(source, List.of())) {
                    JSONObject o = new JSONObject();
                    o.put("id", c.id);
                    o.put("user", c.user);
                    o.put("comment", c.text);
                    o.put("status", c.status);
                    JSONArray replies = new JSONArray();
                    for (Map<String, String> reply : c.replies) {
                        replies.add(new JSONObject(reply));
                    }
                    o.put("replies", replies);
                    list.add(o);
                }
                JSONObject o = new JSONObject();
                o.put("source", source);
                o.put("comments", list);
                json(ex, 200, o);
                return;
            }
            case "ADDCOMMENT": {
                if (!reviews.containsKey(source)) {
                    send(ex, 404, "text/plain", "not under review".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Comment c = new Comment();
                c.id = "c" + (++commentCount);
                c.user = r.user;
                c.text = r.param("comment");
                reviews.get(source).add(c);
                JSONObject o = ok();
                o.put("commentId", c.id);
                json(ex, 200, o);
                return;
            }
            case "ADDREPLY":
            case "COMMENTSTATUSCHANGE": {
                Comment c = null;
                for (Comment each : reviews.getOrDefault(source, List.of())) {
                    if (each.id.equals(r.param("commentId"))) {
                        c = each;
                    }
                }
                if (c == null) {
                    send(ex, 404, "text/plain", "no such comment".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (op.equals("ADDREPLY")) {
                    c.replies.add(Map.of("user", r.user, "reply", r.param("reply")));
                } else {
                    c.status = r.param("status");
                }
                json(ex, 200, ok());
                return;
            }
            case "SEARCH_EX": {
                TreeSet<String> found = new TreeSet<>();
                String attr = r.param("attrname");
                for (Map.Entry<String, Node> e : under(r.param("path")).entrySet()) {
                    Node n = e.getValue();
                    if (attr == null ? n.data != null && new String(n.data, StandardCharsets.UTF_8).contains(r.param("text"))
                            : hasValue(n, attr, r.param("attrvalue"))
                                    || hasValue(nodes.get(e.getKey() + "/jcr:content"), attr, r.param("attrvalue"))) {
                        found.add(e.getKey().endsWith("/jcr:content") ? e.getKey().substring(0, e.getKey().length() - 12) : e.getKey());
                    }
                }
                JSONArray out = new JSONArray();
                out.addAll(found);
                json(ex, 200, out);
                return;
            }
            default:
                send(ex, 400, "text/plain", ("unknown operation " + op).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean hasValue(Node n, String name, String value) {
        if (n == null || !n.props.containsKey(name)) {
            return false;
        }
        Object v = n.props.get(name);
        return v instanceof List ? ((List<?>) v).contains(value) : String.valueOf(v).equals(value);
    }

    private void versionControl(HttpExchange ex, Request r, String op) throws IOException {
        String path = r.param("filePath") != null ? r.param("filePath") : r.param("files");
        Node n = path == null ? null : nodes.get(path);
        if ("lockstatus".equals(op)) {
            JSONObject o = ok();
            if (n != null) {
                JSONObject f = new JSONObject();
                f.put("path", path);
                f.put("status", n.lockOwner == null ? "unlocked" : "locked");
                f.put("owner", n.lockOwner == null ? "" : n.lockOwner);
                f.put("currentuser", r.user);
                f.put("isOwner", r.user.equals(n.lockOwner) ? "yes" : "no");
                JSONArray files = new JSONArray();
                files.add(f);
                o.put("files", files);
            }
            json(ex, 200, o);
            return;
        }
        if (n == null) {
            json(ex, 404, error("no such file " + path));
            return;
        }
        if ("lockfile".equals(op) || "unlockfile".equals(op)) {
            lock(ex, r, n, "lockfile".equals(op));
        } else if ("setVersionLabel".equals(op) && !n.versions.isEmpty()) {
            String label = r.param("label");
            for (Version v : n.versions) {
                v.labels.remove(label);
            }
            n.versions.get(n.versions.size() - 1).labels.add(label);
            json(ex, 200, ok());
        } else {
            json(ex, 409, error("cannot " + op));
        }
    }

    private void checkout(HttpExchange ex, Request r, String path) throws IOException {
        Node n = nodes.get(path);
        String action = r.param("action");
        if (n == null) {
            json(ex, 404, error("no such node"));
        } else {
            lock(ex, r, n, "checkout".equals(action));
        }
    }

    // one lock a node; only its owner may release it
    private void lock(HttpExchange ex, Request r, Node n, boolean take) throws IOException {
        if (n.lockOwner != null && !n.lockOwner.equals(r.user)) {
            json(ex, 409, error("locked by " + n.lockOwner));
            return;
        }
        n.lockOwner = take ? r.user : null;
        JSONObject o = ok();
        o.put("result", "ok");
        json(ex, 200, o);
    }

    private void referenceListener(HttpExchange ex, Request r, String op) throws IOException {
        if ("postdita".equals(op)) {
            String path = r.param("path");
            byte[] data = r.files.get("file");
            if (path == null || data == null || !nodes.containsKey(path)) {
                json(ex, 404, error("no such file " + path));
                return;
            }
            writeFile(path, data);
            if (!"false".equals(r.param("createrev"))) {
                createVersion(path, nodes.get(path), r.param("comment"), r.param("label"), "true".equals(r.param("movelabels")));
            }
            json(ex, 200, ok());
        } else if ("convert-uuid-path".equals(op)) {
            String asked = r.param("paths");
            String uuid = asked.replaceAll("^[/\\\\]+", "").replaceAll("\\.[^.]*$", "");
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Node> e : nodes.entrySet()) {
                if (uuid.equals(e.getValue().props.get("fmUuid"))) {
                    o.put(asked, e.getKey().substring(0, e.getKey().length() - "/jcr:content".length()));
                }
            }
            json(ex, o.isEmpty() ? 404 : 200, o);
        } else if ("getVersionHistory".equals(op)) {
            Node n = nodes.get(r.param("path"));
            if (n == null) {
                json(ex, 404, error("no such file"));
                return;
            }
            JSONArray list = new JSONArray();
            for (Version v : n.versions) {
                list.add(versionJson(v));
            }
            JSONObject o = ok();
            o.put("versionHistoryData", list);
            json(ex, 200, o);
        } else {
            json(ex, 400, error("unknown operation " + op));
        }
    }

    // ---------------------------------------------------------------- nodes

    private void assetsApi(HttpExchange ex, Request r, String path) throws IOException {
        if (r.method.equals("DELETE")) {
            if (!nodes.containsKey(path)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            nodes.keySet().removeIf(k -> k.equals(path) || k.startsWith(path + "/"));
            send(ex, 200, "text/plain", new byte[0]);
        } else if (r.method.equals("POST") && r.files.containsKey("file")) {
            String name = r.param("fileName");
            String target = path.endsWith("/" + name) ? path : path + "/" + name;
            if (!nodes.containsKey(parent(target))) {
                send(ex, 404, "text/plain", "no such folder".getBytes(StandardCharsets.UTF_8));
                return;
            }
            writeFile(target, r.files.get("file"));
            send(ex, 201, "application/json", ok().toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if (r.method.equals("PUT") && r.contentType.startsWith("application/octet-stream")) {
            if (!nodes.containsKey(path)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            writeFile(path, r.body);
            send(ex, 200, "application/json", ok().toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if (r.method.equals("PUT")) {
            putMetadata(ex, r, path);
        } else {
            send(ex, 400, "text/plain", new byte[0]);
        }
    }

    private void putMetadata(HttpExchange ex, Request r, String path) throws IOException {
        Node n = nodes.get(path);
        JSONObject in;
        try {
            in = (JSONObject) new JSONParser().parse(new String(r.body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "text/plain", "JSON expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (n == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Object props = in.containsKey("properties") ? in.get("properties") : in;
        for (Object key : ((JSONObject) props).keySet()) {
            Object v = ((JSONObject) props).get(key);
            n.props.put(String.valueOf(key), v instanceof List ? new ArrayList<>((List<?>) v) : String.valueOf(v));
        }
        json(ex, 200, ok());
    }

    private void get(HttpExchange ex, String p) throws IOException {
        if (versionsByPath.containsKey(p)) {
            send(ex, 200, "application/octet-stream", versionsByPath.get(p).data);
            return;
        }
        Node n = nodes.get(p);
        if (n != null && n.data != null) {
            send(ex, 200, "application/octet-stream", n.data);
            return;
        }
        Matcher m = JSON_SELECTOR.matcher(p);
        if (m.matches()) {
            String path = m.group(1).isEmpty() ? "/" : m.group(1);
            int depth = m.group(2) == null ? 0 : m.group(2).equals("infinity") ? Integer.MAX_VALUE : Integer.parseInt(m.group(2));
            if (nodes.containsKey(path)) {
                json(ex, 200, render(path, depth));
                return;
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // the Sling POST servlet: properties and node types, made with their parents as needed; files as children
    private void slingPost(HttpExchange ex, Request r, String path) throws IOException {
        boolean existed = nodes.containsKey(path);
        node(path, "nt:unstructured");
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            String name = e.getKey().startsWith("./") ? e.getKey().substring(2) : e.getKey();
            // Names starting with ':' and names holding '@' are skipped without effect. So
            // :operation=delete or a name@Delete parameter changes nothing here, while Sling's
            // POST servlet deletes the node or the property for them.
            if (name.startsWith(":") || name.startsWith("_charset_") || name.contains("@")) {
                continue;
            }
            String target = path;
            if (name.contains("/")) {
                target = path + "/" + name.substring(0, name.lastIndexOf('/'));
                name = name.substring(name.lastIndexOf('/') + 1);
                node(target, "nt:unstructured");
            }
            Node n = nodes.get(target);
            List<String> values = e.getValue();
            if (values.contains(null)) {
                n.props.remove(name);
            } else if (name.equals("jcr:mixinTypes")) {
                LinkedHashSet<String> mixins = new LinkedHashSet<>(list(n.props.get(name)));
                mixins.addAll(values);
                n.props.put(name, new ArrayList<>(mixins));
            } else {
                n.props.put(name, values.size() == 1 ? values.get(0) : new ArrayList<>(values));
            }
        }
        for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
            writeFile(path + "/" + r.fileNames.get(file.getKey()), file.getValue());
        }
        send(ex, existed ? 200 : 201, "text/html", "<html><body>Content modified</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private void versionsJson(HttpExchange ex, String path) throws IOException {
        Node n = nodes.get(path);
        if (n == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JSONArray list = new JSONArray();
        for (Version v : n.versions) {
            list.add(versionJson(v));
        }
        JSONObject o = new JSONObject();
        o.put("versions", list);
        json(ex, 200, o);
    }

    // a version as both the version history servlet and {path}.version.json give it
    private static JSONObject versionJson(Version v) {
        JSONObject o = new JSONObject();
        o.put("id", v.id);
        o.put("name", v.name);
        o.put("version", v.name);
        o.put("comment", v.comment);
        JSONArray labels = new JSONArray();
        labels.addAll(v.labels);
        o.put("labels", labels);
        o.put("creationTime", v.created);
        o.put("created", v.created);
        o.put("renditionsPath", renditionsPath(v));
        return o;
    }

    private static String renditionsPath(Version v) {
        return VERSION_STORAGE + v.id + "/jcr:frozenNode/jcr:content/renditions/original";
    }

    private void createVersion(String path, Node n, String comment, String label, boolean moveLabels) {
        Version v = new Version();
        v.name = "1." + n.versions.size();
        v.comment = comment == null ? "" : comment;
        v.data = n.data;
        if (label != null && !label.isEmpty()) {
            for (Version other : n.versions) {
                if (moveLabels) {
                    other.labels.remove(label);
                }
            }
            v.labels.add(label);
        }
        n.versions.add(v);
        versionsByPath.put(renditionsPath(v), v);
    }

    private JSONObject render(String path, int depth) {
        Node n = nodes.get(path);
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> e : n.props.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                JSONArray a = new JSONArray();
                a.addAll((List<?>) v);
                v = a;
            }
            o.put(e.getKey(), v);
        }
        // Every node gets jcr:uuid here, whereas a JCR repository gives it only to referenceable
        // nodes.
        o.put("jcr:uuid", n.uuid);
        if (n.lockOwner != null) {
            o.put("jcr:lockOwner", n.lockOwner);
        }
        if (list(n.props.get("jcr:mixinTypes")).contains("mix:versionable")) {
            o.put("jcr:versionHistory", n.uuid + "-history");
            o.put("jcr:baseVersion", n.versions.isEmpty() ? n.uuid + "-root" : n.versions.get(n.versions.size() - 1).id);
        }
        if (depth > 0) {
            for (String child : children(path)) {
                o.put(child.substring(child.lastIndexOf('/') + 1), render(child, depth - 1));
            }
        }
        return o;
    }

    private List<String> children(String path) {
        String prefix = path.equals("/") ? "/" : path + "/";
        List<String> out = new ArrayList<>();
        for (String k : nodes.tailMap(prefix, false).keySet()) {
            if (!k.startsWith(prefix)) {
                break;
            }
            if (k.indexOf('/', prefix.length()) < 0) {
                out.add(k);
            }
        }
        return out;
    }

    private TreeMap<String, Node> under(String folder) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        TreeMap<String, Node> out = new TreeMap<>();
        for (Map.Entry<String, Node> e : nodes.tailMap(prefix, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private static List<String> list(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof List) {
            List<String> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                out.add(String.valueOf(o));
            }
            return out;
        }
        return new ArrayList<>(List.of(String.valueOf(v)));
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    // the node at path, made with its missing parents when absent
    private Node node(String path, String type) {
        Node n = nodes.get(path);
        if (n == null) {
            if (!path.equals("/")) {
                node(parent(path), type.equals("nt:unstructured") ? "nt:unstructured" : "nt:folder");
            }
            n = new Node();
            n.props.put("jcr:primaryType", type);
            n.props.put("jcr:created", date(System.currentTimeMillis()));
            nodes.put(path, n);
        }
        return n;
    }

    private void writeFile(String path, byte[] data) {
        boolean dam = path.startsWith("/content/dam/");
        Node n = nodes.get(path);
        if (n == null) {
            n = node(path, dam ? "dam:Asset" : "nt:file");
            Node content = node(path + "/jcr:content", dam ? "dam:AssetContent" : "nt:resource");
            if (uuidMode) {
                content.props.put("fmUuid", "GUID-" + UUID.randomUUID());
            }
        }
        n.data = data;
        node(path + "/jcr:content", "nt:resource").props.put("jcr:lastModified", date(System.currentTimeMillis()));
    }

    private String fmUuid(String path) {
        Node content = nodes.get(path + "/jcr:content");
        return content == null || content.props.get("fmUuid") == null ? null : String.valueOf(content.props.get("fmUuid"));
    }

    // the files that a file names in jcr:content/fmDependents (relative to its folder), one level or all
    private List<String> dependents(String root, boolean oneLevel, boolean existingOnly) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>(List.of(root));
        while (!queue.isEmpty()) {
            String path = queue.poll();
            Node content = nodes.get(path + "/jcr:content");
            if (content == null) {
                continue;
            }
            for (String dep : list(content.props.get("fmDependents"))) {
                String abs = java.nio.file.Paths.get(dep.startsWith("/") ? dep : parent(path) + "/" + dep).normalize().toString();
                if (!abs.equals(root) && seen.add(abs) && !oneLevel) {
                    queue.add(abs);
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (String d : seen) {
            if (!existingOnly || nodes.containsKey(d)) {
                out.add(d);
            }
        }
        return out;
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject();
        o.put("success", true);
        return o;
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        o.put("status", "error");
        o.put("result", "error");
        o.put("message", message);
        return o;
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", ((org.json.simple.JSONAware) body).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
