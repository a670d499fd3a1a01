/*
 * Stand-in for the app's servers, which can't be had here: one in-process server on the JDK's
 * HttpsServer (127.0.0.1:443) and HttpServer (127.0.0.1:80) that answers every .example host the
 * client names, routed by the Host header:
 *   api.service.example -> Api.handle (the API, the 505 verify page, the guanai page)
 *   reg.login.example   -> Api.sms (SMS sign-in: /interfaces/yd/login1.do, login2.do)
 *   filepicker.example  -> uploads (POST /gamebox/file/new/ stores the body; GET serves it back)
 *   any other host      -> /gamecenter/app_list.json (game-center list), a small PNG for image
 *                          paths, a plain HTML page for everything else.
 * System properties read: server.keystore and server.keystore.password (else javax.net.ssl.keyStore
 * and keyStorePassword, else javax.net.ssl.trustStore and trustStorePassword; default password
 * "changeit"), server.https.port (443), server.http.port (80), server.seed (seed file; default
 * stubs/server/seed.json under the working directory, then seed.json on the class path).
 * Test hooks are the static methods below. When another class loader's copy of this class already
 * holds the ports, start() notices and the hooks reach that copy over http://127.0.0.1/__control/.
 */
package com.netease.gamebox.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    /** An 8x8 grey PNG, served for every image URL. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAE0lEQVR42mOYN2/ef3yYYWQoAADbG7ZBJUQiLAAAAABJRU5ErkJggg==");

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static boolean remote;
    private static volatile Api api;

    private Servers() {
    }

    /** Starts both listeners once (idempotent). Throws if a port is held by something else. */
    public static synchronized void start() {
        if (http != null || remote) return;
        int httpPort = Integer.getInteger("server.http.port", 80);
        int httpsPort = Integer.getInteger("server.https.port", 443);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                serve(ex);
            }
        };
        Api fresh = new Api(Store.loadSeed());
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 64);
        } catch (BindException e) {
            http = null;
            if (pingOther()) {
                remote = true;
                return;
            }
            throw new IllegalStateException("port " + httpPort + " is busy", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        api = fresh;
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.createContext("/", handler);
        http.setExecutor(pool);
        http.start();
        try {
            SSLContext ssl = sslContext();
            if (ssl != null) {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 64);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", handler);
                https.setExecutor(pool);
                https.start();
            } else {
                System.out.println("[server] no keystore given: HTTPS not started");
            }
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("cannot start HTTPS on port " + httpsPort, e);
        }
        System.out.println("[server] listening on 127.0.0.1:" + httpPort + (https != null ? " and :" + httpsPort : ""));
    }

    public static synchronized void stop() {
        if (remote) {
            remoteCall("stop");
            remote = false;
            // The other copy stops on its own thread; wait until its ports are free again.
            for (int i = 0; i < 100 && pingOther(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return;
        }
        if (https != null) https.stop(1);
        if (http != null) http.stop(1);
        if (pool != null) pool.shutdownNow();
        https = null;
        http = null;
        pool = null;
        api = null;
    }

    /** Back to the seed state: no devices, sessions, codes, QR requests; seeded users and content. */
    public static void reset() {
        control("reset");
    }

    /** The last SMS code sent to this mobile number, or null. */
    public static String smsCode(String mobile) {
        return control("smsCode", mobile);
    }

    /** A pending game QR login for this game (seed game id); returns its uuid. */
    public static String createGameQrLogin(String gameId) {
        return control("createGameQr", gameId);
    }

    /** A pending account QR login (scan_urs / confirm_urs_login); returns its uuid. */
    public static String createUrsQrLogin(String product, String actionType) {
        return control("createUrsQr", product, actionType);
    }

    /** The text a QR code carries for this uuid (QR login or seeded ext share), or null. */
    public static String qrText(String uuid) {
        return control("qrText", uuid);
    }

    /** pending, scanned or confirmed; null for an unknown uuid. */
    public static String qrState(String uuid) {
        return control("qrState", uuid);
    }

    /** The user id that confirmed this QR login, or null while it is not confirmed. */
    public static String qrConfirmedBy(String uuid) {
        return control("qrConfirmedBy", uuid);
    }

    /** Puts an unread message in the mailbox of this mobile number; returns its id. */
    public static String addMessage(String mobile, String title, String summary, String url) {
        return control("addMessage", mobile, title, summary, url);
    }

    /** The user's next sign-in or QR confirm from a device not yet verified answers 505. */
    public static void requireVerify(String userId) {
        control("requireVerify", userId);
    }

    /** A new app build: version code of the latest build, and the oldest one still valid (older clients must update). */
    public static void releaseClientVersion(int versionCode, int minVersionCode) {
        control("releaseClient", String.valueOf(versionCode), String.valueOf(minVersionCode));
    }

    /** Feedback texts received through /api/other/feedback, oldest first. */
    public static List<String> feedback() {
        return Store.GSON.fromJson(control("feedback"), new TypeToken<List<String>>() {
        }.getType());
    }

    /** For a start command: java -cp ... com.netease.gamebox.server.Servers */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    // ---- hooks: run here when this copy owns the ports, else over HTTP ----

    private static String control(String op, String... args) {
        synchronized (Servers.class) {
            if (!remote) {
                if (http == null) start();
                if (!remote) return local(op, args);
            }
        }
        return remoteCall(op, args);
    }

    private static String local(String op, String[] a) {
        Api current = api;
        if (op.equals("ping")) return "ok";
        if (op.equals("stop")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }).start();
            return "ok";
        }
        synchronized (current) {
            Store st = current.st;
            if (op.equals("reset")) {
                current.reset();
                return "ok";
            } else if (op.equals("smsCode")) {
                return st.lastCodes.get(a[0]);
            } else if (op.equals("createGameQr")) {
                return current.newQr("game", a[0], null, null).uuid;
            } else if (op.equals("createUrsQr")) {
                return current.newQr("urs", null, a[0], a[1]).uuid;
            } else if (op.equals("qrText")) {
                return current.qrText(a[0]);
            } else if (op.equals("qrState")) {
                return st.qrs.containsKey(a[0]) ? st.qrs.get(a[0]).state : null;
            } else if (op.equals("qrConfirmedBy")) {
                return st.qrs.containsKey(a[0]) ? st.qrs.get(a[0]).confirmedBy : null;
            } else if (op.equals("addMessage")) {
                return st.addMessage(a[0], a[1], a[2], "", a[3], false, Store.now(), 1).id;
            } else if (op.equals("requireVerify")) {
                Store.User u = st.users.get(a[0]);
                if (u == null) throw new IllegalArgumentException("no user " + a[0]);
                u.needVerify = true;
                u.verified.clear();
                return "ok";
            } else if (op.equals("releaseClient")) {
                JsonObject android = Store.obj(Store.obj(Store.obj(st.seed, "app"), "client_version_data"), "android");
                android.addProperty("version_code", Integer.parseInt(a[0]));
                android.addProperty("min_version_code", Integer.parseInt(a[1]));
                return "ok";
            } else if (op.equals("feedback")) {
                return Store.GSON.toJson(st.feedback);
            }
        }
        throw new IllegalArgumentException("unknown hook " + op);
    }

    private static String remoteCall(String op, String... args) {
        try {
            StringBuilder q = new StringBuilder();
            for (String arg : args) q.append(q.length() == 0 ? "?" : "&").append("a=").append(Store.enc(arg == null ? "" : arg));
            URL url = new URL("http://127.0.0.1:" + Integer.getInteger("server.http.port", 80) + "/__control/" + op + q);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(15000);
            int status = c.getResponseCode();
            if (status == 204) return null;
            byte[] body = readAll(status < 400 ? c.getInputStream() : c.getErrorStream());
            if (status != 200) throw new IllegalStateException(new String(body, StandardCharsets.UTF_8));
            return new String(body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server not reachable", e);
        }
    }

    private static boolean pingOther() {
        try {
            return "ok".equals(remoteCall("ping"));
        } catch (IllegalStateException e) {
            return false;
        }
    }

    // ---- HTTP plumbing ----

    /** One request as the handlers see it; params = query plus form body. */
    static final class Req {
        String method, host, path, query;
        Map<String, String> params;
        byte[] body;
        HttpExchange ex;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String p(String name) {
            return params.get(name);
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, JsonElement json) {
            return new Resp(status, "application/json; charset=utf-8", Store.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
            return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(HttpExchange ex) {
        Resp resp;
        Req r = null;
        try {
            r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getPath();
            r.query = ex.getRequestURI().getRawQuery();
            r.body = readAll(ex.getRequestBody());
            r.params = Store.parseQuery(r.query);
            if (r.params == null) r.params = new java.util.LinkedHashMap<String, String>();
            String type = r.header("Content-Type");
            if (r.body.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> form = Store.parseQuery(new String(r.body, StandardCharsets.UTF_8));
                if (form != null) r.params.putAll(form);
            }
            resp = route(r);
        } catch (Throwable t) {
            t.printStackTrace();
            resp = Resp.json(500, Store.o("code", -1, "msg", "服务器内部错误"));
        }
        System.out.println("[server] " + ex.getRequestMethod() + " " + (r == null ? "" : r.host) + ex.getRequestURI().getPath() + " -> " + resp.status);
        try {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(resp.body);
            out.close();
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static Resp route(Req r) {
        Api current = api;
        if (r.path.startsWith("/__control/")) {
            List<String> args = new ArrayList<String>();
            if (r.query != null) {
                for (String piece : r.query.split("&")) {
                    if (piece.startsWith("a=")) args.add(Store.parseQuery(piece).get("a"));
                }
            }
            String out = local(r.path.substring("/__control/".length()), args.toArray(new String[0]));
            return out == null ? new Resp(204, "text/plain", new byte[0])
                    : new Resp(200, "text/plain; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
        }
        boolean local = r.host.equals("localhost") || r.host.equals("127.0.0.1") || r.host.isEmpty();
        if (r.host.equals("api.service.example") || local && (r.path.startsWith("/api/") || r.path.equals("/verify"))) {
            return current.handle(r);
        }
        if (r.host.equals("reg.login.example") || local && r.path.startsWith("/interfaces/")) {
            return current.sms(r);
        }
        if (r.host.startsWith("filepicker")) {
            return current.upload(r);
        }
        if (r.path.equals("/gamecenter/app_list.json")) {
            return Resp.json(200, current.gameCenter());
        }
        String lower = r.path.toLowerCase();
        if (lower.matches(".*\\.(png|jpe?g|gif|webp|bmp|ico)$") || lower.contains("/img/") || lower.contains("/images/")) {
            return new Resp(200, "image/png", PNG);
        }
        return Resp.html(pageTitle(lower), "<p>" + esc(r.host + r.path) + "</p>"
                + (r.p("error_type") != null ? "<p>问题类型：" + esc(r.p("error_type")) + "</p>" : ""));
    }

    private static String pageTitle(String path) {
        if (path.contains("faq")) return "常见问题";
        if (path.contains("retake_pw")) return "找回密码";
        if (path.contains("roleshare")) return "角色分享说明";
        if (path.contains("resolve_error")) return "帐号问题处理";
        return "页面";
    }

    private static SSLContext sslContext() throws Exception {
        String path = firstSet("server.keystore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStore");
        if (path == null) return null;
        String pw = firstSet("server.keystore.password", "javax.net.ssl.keyStorePassword", "javax.net.ssl.trustStorePassword");
        char[] password = (pw == null ? "changeit" : pw).toCharArray();
        KeyStore ks = KeyStore.getInstance(path.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static String firstSet(String... names) {
        for (String n : names) {
            String v = System.getProperty(n);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static JsonArray list(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }
}
