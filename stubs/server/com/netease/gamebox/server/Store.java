/*
 * Stand-in for the state behind the app's servers, which can't be had here: devices and their
 * AES keys, SMS codes, sign-in tickets, sessions, users and their bindings, login records, QR
 * login requests, mailboxes, discussions with comments and appraisals, votes, uploads, feedback, role shares;
 * plus the seed content (seed.json) they start from, and the JSON and crypto helpers the
 * endpoints share. Plain JDK + Gson.
 */
package com.netease.gamebox.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Seed keys holding times: written as hours before now (negative: after), turned into seconds. */
    private static final Set<String> TIME_KEYS = new HashSet<String>(Arrays.asList("create_time",
            "publish_time", "login_time", "end_time", "timestamp", "update_time", "expire_time", "consume_time",
            "from_time", "to_time"));

    static final class Device {
        String id, ursId, pushToken;
        byte[] key;
        Map<String, String> info = new HashMap<String, String>();
    }

    static final class Sms {
        String mobile, code, deviceId;
        long sentAt;
        int failures;
    }

    static final class Session {
        String token, userId, deviceId;
        boolean phone;
    }

    static final class User {
        String id, displayUsername, nickname = "", avatar = "", pwMd5, mobile, boundTo;
        int loginType, status, gender;
        boolean needVerify;
        Set<String> trusted = new HashSet<String>(), verified = new HashSet<String>();
    }

    static final class LoginRecord {
        String id, userId, gameId, ip, location, deviceName, deviceId;
        long time;
        int flag;
    }

    static final class Qr {
        String uuid, kind, gameId, product, actionType, state = "pending", confirmedBy, text;
        long created;
    }

    static final class Verify {
        String id, userId, deviceId, token;
    }

    static final class Message {
        int seq;
        String id, title, summary, image, url;
        boolean internal, deleted;
        int status;
        long created, updated;
    }

    static final class Comment {
        String id, userId, nickname, avatar, content;
        long time;
        int like, dislike;
        Map<String, String> appraisals = new HashMap<String, String>();
    }

    static final class Discussion {
        String id;
        JsonObject config;
        int like, dislike;
        Map<String, String> appraisals = new HashMap<String, String>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    /** A role lent by its owner's role to a target role (role keys of seed role_share.roles). */
    static final class RoleShare {
        String id, gameId, ownerRole, targetRole;
        int targetType, status, online;
        long expire;
        JsonArray limit;
    }

    static final class Upload {
        String token, userId;
        long expires;
    }

    final JsonObject seed;
    final Map<String, Device> devices = new HashMap<String, Device>();
    final Map<String, Sms> sms = new HashMap<String, Sms>();
    final Map<String, String> tickets = new HashMap<String, String>();      // urs token -> mobile
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final List<LoginRecord> logins = new ArrayList<LoginRecord>();
    final Map<String, Qr> qrs = new HashMap<String, Qr>();
    final Map<String, Verify> verifies = new HashMap<String, Verify>();
    final Map<String, List<Message>> mailboxes = new HashMap<String, List<Message>>(); // by mobile
    final Map<String, Discussion> discussions = new HashMap<String, Discussion>();
    final Map<String, Map<String, String>> votes = new HashMap<String, Map<String, String>>(); // vote -> user -> option
    final Map<String, Upload> uploadTokens = new HashMap<String, Upload>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final List<String> feedback = new ArrayList<String>();
    final List<RoleShare> roleShares = new ArrayList<RoleShare>();
    final List<String> errorReports = new ArrayList<String>();
    final Map<String, String> lastCodes = new HashMap<String, String>();   // mobile -> last code sent
    int seq = 1000;

    Store(JsonObject seedTemplate) {
        seed = seedTemplate.deepCopy();
        shiftTimes(seed, now());
        for (JsonElement e : arr(seed, "users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User();
            user.id = str(u, "id");
            user.loginType = u.get("login_type").getAsInt();
            user.mobile = str(u, "mobile");
            user.displayUsername = user.mobile != null ? mask(user.mobile) : str(u, "display_username");
            user.nickname = str(u, "nickname") == null ? "" : str(u, "nickname");
            user.avatar = str(u, "avatar") == null ? "" : str(u, "avatar");
            user.gender = u.has("gender") ? u.get("gender").getAsInt() : 0;
            user.status = u.has("status") ? u.get("status").getAsInt() : 0;
            user.pwMd5 = str(u, "password") == null ? null : md5Gbk(str(u, "password"));
            user.boundTo = str(u, "bound_to");
            user.needVerify = u.has("need_verify") && u.get("need_verify").getAsBoolean();
            users.put(user.id, user);
        }
        JsonObject recs = obj(seed, "login_records");
        for (Map.Entry<String, JsonElement> e : recs.entrySet()) {
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonObject o = r.getAsJsonObject();
                LoginRecord rec = new LoginRecord();
                rec.id = "l" + (++seq);
                rec.userId = e.getKey();
                rec.gameId = str(o, "game_id");
                rec.ip = str(o, "ip");
                rec.location = str(o, "location");
                rec.deviceName = str(o, "device_name");
                rec.deviceId = "seed-device";
                rec.time = o.get("login_time").getAsLong();
                rec.flag = o.has("flag") ? o.get("flag").getAsInt() : 0;
                logins.add(rec);
            }
        }
        for (Map.Entry<String, JsonElement> e : obj(seed, "messages").entrySet()) {
            List<JsonObject> seeded = new ArrayList<JsonObject>();
            for (JsonElement m : e.getValue().getAsJsonArray()) seeded.add(m.getAsJsonObject());
            Collections.sort(seeded, new Comparator<JsonObject>() {   // sequence numbers follow time
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(a.get("create_time").getAsLong(), b.get("create_time").getAsLong());
                }
            });
            for (JsonObject o : seeded) {
                addMessage(e.getKey(), str(o, "title"), str(o, "abstract"), str(o, "image"), str(o, "url"),
                        o.has("internal") && o.get("internal").getAsBoolean(), o.get("create_time").getAsLong(),
                        o.has("status") ? o.get("status").getAsInt() : 1);
            }
        }
        for (JsonElement e : arr(obj(seed, "role_share"), "shares")) {
            JsonObject o = e.getAsJsonObject();
            RoleShare rs = new RoleShare();
            rs.id = str(o, "share_id");
            rs.gameId = str(o, "game_id");
            rs.ownerRole = str(o, "owner_role");
            rs.targetRole = str(o, "target_role");
            rs.targetType = o.get("target_type").getAsInt();
            rs.status = o.has("status") ? o.get("status").getAsInt() : 1;
            rs.online = o.has("online_status") ? o.get("online_status").getAsInt() : 0;
            rs.expire = o.get("expire_time").getAsLong();
            rs.limit = arr(o, "limit");
            roleShares.add(rs);
        }
        for (Map.Entry<String, JsonElement> e : obj(seed, "discussions").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Discussion d = discussion(e.getKey());
            if (o.has("config")) d.config = o.getAsJsonObject("config");
            d.like = o.has("like") ? o.get("like").getAsInt() : 0;
            d.dislike = o.has("dislike") ? o.get("dislike").getAsInt() : 0;
            for (JsonElement c : arr(o, "comments")) {
                JsonObject co = c.getAsJsonObject();
                Comment cm = new Comment();
                cm.id = "c" + (++seq);
                cm.userId = "seed-" + seq;
                cm.nickname = str(co, "nickname");
                cm.avatar = str(co, "avatar");
                cm.content = str(co, "content");
                cm.time = co.get("create_time").getAsLong();
                cm.like = co.has("like") ? co.get("like").getAsInt() : 0;
                cm.dislike = co.has("dislike") ? co.get("dislike").getAsInt() : 0;
                d.comments.add(cm);
            }
        }
    }

    /** Discussions exist for every discuss id the content names; one not seeded starts empty. */
    Discussion discussion(String id) {
        Discussion d = discussions.get(id);
        if (d == null) {
            d = new Discussion();
            d.id = id;
            d.config = obj(seed, "default_discussion_config");
            discussions.put(id, d);
        }
        return d;
    }

    Message addMessage(String mobile, String title, String summary, String image, String url,
                       boolean internal, long created, int status) {
        Message m = new Message();
        m.seq = ++seq;
        m.id = "m" + m.seq;
        m.title = title;
        m.summary = summary == null ? "" : summary;
        m.image = image == null ? "" : image;
        m.url = url == null ? "" : url;
        m.internal = internal;
        m.created = created;
        m.updated = created;
        m.status = status;
        List<Message> box = mailboxes.get(mobile);
        if (box == null) {
            box = new ArrayList<Message>();
            mailboxes.put(mobile, box);
        }
        box.add(m);
        return m;
    }

    User phoneUser(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) return u;
        }
        User u = new User();
        u.id = "yd" + mobile;
        u.mobile = mobile;
        u.loginType = 7;
        u.displayUsername = mask(mobile);
        users.put(u.id, u);
        return u;
    }

    Session newSession(User u, String deviceId, boolean phone) {
        Session s = new Session();
        s.token = randomHex(16);
        s.userId = u.id;
        s.deviceId = deviceId;
        s.phone = phone;
        sessions.put(s.token, s);
        return s;
    }

    LoginRecord addLogin(User u, Device d, String gameId) {
        LoginRecord r = new LoginRecord();
        r.id = "l" + (++seq);
        r.userId = u.id;
        r.gameId = gameId == null ? "" : gameId;
        r.ip = "127.0.0.1";
        r.location = "本机";
        String name = d.info.get("device_name");
        r.deviceName = name == null || name.isEmpty() ? "Android" : name;
        r.deviceId = d.id;
        r.time = now();
        logins.add(r);
        return r;
    }

    JsonObject userJson(User u) {
        return o("id", u.id, "display_username", u.displayUsername, "login_type", u.loginType,
                "status", u.status, "nickname", u.nickname, "avatar", u.avatar, "gender", u.gender);
    }

    /** A game role of seed role_share.roles as the role-share replies carry it; "user" is its player. */
    JsonObject roleJson(String key) {
        JsonObject r = obj(obj(obj(seed, "role_share"), "roles"), key);
        return o("user_id", str(r, "user"), "host_id", str(r, "host_id"), "role_id", str(r, "role_id"),
                "role_info", o("host_name", str(r, "host_name"), "nickname", str(r, "nickname"), "grade", str(r, "grade"),
                        "type_id", str(r, "type_id"), "description", str(r, "description")),
                "channel_id", "", "client_type", 1);
    }

    /** Per-user seed data (user_data.ID.key), else the shared default (user_data."*".key). */
    JsonElement userData(String userId, String key) {
        JsonObject all = obj(seed, "user_data");
        JsonObject mine = all.has(userId) ? all.getAsJsonObject(userId) : null;
        if (mine != null && mine.has(key)) return mine.get(key).deepCopy();
        JsonObject def = all.has("*") ? all.getAsJsonObject("*") : null;
        return def != null && def.has(key) ? def.get(key).deepCopy() : null;
    }

    // ---- seed loading and time shifting ----

    static JsonObject loadSeed() {
        try {
            String path = System.getProperty("server.seed");
            File file = new File(path != null ? path : "stubs/server/seed.json");
            if (file.isFile()) {
                return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            }
            InputStream in = Store.class.getResourceAsStream("seed.json");
            if (in == null) in = Store.class.getResourceAsStream("/seed.json");
            if (in == null) throw new IllegalStateException("seed.json not found (set -Dserver.seed=PATH)");
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            try {
                return new JsonParser().parse(reader).getAsJsonObject();
            } finally {
                reader.close();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    private static void shiftTimes(JsonElement e, long now) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) shiftTimes(c, now);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (TIME_KEYS.contains(en.getKey()) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    long t = now - Math.round(v.getAsDouble() * 3600);
                    en.setValue(en.getKey().equals("consume_time")
                            ? new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t * 1000L)))
                            : new JsonPrimitive(t));
                } else {
                    shiftTimes(v, now);
                }
            }
        }
    }

    // ---- JSON helpers ----

    /** An object from key, value pairs; values go through Gson unless already JSON. */
    static JsonObject o(Object... kv) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            out.add((String) kv[i], v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return out;
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ---- crypto and small helpers ----

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String mask(String mobile) {
        return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0) return null;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }

    /** AES/ECB/PKCS5Padding with a raw key, as the client's AesCipher; null on any failure. */
    static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    static String md5Gbk(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("GBK")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form or query decoding as the client's CodecUtils.parseQueryString; null if a piece lacks '='. */
    static Map<String, String> parseQuery(String q) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (q == null || q.isEmpty()) return out;
        try {
            for (String piece : q.split("&")) {
                int eq = piece.indexOf('=');
                if (eq < 0) return null;
                out.put(java.net.URLDecoder.decode(piece.substring(0, eq), "UTF-8"),
                        java.net.URLDecoder.decode(piece.substring(eq + 1), "UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
        return out;
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
