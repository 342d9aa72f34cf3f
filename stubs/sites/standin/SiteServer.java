/*
 * Stand-in for the seven wallpaper sites the app reads (goodfon, badfon, wallhaven/wallbase, deviantart,
 * flickr, 500px, imgur). Test code, not part of the app: one in-process server on http :80 and https :443
 * of the address that the hosts file (-Djdk.net.hosts.file) gives the site names; it picks the site by
 * the Host header and computes every answer from its catalogue (Catalogue.java): paging, sort, text/tag
 * search, category, colour, images of any size in the item's colour, logins with cookies, favourites per
 * account and uploads. Passwords and uploads are taken only over https, as the sites take them. Its state
 * lives in System properties so that every Robolectric sandbox of the JVM shares one running server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    /** One received upload: host, path, form fields, and the file part (null when none). */
    public static final class Upload {
        public final String host, path, fileName;
        public final Map<String, String> fields;
        public final byte[] file;

        Upload(String host, String path, Map<String, String> fields, String fileName, byte[] file) {
            this.host = host; this.path = path; this.fields = fields; this.fileName = fileName; this.file = file;
        }
    }

    private static final Object LOCK = "standin.SiteServer".intern();
    private static final Pattern IMAGE = Pattern.compile("(\\d{4,})(?:[^/]*?-(\\d+)x(\\d+)\\.)?");
    /** Where the sites take passwords and uploads: over plain http these answer with a redirect to https. */
    private static final Pattern SECURE = Pattern.compile("/user/(enter\\.php|login|do_login)|/add\\.php|/upload2\\.php"
            + "|/index\\.php/upload/.*|/tags/id2info/");
    private static final String SALT = "SALT_PLACEHOLDER"; // the app's session-id salt, as the app holds it

    @SuppressWarnings("unchecked")
    static <T> T state(String key, T initial) {
        Object o = System.getProperties().putIfAbsent("standin." + key, initial);
        return o == null ? initial : (T) o;
    }

    /** Uploads received, oldest first (shared by every sandbox of the JVM). */
    public static List<Upload> uploads() { return state("uploads", Collections.synchronizedList(new ArrayList<>())); }

    /** Ids of the favourites of an account of a site ("goodfon", "wallbase", "deviantart"). */
    public static Set<String> favourites(String site, String user) {
        Map<String, Set<String>> favs = state("favs", new ConcurrentHashMap<>());
        return favs.computeIfAbsent(site + ':' + user, k -> {
            Set<String> s = Collections.synchronizedSet(new LinkedHashSet<>());
            for (Catalogue.Item i : Catalogue.ITEMS) if (i.favOf.equals(k)) s.add(i.id);
            return s;
        });
    }

    static Map<String, String> sessions() { return state("sessions", new ConcurrentHashMap<>()); }

    /** Starts the server once per JVM; later calls do nothing while it runs. */
    public static void start() {
        synchronized (LOCK) {
            if (System.getProperties().get("standin.http") != null) return;
            try {
                System.setProperty("java.awt.headless", "true");
                InetAddress address = InetAddress.getByName(hostsAddress());
                HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                String store = System.getProperty("javax.net.ssl.trustStore", "target/sites.jks");
                KeyStore ks = KeyStore.getInstance("JKS");
                try (FileInputStream in = new FileInputStream(store)) { ks.load(in, "standin".toCharArray()); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, "standin".toCharArray());
                SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
                ctx.init(kmf.getKeyManagers(), null, null);
                https.setHttpsConfigurator(new HttpsConfigurator(ctx));
                http.createContext("/", SiteServer::handle);
                https.createContext("/", SiteServer::handle);
                http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                http.start();
                https.start();
                System.getProperties().put("standin.http", http);
                System.getProperties().put("standin.https", https);
            } catch (Exception e) {
                throw new IllegalStateException("site stand-in could not start", e);
            }
        }
    }

    /** Runs the stand-in alone: java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes standin.SiteServer */
    public static void main(String[] args) {
        start();
    }

    /** Stops the server (a site that does not answer); start() brings it back with the same state. */
    public static void stop() {
        synchronized (LOCK) {
            for (String k : new String[] {"standin.http", "standin.https"}) {
                Object s = System.getProperties().remove(k);
                if (s != null) ((HttpServer) s).stop(0);
            }
        }
    }

    /** Forgets logins, favourite changes and uploads. */
    public static void reset() {
        for (String k : new String[] {"uploads", "favs", "sessions", "tokens"}) System.getProperties().remove("standin." + k);
    }

    private static String hostsAddress() throws Exception {
        String file = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) return line.split("\\s+")[0];
        }
        throw new IllegalStateException("no address in " + file);
    }

    // ---- one request ----

    static final class Req {
        final HttpExchange ex;
        final String host, path;
        final Map<String, String> q = new LinkedHashMap<>();
        final byte[] in;
        byte[] body;
        int code = 200;
        String type = "text/html; charset=utf-8";
        final List<String> cookies = new ArrayList<>();
        String location;

        Req(HttpExchange ex) throws java.io.IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            path = ex.getRequestURI().getPath();
            in = ex.getRequestBody().readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery(), q);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (in.length > 0 && (ct == null || !ct.contains("multipart")) && !isMultipart())
                parseForm(new String(in, StandardCharsets.UTF_8), q);
        }

        boolean isMultipart() { return in.length > 2 && in[0] == '-' && in[1] == '-'; }

        String p(String name, String def) { String v = q.get(name); return v == null ? def : v; }

        int pi(String name, int def) {
            try { return Integer.parseInt(p(name, "")); } catch (NumberFormatException e) { return def; }
        }

        /** The account this request's cookies log in, "site:user", or null. */
        String account() {
            List<String> hs = ex.getRequestHeaders().get("Cookie");
            if (hs != null) for (String h : hs) for (String c : h.split(";\\s*")) {
                int eq = c.indexOf('=');
                String a = eq < 0 ? null : sessions().get(c.substring(eq + 1).trim());
                if (a != null) return a;
            }
            return null;
        }

        void login(String site, String cookie, String user) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions().put(sid, site + ':' + user);
            cookies.add(cookie + '=' + sid + "; Path=/");
            code = 302;
            location = "/";
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            String out = route(r);
            byte[] b = r.body == null ? new byte[0] : r.body;
            if (out != null) b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", r.type);
            for (String c : r.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            if (r.location != null) ex.getResponseHeaders().add("Location", r.location);
            ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } catch (Throwable t) {
            t.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignore) { }
        } finally {
            ex.close();
        }
    }

    /** Answers one request: a string body, or null when r.body holds the answer. */
    private static String route(Req r) throws Exception {
        String h = r.host;
        if (!(r.ex instanceof HttpsExchange) && SECURE.matcher(r.path).matches()) {
            r.code = 301;
            r.location = "https://" + h + r.path;
            return "";
        }
        switch (h) {
            case "api.goodfon.ru": return Sites.goodfonApi(r);
            case "www.goodfon.ru": return Sites.goodfonWww(r);
            case "www.badfon.ru": return Sites.badfon(r);
            case "wallbase.cc": return Sites.wallbase(r);
            case "browse.deviantart.com": case "www.deviantart.com": return Sites.deviantart(r);
            case "www.flickr.com": return Sites.flickr(r);
            case "api.500px.com": return Sites.s500px(r);
            case "imgur.com": return Sites.imgur(r);
            case "alpha.wallhaven.cc":
                if (!r.path.startsWith("/wallpapers/")) return Sites.wallhaven(r);
                if (r.path.startsWith("/wallpapers/full/") && !r.path.endsWith(Sites.wallhavenExt(Sites.item(r.path)))) return Sites.notFound(r);
            default:
                return image(r);
        }
    }

    /** Any image URL: the first catalogue id in the path, at "-WxH." when given, else full size; thumbs smaller. */
    static String image(Req r) throws Exception {
        Matcher m = IMAGE.matcher(r.path);
        Catalogue.Item item = null;
        while (item == null && m.find()) item = Catalogue.byId(m.group(1));
        if (item == null) { r.code = 404; return "not found"; }
        int w = item.w, h = item.h;
        if (m.group(2) != null) { w = Integer.parseInt(m.group(2)); h = Integer.parseInt(m.group(3)); }
        else if (r.path.matches(".*(previews|thumb|th-|-n\\.|_m\\.|b\\.jpg|/3\\.jpg|-150).*")) { h = h * 300 / w; w = 300; }
        w = Math.min(Math.max(w, 1), 4096);
        h = Math.min(Math.max(h, 1), 4096);
        boolean png = r.path.endsWith(".png");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(item.rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpeg", bo);
        r.type = png ? "image/png" : "image/jpeg";
        r.body = bo.toByteArray();
        return null;
    }

    /** Records a multipart or form upload; returns it. */
    static Upload storeUpload(Req r) {
        Map<String, String> fields = new LinkedHashMap<>(r.q);
        String fileName = null;
        byte[] file = null;
        if (r.isMultipart()) {
            String all = new String(r.in, StandardCharsets.ISO_8859_1);
            String delim = all.substring(0, all.indexOf("\r\n"));
            for (String part : all.split(Pattern.quote(delim))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                Matcher n = Pattern.compile("name=\"(.*?)\"").matcher(head);
                Matcher f = Pattern.compile("filename=\"(.*?)\"").matcher(head);
                if (!n.find()) continue;
                if (f.find()) {
                    fileName = f.group(1);
                    file = value.getBytes(StandardCharsets.ISO_8859_1);
                    fields.put(n.group(1), fileName);
                } else {
                    fields.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        Upload u = new Upload(r.host, r.path, fields, fileName, file);
        uploads().add(u);
        return u;
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder(new java.math.BigInteger(1,
                MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16));
        while (sb.length() < 32) sb.insert(0, '0');
        return sb.toString();
    }

    /** Issues a goodfon API token; the session id the app derives from it becomes valid. */
    static String issueToken() throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        Set<String> ids = state("tokens", ConcurrentHashMap.newKeySet());
        ids.add(md5(SALT + token));
        return token;
    }

    static boolean validSession(String sessionId) {
        Set<String> ids = state("tokens", ConcurrentHashMap.newKeySet());
        return sessionId != null && ids.contains(sessionId);
    }
}
