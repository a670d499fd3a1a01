/*
 * Stand-in for the app's API server (api.service.example), its SMS sign-in host
 * (reg.login.example), its upload host (filepicker.example) and its game-center list, which can't
 * be had here. Written from the client's calls (ApiClient, AppListApi, FilePickerClient): every
 * endpoint computes its answer from the Store and the request.
 * Conventions: HTTP 200 with {code, msg}, code 0 = OK. 500 unknown device; 501 account session
 * invalid; 504 phone session invalid; 505 this device must be verified (verify_url, a page that
 * answers through the app's prompt() bridge); 506 the password is needed; 4xx plain errors.
 * SMS host: string "result" ("201" OK); params = hex(AES(device key, query)); login2's "msg" is
 * hex(AES(key, "ydAccount=..&ssn=..&token=..")).
 */
package com.netease.gamebox.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.gamebox.server.Servers.Req;
import com.netease.gamebox.server.Servers.Resp;
import com.netease.gamebox.server.Store.Comment;
import com.netease.gamebox.server.Store.Device;
import com.netease.gamebox.server.Store.Discussion;
import com.netease.gamebox.server.Store.LoginRecord;
import com.netease.gamebox.server.Store.Message;
import com.netease.gamebox.server.Store.Qr;
import com.netease.gamebox.server.Store.Session;
import com.netease.gamebox.server.Store.User;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import static com.netease.gamebox.server.Store.arr;
import static com.netease.gamebox.server.Store.now;
import static com.netease.gamebox.server.Store.o;
import static com.netease.gamebox.server.Store.obj;
import static com.netease.gamebox.server.Store.str;

/**
 * Holds every endpoint over one Store, st. The entry points are handle, sms and upload, and each
 * is synchronized on this Api, so a request reads and changes the store as one step; reset takes
 * the same lock. A handler returns only the fields it adds to the reply, or throws ApiError, and
 * handle turns either one into a code/msg body.
 */
final class Api {
    /**
     * Ends a request from any depth of a handler: handle puts code and the message into the reply,
     * still with HTTP 200, and adds verify_url only when verifyUrl was set, which only
     * checkVerified does.
     */
    static final class ApiError extends RuntimeException {
        final int code;
        String verifyUrl;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * Lifetimes measured against now() differences: a code lives 600, a new code for the same
     * number may be asked after 60, a QR code lives 300. They are in the units of now(), which the
     * 30 * 86400 window in safetyCheck shows to be seconds.
     */
    private static final long SMS_TTL = 600, SMS_INTERVAL = 60, QR_TTL = 300;
    /**
     * Kept so that every reset builds a fresh Store from the same seed.
     */
    private final JsonObject seedTemplate;
    /**
     * Replaced whole by reset. It is volatile so that a read outside the synchronized methods sees
     * the newest store.
     */
    volatile Store st;

    /**
     * retired is set up before this body runs, because field initializers come first, so this
     * first reset can use it; st is null here, so nothing is retired.
     */
    Api(JsonObject seed) {
        seedTemplate = seed;
        reset();
    }

    /** Devices of the stores before a reset: their apps belong to earlier tests, which a fresh server no longer serves. */
    private final Set<String> retired = new HashSet<String>();

    /**
     * Every device of the old store is added to retired before the store is swapped, so an app
     * still holding such an id gets 503 from handle rather than the 500 for an unknown device.
     * retired only grows.
     */
    synchronized void reset() {
        if (st != null) retired.addAll(st.devices.keySet());
        st = new Store(seedTemplate);
    }

    // ---- API host ----

    synchronized Resp handle(Req r) {
        // These two HTML pages come before the prefix and retired checks, so they need no
        // device_id.
        if (r.path.equals("/verify")) return verifyPage(r);
        if (r.path.equals("/api/other/guanai")) return guanaiPage(r);
        // Any other path outside /api/, such as a QR text opened in a browser, gets a page asking
        // the user to scan in the app, with the path escaped into it.
        if (!r.path.startsWith("/api/")) return Resp.html("请在应用内扫描此二维码", "<p>" + Servers.esc(r.path) + "</p>");
        // A device from before a reset is answered with 503 before any route is looked up.
        if (retired.contains(r.p("device_id"))) return Resp.json(503, o("code", 503, "msg", "服务器已重置"));
        try {
            // The route key is the method, a space, and the path, for example "POST
            // /api/other/feedback". A null from call means no route, and that one case also gets
            // HTTP 404.
            JsonObject out = call(r.method + " " + r.path, r);
            if (out == null) return Resp.json(404, o("code", 404, "msg", "接口不存在：" + r.method + " " + r.path));
            JsonObject reply = o("code", 0, "msg", "成功");
            // The handler's fields are copied after code and msg. JsonObject.add replaces a key
            // that is already present, so a handler that returns its own msg, as feedback does,
            // overrides the default text.
            for (Map.Entry<String, JsonElement> e : out.entrySet()) reply.add(e.getKey(), e.getValue());
            return Resp.json(200, reply);
        } catch (ApiError e) {
            // Only code, msg and perhaps verify_url reach the client, so anything else the handler
            // built is dropped. Store changes made before the throw are kept.
            JsonObject reply = o("code", e.code, "msg", e.getMessage());
            if (e.verifyUrl != null) reply.addProperty("verify_url", e.verifyUrl);
            return Resp.json(200, reply);
        }
    }

    /**
     * Maps each route key to its handler. Several short routes are inline: they call account(r)
     * only for its 501 check and ignore the result, then answer from the seed.
     */
    private JsonObject call(String key, Req r) {
        switch (key) {
            case "POST /api/session/init_device": return initDevice(r);
            case "POST /api/session/exchange_mobile_token": return exchangeToken(r);
            case "POST /api/session/prepare_login_mobile": return prepareLogin(r);
            case "POST /api/session/login_related_account": return loginRelated(r);
            case "GET /api/session/verify": return verifySession(r);
            case "POST /api/binding/bind_urs": return bindUrs(r);
            case "POST /api/binding/unbind_account": return unbind(r);
            case "POST /api/device_token/upload": return deviceToken(r);
            case "POST /api/other/error_report": return errorReport(r);
            case "GET /api/qrcode/scan": return scanQr(r, "game");
            case "GET /api/qrcode/scan_urs": return scanQr(r, "urs");
            case "POST /api/qrcode/confirm_login": return confirmQr(r, "game");
            case "POST /api/qrcode/confirm_urs_login": return confirmQr(r, "urs");
            case "GET /api/v2/security/features": account(r); return o("category_list", arr(st.seed, "security_features"));
            case "GET /api/security/safety_check": return safetyCheck(r);
            // Java evaluates arguments left to right, so a missing key gives 400 before the
            // session is checked.
            case "GET /api/security/outgoing": return o("url", link(obj(st.seed, "security_outgoing"), need(r, "key"), account(r)));
            case "GET /api/security/consume_records": return consumeRecords(r);
            case "GET /api/security/login_records": return loginRecords(r);
            case "POST /api/security/revoke_login_device": return revoke(r);
            case "GET /api/security/ecard_records": return ecardRecords(r);
            case "GET /api/security/ecard_balance": return ecardBalance(r);
            case "GET /api/config/app_data": return appData(r);
            case "GET /api/config/app_recommend": return appRecommend(r);
            case "GET /api/config/game_role_metas": account(r); return o("games", arr(st.seed, "games"));
            // userData may be absent or not an array; orEmpty turns either into an empty roles
            // list.
            case "GET /api/roles/list_recent": return o("roles", orEmpty(st.userData(account(r).id, "roles")));
            case "POST /api/user_info/update": return updateUser(r);
            case "POST /api/file_upload/token": return uploadToken(r);
            case "POST /api/other/feedback": return feedback(r);
            case "GET /api/v2/game_hotspot/get_main": return hotspotMain(r);
            case "GET /api/game_hotspot/get_daily_news": return dailyNews(r);
            case "GET /api/game_hotspot/get_announcements": account(r); return o("items", arr(hotspot(r), "announcements"));
            case "GET /api/articles/fetch_by_key": return articles(r);
            case "GET /api/game_hotspot/quiz_data": account(r); return o("data", arr(hotspot(r), "quiz"));
            case "GET /api/game_hotspot/outgoing": return o("target_url", link(obj(hotspot(r), "outgoing"), need(r, "key"), account(r)));
            case "GET /api/game_hotspot/get_discuss_info": return discussInfo(r);
            case "POST /api/game_hotspot/appraise_article": return appraiseArticle(r);
            case "POST /api/game_hotspot/appraise_comment": return appraiseComment(r, "discuss_id");
            case "POST /api/game_hotspot/comment_article": addComment(r, "discuss_id"); return o("msg", "评论成功");
            case "GET /api/discovery/list": return discoveryList(r);
            case "POST /api/discovery/vote/voting": return vote(r);
            case "POST /api/discovery/discussion/comment": return o("msg", "评论成功", "comment", addComment(r, "discussion_id"));
            case "GET /api/discovery/discussion/get_comments": return comments(r);
            case "POST /api/discovery/discussion/appraise_comment": return appraiseComment(r, "discussion_id");
            case "GET /api/mailbox/fetch_list": return mailbox(r);
            case "POST /api/mailbox/update_messages_status": return updateMessages(r);
            case "GET /api/ext_share/qrcode/scan": return scanShare(r);
            case "GET /api/role_share/share_by_me": return roleShares(r, true);
            case "GET /api/role_share/share_to_me": return roleShares(r, false);
            case "POST /api/role_share/delete": return deleteRoleShare(r);
            case "GET /api/role_share/rent_records": return rentRecords(r);
            default: return null;
        }
    }

    // ---- request checks ----

    private static String need(Req r, String name) {
        // null and empty both give 400 with the parameter name; a value of only spaces passes
        // here.
        String v = r.p(name);
        if (v == null || v.isEmpty()) throw new ApiError(400, "缺少参数：" + name);
        return v;
    }

    private Device device(Req r) {
        // 500 when the device_id is absent or not in the current store. A device from before a
        // reset never gets here, because handle answers it with 503.
        Device d = st.devices.get(need(r, "device_id"));
        if (d == null) throw new ApiError(500, "设备信息已失效，请重新打开应用");
        return d;
    }

    /** The account session T (the phone session counts too: for the phone account T = MT). */
    private User account(Req r) {
        Device d = device(r);
        Session s = st.sessions.get(r.p("token"));
        // 501 when the token is unknown, belongs to another device, or its user is no longer in
        // the store. Phone sessions pass as well, since the phone flag isn't checked.
        if (s == null || !s.deviceId.equals(d.id) || !st.users.containsKey(s.userId)) {
            throw new ApiError(501, "登录已失效，请重新登录");
        }
        return st.users.get(s.userId);
    }

    /** The phone-login session MT. */
    private User phone(Req r, String param) {
        Device d = device(r);
        Session s = st.sessions.get(r.p(param));
        // The session must carry the phone flag and belong to this device. Any failure is 504,
        // which the client tells apart from the 501 of account().
        if (s == null || !s.phone || !s.deviceId.equals(d.id)) throw new ApiError(504, "手机登录已失效，请重新登录");
        return st.users.get(s.userId);
    }

    /** 505 with a verify page when this user must verify this device first. */
    private void checkVerified(User u, Device d, String token) {
        // Nothing to do when the user needs no verification or has already verified this device.
        // Otherwise a ticket with a 12-hex-digit id is stored and 505 is thrown with the page URL
        // for that ticket.
        if (!u.needVerify || u.verified.contains(d.id)) return;
        Store.Verify v = new Store.Verify();
        v.id = Store.randomHex(12);
        v.userId = u.id;
        v.deviceId = d.id;
        // A null token tells verifyPage to create the session itself on confirmation; a non-null
        // token is handed back as it is.
        v.token = token;
        st.verifies.put(v.id, v);
        ApiError e = new ApiError(505, "为了您的帐号安全，请先验证身份");
        e.verifyUrl = "https://api.service.example/verify?ticket=" + v.id;
        throw e;
    }

    private boolean linked(User phoneUser, User u) {
        // True for the phone user itself or for an account bound to it through boundTo.
        return u.id.equals(phoneUser.id) || phoneUser.id.equals(u.boundTo);
    }

    // ---- A. device, sign-in, binding ----

    private JsonObject initDevice(Req r) {
        // Needs no session. It creates a device with random ids and a 16-byte AES key from
        // SecureRandom. The key goes back as hex, and the client uses it to encrypt its sms params
        // and decrypt login2's msg.
        Device d = new Device();
        d.id = "d" + Store.randomHex(8);
        d.ursId = "ud" + Store.randomHex(8);
        d.key = new byte[16];
        new java.security.SecureRandom().nextBytes(d.key);
        for (String k : Arrays.asList("device_brand", "device_name", "device_type", "device_model",
                "device_resolution", "system_name", "system_version")) {
            // Only the listed descriptive fields are kept, and only those that were sent.
            if (r.p(k) != null) d.info.put(k, r.p(k));
        }
        st.devices.put(d.id, d);
        return o("device", o("id", d.id, "urs_device_id", d.ursId, "key", Store.hex(d.key)));
    }

    /**
     * Serves the SMS host: login1 sends a code and login2 checks it. Answers are HTTP 200 with a
     * string result code, except for an unknown path on this host.
     */
    synchronized Resp sms(Req r) {
        Map<String, String> q = null;
        Device d = null;
        String id = r.p("id");
        for (Device x : st.devices.values()) {
            // The id may be the API device id or its urs_device_id.
            if (x.id.equals(id) || x.ursId.equals(id)) d = x;
        }
        if (d != null && r.p("params") != null) {
            byte[] plain = Store.aes(Cipher.DECRYPT_MODE, d.key, Store.unhex(r.p("params")));
            if (plain != null) q = Store.parseQuery(new String(plain, StandardCharsets.UTF_8));
        }
        // An unknown device, a missing params value, or params that don't decrypt (aes gives null)
        // all give 401. From here on q is non-null, and so is d.
        if (q == null) return result("401");
        String mobile = q.get("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) return result("412");
        for (User u : st.users.values()) {
            // A frozen account (status 2) on this number blocks both sending and checking.
            if (mobile.equals(u.mobile) && u.status == 2) return result("602");   // frozen
        }
        if (r.path.endsWith("/login1.do")) {
            Store.Sms last = st.sms.get(mobile);
            // Example: a code sent at 100 gives 416 to a request at 150, while one at 160 passes,
            // because 160 - 100 is not under 60. A new code replaces the stored one, so its
            // failure count starts again.
            if (last != null && now() - last.sentAt < SMS_INTERVAL) return result("416");
            Store.Sms s = new Store.Sms();
            s.mobile = mobile;
            s.code = Store.randomDigits(6);
            s.deviceId = d.id;
            s.sentAt = now();
            st.sms.put(mobile, s);
            st.lastCodes.put(mobile, s.code);
            System.out.println("[server] SMS to " + mobile + ": code " + s.code);
            return result("201");
        }
        if (!r.path.endsWith("/login2.do")) return Resp.json(404, o("result", "404"));
        Store.Sms s = st.sms.get(mobile);
        // 420 when no code is pending, the code was sent to another device, or it is older than
        // 600. Sent at 1000, a check at 1600 still passes and one at 1601 fails.
        if (s == null || !s.deviceId.equals(d.id) || now() - s.sentAt > SMS_TTL) return result("420");
        if (!s.code.equals(q.get("smscode"))) {
            // Wrong tries are counted on the pending code. Tries one to four give 413; the fifth
            // deletes the code and gives 415, so a new code must be sent.
            if (++s.failures >= 5) {
                st.sms.remove(mobile);
                return result("415");
            }
            return result("413");
        }
        // The code is used once, so sending it again gives 420. The 16-hex-digit ticket maps to
        // the mobile, and exchangeToken redeems it a single time. The reply string is encrypted
        // with the device key and hex-encoded into msg.
        st.sms.remove(mobile);
        st.phoneUser(mobile);
        String token = Store.randomHex(16);
        st.tickets.put(token, mobile);
        String reply = "ydAccount=" + Store.enc(mobile) + "&ssn=" + Store.enc(mobile) + "&token=" + token;
        byte[] enc = Store.aes(Cipher.ENCRYPT_MODE, d.key, reply.getBytes(StandardCharsets.UTF_8));
        return Resp.json(200, o("result", "201", "msg", Store.hex(enc)));
    }

    private static Resp result(String code) {
        return Resp.json(200, o("result", code));
    }

    private JsonObject exchangeToken(Req r) {
        Device d = device(r);
        // The mail suffix is stripped from urs_ssn, and what remains must be the mobile the ticket
        // was issued for, or 411. The ticket is removed only on success, so a failed exchange
        // leaves it usable.
        String ssn = need(r, "urs_ssn").replaceFirst("@mail\\.example$", "");
        String mobile = st.tickets.get(need(r, "urs_token"));
        if (mobile == null || !mobile.equals(ssn)) throw new ApiError(411, "登录凭证无效，请重新获取验证码");
        st.tickets.remove(r.p("urs_token"));
        User u = st.phoneUser(mobile);
        // Creates a phone session and a login record with an empty game id.
        Session s = st.newSession(u, d.id, true);
        st.addLogin(u, d, "");
        return o("session", o("token", s.token, "user", st.userJson(u)));
    }

    private JsonObject prepareLogin(Req r) {
        User me = phone(r, "token");
        JsonArray related = new JsonArray();
        for (User u : st.users.values()) {
            // Only accounts bound to this phone user are listed; the phone user itself comes back
            // as yd_user.
            if (me.id.equals(u.boundTo)) related.add(st.userJson(u));
        }
        return o("yd_user", st.userJson(me), "related_accounts", related);
    }

    private JsonObject loginRelated(Req r) {
        Device d = device(r);
        User me = phone(r, "token");
        User u = st.users.get(need(r, "related_user_id"));
        // The account must be the phone user or one bound to it; anything else, including an
        // unknown id, gives 404.
        if (u == null || !linked(me, u)) throw new ApiError(404, "该帐号未与当前手机关联");
        String pw = r.p("password");
        if (pw != null && !pw.isEmpty()) {
            // The password is compared case-insensitively with the stored MD5, so the client sends
            // the hash. A match makes this device trusted for later sign-ins without a password.
            if (u.pwMd5 == null || !u.pwMd5.equalsIgnoreCase(pw)) throw new ApiError(412, "帐号或密码错误");
            u.trusted.add(d.id);
        } else if (u.loginType != 7 && !u.trusted.contains(d.id)) {
            throw new ApiError(506, "请输入该帐号的密码");
        }
        // The device is trusted before this check, so a retry after a 505 needs no password.
        // loginType 7 accounts get a session with the phone flag, which phone() also accepts.
        checkVerified(u, d, null);
        Session s = st.newSession(u, d.id, u.loginType == 7);
        st.addLogin(u, d, "");
        return o("session", o("token", s.token, "user", st.userJson(u)));
    }

    private JsonObject verifySession(Req r) {
        Device d = device(r);
        // Needs two tokens: sdk_token is the phone session, and token is the account session being
        // checked.
        User me = phone(r, "sdk_token");
        Session s = st.sessions.get(r.p("token"));
        User u = s == null ? null : st.users.get(s.userId);
        // The account session must exist, be on this device and belong to an account linked to the
        // phone user; otherwise 506. If s is null, u is null too, so s is never read.
        if (u == null || !s.deviceId.equals(d.id) || !linked(me, u)) throw new ApiError(506, "登录已过期，请重新输入密码");
        // On a 505 the ticket keeps this token, so the verify page returns the same session. Each
        // successful check adds a login record.
        checkVerified(u, d, s.token);
        st.addLogin(u, d, "");
        return o("session", o("user", st.userJson(u)));
    }

    private JsonObject bindUrs(Req r) {
        Device d = device(r);
        User me = phone(r, "token");
        // For example " Player1 " becomes player1 with the mail suffix, while a name that already
        // contains @ is kept after trimming and lowercasing.
        String name = need(r, "username").trim().toLowerCase();
        if (!name.contains("@")) name = name + "@mail.example";
        User u = null;
        for (User x : st.users.values()) {
            // Matches case-insensitively among non-phone accounts (loginType not 7); if several
            // match, the last one iterated wins.
            if (x.loginType != 7 && name.equalsIgnoreCase(x.displayUsername)) u = x;
        }
        if (u == null) throw new ApiError(404, "帐号不存在");
        // An unknown name gives 404 before the password is even asked for. A wrong password gives
        // 412.
        if (u.pwMd5 == null || !u.pwMd5.equalsIgnoreCase(need(r, "password"))) throw new ApiError(412, "帐号或密码错误");
        // Binding again to the same phone is allowed; an account bound to another phone gives 409.
        if (u.boundTo != null && !u.boundTo.equals(me.id)) throw new ApiError(409, "该帐号已与其他手机关联");
        u.boundTo = me.id;
        u.trusted.add(d.id);
        return o("user", o("id", u.id, "display_username", u.displayUsername, "login_type", u.loginType, "status", u.status));
    }

    private JsonObject unbind(Req r) {
        User me = phone(r, "token");
        List<User> targets = new ArrayList<User>();
        // The ids are comma-separated and trimmed. All are checked before any change, so one bad
        // id leaves every account bound.
        for (String id : need(r, "user_ids").split(",")) {
            User u = st.users.get(id.trim());
            if (u == null || !me.id.equals(u.boundTo)) throw new ApiError(404, "帐号未与当前手机关联：" + id);
            targets.add(u);
        }
        for (User u : targets) {
            u.boundTo = null;
            // Unbinding also clears every trusted device of the account, not only this one, so the
            // next sign-in needs the password.
            u.trusted.clear();
        }
        return o();
    }

    private JsonObject deviceToken(Req r) {
        // Called only for its 504 check: the push token is stored on the device, not on the
        // session.
        phone(r, "token");
        device(r).pushToken = need(r, "device_token");
        return o();
    }

    private JsonObject errorReport(Req r) {
        Device d = device(r);
        String type = need(r, "error_type");
        if (!Arrays.asList("mobile_frozen", "mobile_change", "mobile_lock", "mobile_no_sms").contains(type)) {
            throw new ApiError(400, "不支持的问题类型");
        }
        // Every accepted report is logged as device, type and mobile number, before mobile_num is
        // required below. So a no_sms report without a number is logged even though it answers
        // 400.
        st.errorReports.add(d.id + " " + type + " " + (r.p("mobile_num") == null ? "" : r.p("mobile_num")));
        if (type.equals("mobile_no_sms")) {
            // "No code received": tells whether a code is waiting for this number.
            Store.Sms s = st.sms.get(need(r, "mobile_num"));
            // Tells whether a code for this number, sent to this device, is still within its
            // lifetime; SMS_TTL / 60 puts 10 minutes in the text.
            return o("msg", s != null && s.deviceId.equals(d.id) && now() - s.sentAt <= SMS_TTL
                    ? "验证码已发送至" + s.mobile + "，请留意短信，" + SMS_TTL / 60 + "分钟内有效"
                    : "该号码暂无待接收的验证码，请先点击发送获取验证码");
        }
        return o("msg", "已收到您的反馈，我们会尽快处理");
    }

    // ---- B. QR login ----

    Qr newQr(String kind, String gameId, String product, String actionType) {
        Qr q = new Qr();
        q.uuid = Store.randomHex(10);
        q.kind = kind;
        q.gameId = gameId;
        q.product = product;
        q.actionType = actionType;
        q.created = now();
        // A game QR carries only the uuid. A urs QR also carries the product and the action type,
        // escaped with Store.enc, and qr() later requires these to match what the scanner sends.
        q.text = kind.equals("game") ? "https://api.service.example/qr/game?uuid=" + q.uuid
                : "https://reg.login.example/qr/urs?u=" + q.uuid + "&p=" + Store.enc(product) + "&t=" + Store.enc(actionType);
        st.qrs.put(q.uuid, q);
        return q;
    }

    String qrText(String uuid) {
        Qr q = st.qrs.get(uuid);
        if (q != null) return q.text;
        // An unknown uuid that is a seeded ext_shares key gets a share text; anything else gives
        // null.
        return obj(st.seed, "ext_shares").has(uuid) ? "https://api.service.example/qr/share?uuid=" + uuid : null;
    }

    private Qr qr(Req r, String kind) {
        Qr q = st.qrs.get(need(r, "uuid"));
        if (q == null || !q.kind.equals(kind)) throw new ApiError(404, "二维码无效");
        // A urs code must also be scanned with its own product and action_type; a mismatch looks
        // just like an unknown code.
        if (kind.equals("urs") && (!q.product.equals(r.p("product")) || !q.actionType.equals(r.p("action_type")))) {
            throw new ApiError(404, "二维码无效");
        }
        // Being used is checked before age, so a confirmed code says so even after expiry. A
        // scanned but unconfirmed code may be scanned again.
        if (q.state.equals("confirmed")) throw new ApiError(410, "二维码已使用");
        if (now() - q.created > QR_TTL) throw new ApiError(410, "二维码已过期，请刷新后重试");
        return q;
    }

    private JsonObject scanQr(Req r, String kind) {
        device(r);
        // urs codes need an account session, while game codes only need a known device.
        if (kind.equals("urs")) account(r);
        Qr q = qr(r, kind);
        q.state = "scanned";
        // The game is looked up by gameId or else by product. With no seeded match, the product
        // stands in as id and name with a default icon.
        JsonObject game = findGame(q.gameId != null ? q.gameId : q.product);
        JsonObject g = game != null ? o("id", str(game, "id"), "name", str(game, "name"), "icon_url", str(game, "icon_url"))
                : o("id", q.product, "name", q.product, "icon_url", "https://cdn.example/img/game_default.png");
        return o("qrcode_info", o("uuid", q.uuid, "action", 1, "game", g));
    }

    private JsonObject confirmQr(Req r, String kind) {
        Device d = device(r);
        Session s = st.sessions.get(r.p("token"));
        // Any session of this device will do, phone or account; a missing or foreign token gives
        // 506.
        User u = s == null || !s.deviceId.equals(d.id) ? null : st.users.get(s.userId);
        if (u == null) throw new ApiError(506, "登录已过期，请重新输入密码");
        // The code is checked before verification, so an expired or used code gives 410 without
        // leaving a verify ticket behind.
        Qr q = qr(r, kind);
        checkVerified(u, d, s.token);
        q.state = "confirmed";
        q.confirmedBy = u.id;
        // The login record is tagged with the game id for game codes and with the product for urs
        // codes; appRecommend reads these tags.
        st.addLogin(u, d, kind.equals("game") ? q.gameId : q.product);
        return o("msg", "登录成功");
    }

    private JsonObject scanShare(Req r) {
        device(r);
        // Only the channel value gamebox is served; shares are seed entries keyed by uuid.
        if (!"gamebox".equals(r.p("channel"))) throw new ApiError(400, "不支持的渠道");
        JsonObject shares = obj(st.seed, "ext_shares");
        String uuid = need(r, "uuid");
        if (!shares.has(uuid)) throw new ApiError(404, "二维码无效");
        return o("qrcode_info", o("uuid", uuid, "share", shares.get(uuid)));
    }

    // ---- C. security, records, ecard ----

    private JsonObject safetyCheck(Req r) {
        Device d = device(r);
        User u = account(r);
        JsonArray items = new JsonArray();
        int score = 100;
        items.add(o("action", 3, "key", "mobile", "name", "手机绑定",
                "msg", u.mobile != null || u.boundTo != null ? "已绑定手机，可用手机找回帐号" : "未绑定手机"));
        int others = 0;
        for (LoginRecord rec : st.logins) {
            // Counts this user's logins in the last 30 days from other devices that have not been
            // revoked (flag 0).
            if (rec.userId.equals(u.id) && rec.flag == 0 && !rec.deviceId.equals(d.id) && now() - rec.time < 30 * 86400) others++;
        }
        if (others > 0) {
            // Takes 10 points per such login, capped at 30. For example, two of them, no nickname
            // and one seeded item with penalty 8 give 100 - 20 - 5 - 8 = 67, which is under 90 and
            // gets the warning summary.
            score -= Math.min(30, others * 10);
            items.add(o("action", 1, "key", "loginRecordQuery", "name", "登录记录", "msg", "近30天有" + others + "次其他设备登录，请确认是否本人操作"));
        } else {
            items.add(o("action", 3, "key", "loginRecordQuery", "name", "登录记录", "msg", "近30天没有其他设备登录"));
        }
        if (u.nickname.isEmpty()) {
            score -= 5;
            items.add(o("action", 3, "key", "profile", "name", "个人资料", "msg", "尚未设置昵称"));
        }
        for (JsonElement e : arr(st.seed, "safety_items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            // The seed item is deep-copied, so removing penalty keeps it out of the reply without
            // changing the seed.
            score -= item.has("penalty") ? item.remove("penalty").getAsInt() : 0;
            items.add(item);
        }
        score = Math.max(0, score);
        return o("total_score", score, "summary", score >= 90 ? "您的帐号很安全" : "您的帐号存在安全隐患，建议尽快处理", "items", items);
    }

    private JsonObject consumeRecords(Req r) {
        User u = account(r);
        String begin = need(r, "begin_date"), end = need(r, "end_date");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd"), full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<JsonObject> found = new ArrayList<JsonObject>();
        try {
            // begin_date and end_date only need to parse as yyyyMMdd. Each record's consume_time
            // is then reduced to the same form and compared as text, with both ends included,
            // which works because the digits have fixed width.
            day.parse(begin);
            day.parse(end);
            for (JsonElement e : orEmpty(st.userData(u.id, "consume_records"))) {
                JsonObject rec = e.getAsJsonObject();
                String date = day.format(full.parse(str(rec, "consume_time")));
                if (date.compareTo(begin) >= 0 && date.compareTo(end) <= 0) found.add(rec);
            }
        } catch (ParseException e) {
            // A consume_time in the seed that doesn't parse also gives 400 here.
            throw new ApiError(400, "日期格式错误");
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                // Newest first by string order, which matches time order for the yyyy-MM-dd
                // HH:mm:ss form.
                return str(b, "consume_time").compareTo(str(a, "consume_time"));
            }
        });
        // A page is the newest 10 records plus the rest of the last one's day; while older records
        // remain, last_record_date is the day before the page's oldest (the next end_date).
        String last = end;
        // Worked case: 13 records where the 10th, 11th and 12th share a day and the 13th is older.
        // size grows from 10 to 12, and last_record_date becomes the day before that day, so the
        // next call with that end_date begins at the 13th. With no records, size stays 0 and the
        // loop is skipped.
        int size = Math.min(found.size(), 10);
        while (size > 0 && size < found.size() && str(found.get(size), "consume_time").substring(0, 10)
                .equals(str(found.get(size - 1), "consume_time").substring(0, 10))) size++;
        // When everything fits, last_record_date stays the end_date that was sent. The parse below
        // can't fail, because this record already passed it during filtering.
        if (size < found.size()) {
            try {
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime(full.parse(str(found.get(size - 1), "consume_time")));
                c.add(java.util.Calendar.DATE, -1);
                last = day.format(c.getTime());
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return o("last_record_date", last, "consume_records", Servers.list(found.subList(0, size)));
    }

    private JsonObject loginRecords(Req r) {
        User u = account(r);
        List<LoginRecord> mine = new ArrayList<LoginRecord>();
        for (LoginRecord rec : st.logins) {
            // login_id, when given, narrows the list to that one record of the caller.
            if (rec.userId.equals(u.id) && (r.p("login_id") == null || rec.id.equals(r.p("login_id")))) mine.add(rec);
        }
        Collections.sort(mine, new Comparator<LoginRecord>() {
            @Override
            public int compare(LoginRecord a, LoginRecord b) {
                return Long.compare(b.time, a.time);
            }
        });
        // Pages of 10 by offset, newest first. With 23 records, cursor 20 gives the last 3 and an
        // empty cursor. A cursor past the end, such as 50, gives subList(23, 23), which is empty.
        int from = offset(r.p("cursor")), to = Math.min(mine.size(), from + 10);
        JsonArray out = new JsonArray();
        for (LoginRecord rec : mine.subList(Math.min(from, to), to)) {
            out.add(o("login_id", rec.id, "login_time", rec.time, "ip", rec.ip, "location", rec.location,
                    "game_id", rec.gameId, "device_name", rec.deviceName, "flag", rec.flag));
        }
        return o("cursor", to < mine.size() ? String.valueOf(to) : "", "login_records", out);
    }

    private JsonObject revoke(Req r) {
        Device d = device(r);
        User u = account(r);
        String id = need(r, "login_id");
        for (LoginRecord rec : st.logins) {
            if (rec.id.equals(id) && rec.userId.equals(u.id)) {
                // flag 1 takes the record out of the safetyCheck count.
                rec.flag = 1;
                if (!rec.deviceId.equals(d.id)) {
                    // Revoking a login from another device also ends all of this user's sessions
                    // there; the copy of values lets sessions be removed while looping. Revoking
                    // this device's own record keeps its sessions, and only the first matching
                    // record is changed.
                    for (Session s : new ArrayList<Session>(st.sessions.values())) {
                        if (s.userId.equals(u.id) && s.deviceId.equals(rec.deviceId)) st.sessions.remove(s.token);
                    }
                }
                return o("msg", "已下线该设备");
            }
        }
        throw new ApiError(404, "登录记录不存在");
    }

    private JsonObject ecardRecords(Req r) {
        User u = account(r);
        JsonArray all = orEmpty(st.userData(u.id, "ecard_records"));
        // Same 10-item offset paging as loginRecords. A cursor past the end skips the loop and
        // gives an empty cursor.
        int from = offset(r.p("cursor")), to = Math.min(all.size(), from + 10);
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) page.add(all.get(i));
        JsonElement footer = st.userData(u.id, "ecard_footer");
        return o("footer", footer == null ? "" : footer.getAsString(), "cursor", to < all.size() ? String.valueOf(to) : "",
                "ecard_records", page);
    }

    private JsonObject ecardBalance(Req r) {
        JsonElement b = st.userData(account(r).id, "ecard_balance");
        // A missing balance, or missing point fields, answer 0.
        JsonObject bal = b == null ? new JsonObject() : b.getAsJsonObject();
        return o("common_points", bal.has("common_points") ? bal.get("common_points") : 0,
                "consign_points", bal.has("consign_points") ? bal.get("consign_points") : 0,
                "special_points", arr(bal, "special_points"));
    }

    // ---- D. config, profile, upload, feedback ----

    private JsonObject appData(Req r) {
        device(r);
        JsonObject app = obj(st.seed, "app");
        // Works on a deep copy, and android is taken from that copy, so the changes land in the
        // reply and the seed stays as it is.
        JsonObject versions = obj(app, "client_version_data").deepCopy(), android = obj(versions, "android");
        // A client as new as the latest build (cvc >= version_code) is offered no download.
        if (android.has("version_code") && parseLong(r.p("cvc")) >= android.get("version_code").getAsLong()) android.addProperty("download_url", "");
        // A client older than min_version_code can't be used any longer: its version is not valid.
        if (android.has("min_version_code")) android.addProperty("valid", parseLong(r.p("cvc")) >= android.remove("min_version_code").getAsLong());
        return o("version", str(app, "version"), "game_data", arr(st.seed, "games"), "app_config", obj(app, "app_config"),
                "achievement_data", obj(app, "achievement_data"), "client_version_data", versions,
                "webview_inject", arr(app, "webview_inject"));
    }

    private JsonObject appRecommend(Req r) {
        User u = account(r);
        JsonArray games = new JsonArray();
        for (JsonElement e : arr(st.seed, "games")) {
            JsonObject g = e.getAsJsonObject();
            long last = 0;
            for (LoginRecord rec : st.logins) {
                // Only login records tagged with this game's id count, that is QR confirmations;
                // app sign-ins are tagged with an empty id. A game never logged into gives 0.
                if (rec.userId.equals(u.id) && rec.gameId.equals(str(g, "id"))) last = Math.max(last, rec.time);
            }
            games.add(o("id", str(g, "id"), "recommend", g.has("recommend") && g.get("recommend").getAsBoolean(), "last_login_time", last));
        }
        return o("games", games);
    }

    private JsonObject updateUser(Req r) {
        User u = account(r);
        String nickname = r.p("nickname"), avatar = r.p("avatar"), gender = r.p("gender");
        if (nickname != null) {
            nickname = nickname.trim();
            int width = 0;   // a CJK character counts as two Latin ones
            // A char at or above 0x2e80 counts 2 and any other counts 1. So abcd or two CJK
            // characters give width 4 and pass, three Latin letters or an empty name fail, and
            // seven CJK characters (14) fail.
            for (int i = 0; i < nickname.length(); i++) width += nickname.charAt(i) >= 0x2e80 ? 2 : 1;
            if (width < 4 || width > 12) throw new ApiError(400, "昵称为2-6个中文字符或4-12个英文字符");
        }
        int g = u.gender;
        if (gender != null) {
            try {
                g = Integer.parseInt(gender);
            } catch (NumberFormatException e) {
                g = -1;
            }
            // gender must be 0, 1 or 2, and non-numbers fall out here too. All checks come before
            // any field is set, so a bad gender leaves the nickname unchanged.
            if (g < 0 || g > 2) throw new ApiError(400, "性别参数错误");
        }
        if (nickname != null) u.nickname = nickname;
        if (avatar != null) u.avatar = avatar;
        // With no gender parameter, g still holds the current value, so this write changes
        // nothing.
        u.gender = g;
        return o("user", o("nickname", u.nickname, "id", u.id, "gender", u.gender, "avatar", u.avatar));
    }

    private JsonObject uploadToken(Req r) {
        User u = account(r);
        if (!"user_icon".equals(r.p("type"))) throw new ApiError(400, "不支持的上传类型");
        Store.Upload up = new Store.Upload();
        up.token = Store.randomHex(16);
        up.userId = u.id;
        // The token lasts 3600 from now and is checked by upload() against the Authorization
        // header.
        up.expires = now() + 3600;
        st.uploadTokens.put(up.token, up);
        return o("session", o("token", up.token, "expire_in", 3600));
    }

    private JsonObject feedback(Req r) {
        account(r);
        String content = need(r, "content").trim();
        // need already rejects an empty value; this catches content that was only spaces.
        if (content.isEmpty()) throw new ApiError(400, "请填写反馈内容");
        st.feedback.add(content);
        return o("msg", "感谢您的反馈");
    }

    // ---- E. news, articles, announcements, discussions ----

    private JsonObject hotspot(Req r) {
        JsonObject all = obj(st.seed, "hotspot");
        String game = need(r, "game_id");
        if (!all.has(game)) throw new ApiError(404, "该游戏暂无资讯");
        // Returns the seed object itself, not a copy, so callers that change it copy first, as
        // hotspotMain does.
        return all.getAsJsonObject(game);
    }

    private JsonObject hotspotMain(Req r) {
        account(r);
        JsonObject h = hotspot(r);
        JsonObject main = obj(h, "main").deepCopy();
        JsonArray groups = arr(h, "daily_news");
        JsonObject hot = obj(main, "hot_news");
        // The first daily_news group is the newest and fills hot_news; with no groups, the seeded
        // hot_news is left as it was.
        if (groups.size() > 0) {
            JsonObject newest = groups.get(0).getAsJsonObject();
            hot.add("timestamp", newest.get("create_time"));
            hot.add("items", arr(newest, "items"));
        }
        main.add("hot_news", hot);
        JsonObject ann = obj(main, "announcements");
        JsonArray first = new JsonArray();
        for (JsonElement e : arr(h, "announcements")) {
            // Only the first three announcements go to the main page; the full list is served by
            // its own route.
            if (first.size() < 3) first.add(e);
        }
        ann.add("items", first);
        main.add("announcements", ann);
        return main;
    }

    /** Groups newest first; cursor = the newest group id the client holds; the reply's cursor = the newest id. */
    private JsonObject dailyNews(Req r) {
        account(r);
        JsonArray groups = arr(hotspot(r), "daily_news"), out = new JsonArray();
        String cursor = r.p("cursor");
        for (JsonElement e : groups) {
            // Stops at the group the client already holds, or after 10. Example: groups g5 to g1
            // with cursor g3 give g5 and g4, and the reply cursor is g5. An absent or unknown
            // cursor gives the newest 10.
            if (str(e.getAsJsonObject(), "id").equals(cursor) || out.size() >= 10) break;
            out.add(e);
        }
        // With no groups, the cursor sent is echoed back (or empty when none was sent).
        return o("cursor", groups.size() > 0 ? str(groups.get(0).getAsJsonObject(), "id") : (cursor == null ? "" : cursor), "data", out);
    }

    private JsonObject articles(Req r) {
        account(r);
        JsonArray all = arr(obj(hotspot(r), "articles"), need(r, "key")), out = new JsonArray();
        long at = parseLong(r.p("publish_time"));
        boolean older = "1".equals(r.p("fetch_type"));
        for (JsonElement e : all) {
            long t = e.getAsJsonObject().get("publish_time").getAsLong();
            // fetch_type 1 takes articles older than publish_time. Otherwise it takes newer ones,
            // or any when publish_time is absent or not positive. At most 10 are taken, in seed
            // order.
            if (out.size() < 10 && (older ? t < at : at <= 0 || t > at)) out.add(e);
        }
        return o("data", out);
    }

    private JsonObject discussInfo(Req r) {
        User u = account(r);
        Discussion d = st.discussion(need(r, "discuss_id"));
        JsonArray list = new JsonArray();
        // Comments are stored oldest first, so walking back from the end gives the newest 20.
        for (int i = d.comments.size() - 1; i >= 0 && list.size() < 20; i--) list.add(commentJson(d.comments.get(i), u));
        return o("comments", list, "config", d.config, "appraise_count", counts(d.like, d.dislike, d.appraisals),
                "my_appraisement", mine(d.appraisals, u));
    }

    private JsonObject appraiseArticle(Req r) {
        User u = account(r);
        Discussion d = st.discussion(need(r, "discuss_id"));
        // The config flag enable_appraise_atricle must be present and true; absent counts as off.
        if (!d.config.has("enable_appraise_atricle") || !d.config.get("enable_appraise_atricle").getAsBoolean()) {
            throw new ApiError(403, "该文章暂不支持评价");
        }
        appraise(d.appraisals, u, need(r, "appraisement"));
        return o("msg", "评价成功");
    }

    private JsonObject appraiseComment(Req r, String idParam) {
        User u = account(r);
        Discussion d = st.discussion(need(r, idParam));
        String id = need(r, "comment_id");
        for (Comment c : d.comments) {
            if (c.id.equals(id)) {
                // The appraisal is recorded on the comment; the reply carries its new counts and
                // the caller's choice.
                appraise(c.appraisals, u, need(r, "appraisement"));
                return o("msg", "评价成功", "comment", commentJson(c, u));
            }
        }
        throw new ApiError(404, "评论不存在");
    }

    private static void appraise(Map<String, String> appraisals, User u, String value) {
        // Only like or dislike. Each user appraises once and can't change it later (409).
        if (!value.equals("like") && !value.equals("dislike")) throw new ApiError(400, "评价参数错误");
        if (appraisals.containsKey(u.id)) throw new ApiError(409, "您已经评价过了");
        appraisals.put(u.id, value);
    }

    private JsonObject addComment(Req r, String idParam) {
        User u = account(r);
        Discussion d = st.discussion(need(r, idParam));
        // Unlike the appraise flag, an absent enable_comment counts as on.
        if (d.config.has("enable_comment") && !d.config.get("enable_comment").getAsBoolean()) throw new ApiError(403, "评论已关闭");
        String text = need(r, "comment").trim();
        // 1 to 300 UTF-16 chars after trimming.
        if (text.isEmpty() || text.length() > 300) throw new ApiError(400, "评论须为1到300个字");
        Comment c = new Comment();
        // Ids come from the store-wide seq, so they are unique across all discussions.
        c.id = "c" + (++st.seq);
        c.userId = u.id;
        c.nickname = u.nickname.isEmpty() ? u.displayUsername : u.nickname;
        c.avatar = u.avatar;
        c.content = text;
        c.time = now();
        // Appended at the end, which keeps the list oldest first as discussInfo and comments
        // expect.
        d.comments.add(c);
        return commentJson(c, u);
    }

    /**
     * Newest first (the client puts a comment it posts on top), 20 a page; cursor = the id of the
     * oldest comment sent, so comments posted meanwhile don't shift the pages; the end repeats the
     * cursor it sent.
     */
    private JsonObject comments(Req r) {
        User u = account(r);
        Discussion d = st.discussion(need(r, "discussion_id"));
        String cursor = r.p("cursor") == null ? "" : r.p("cursor");
        // Worked case with 45 comments at positions 0 to 44. No cursor gives 44 down to 25, and
        // the cursor becomes the id at 25. Sending it gives 24 down to 5, then 4 down to 0, then
        // nothing with that same id echoed.
        int start = d.comments.size() - 1;
        if (!cursor.isEmpty()) {
            // Stays -1 unless the id is found, so the loop below sends nothing and the cursor is
            // echoed.
            start = -1;   // an unknown cursor: nothing more
            for (int i = 0; i < d.comments.size(); i++) {
                if (d.comments.get(i).id.equals(cursor)) start = i - 1;
            }
        }
        JsonArray out = new JsonArray();
        for (int i = start; i >= 0 && out.size() < 20; i--) {
            out.add(commentJson(d.comments.get(i), u));
            cursor = d.comments.get(i).id;
        }
        return o("comments", out, "cursor", cursor);
    }

    private JsonObject commentJson(Comment c, User viewer) {
        return o("id", c.id, "user_id", c.userId, "avatar", c.avatar == null ? "" : c.avatar, "nickname", c.nickname,
                "content", c.content, "create_time", c.time, "appraise_count", counts(c.like, c.dislike, c.appraisals),
                "my_appraisement", mine(c.appraisals, viewer));
    }

    private static JsonObject counts(int like, int dislike, Map<String, String> appraisals) {
        // Starts from the seeded counts passed in and adds each stored appraisal; any value other
        // than like counts as dislike, though appraise stores nothing else.
        for (String v : appraisals.values()) {
            if (v.equals("like")) like++;
            else dislike++;
        }
        return o("like", like, "dislike", dislike);
    }

    private static String mine(Map<String, String> appraisals, User u) {
        String v = appraisals.get(u.id);
        // The caller's own appraisal, or an empty string when there is none.
        return v == null ? "" : v;
    }

    // ---- discovery ----

    private JsonObject discovery(Req r) {
        JsonObject all = obj(st.seed, "discovery");
        String game = need(r, "game_id");
        // Per-game seed block keyed by game_id; 404 when the game has none.
        if (!all.has(game)) throw new ApiError(404, "该游戏暂无发现内容");
        return all.getAsJsonObject(game);
    }

    /** Newest first, 5 a page; cursor = how many the client has; the end repeats the cursor it sent. */
    private JsonObject discoveryList(Req r) {
        User u = account(r);
        JsonObject disc = discovery(r);
        JsonArray all = arr(disc, "items"), out = new JsonArray();
        // Offset paging, 5 per page, with the cursor clamped to the size. With 12 items, cursor 10
        // gives items 10 and 11 and cursor 12; a call with 12 then gives nothing and 12 again.
        int from = Math.min(offset(r.p("cursor")), all.size()), to = Math.min(all.size(), from + 5);
        for (int i = from; i < to; i++) out.add(discoveryItem(all.get(i).getAsJsonObject(), u));
        return o("cursor", String.valueOf(to), "items", out, "metas", obj(disc, "metas"));
    }

    private JsonObject discoveryItem(JsonObject seedItem, User u) {
        JsonObject item = seedItem.deepCopy();
        JsonObject info = obj(item, "info");
        if ("vote".equals(str(item, "type"))) {
            // Votes are keyed by item id across all games; an item with no votes yet uses an empty
            // map that isn't stored.
            Map<String, String> votes = st.votes.containsKey(str(item, "id")) ? st.votes.get(str(item, "id")) : new HashMap<String, String>();
            for (JsonElement e : arr(info, "options")) {
                JsonObject opt = e.getAsJsonObject();
                // Each option's amount is its seeded amount plus the stored votes for it.
                int n = opt.has("amount") ? opt.get("amount").getAsInt() : 0;
                for (String v : votes.values()) {
                    if (v.equals(str(opt, "id"))) n++;
                }
                opt.addProperty("amount", n);
            }
            String mineVote = votes.get(u.id);
            info.addProperty("vote_option_id", mineVote == null ? "" : mineVote);
            // A vote is valid only with an end_time later than now, and other item types are
            // always valid.
            info.addProperty("valid", info.has("end_time") && info.get("end_time").getAsLong() > now());
        } else {
            info.addProperty("valid", true);
        }
        return item;
    }

    private JsonObject vote(Req r) {
        User u = account(r);
        String voteId = need(r, "vote_id"), optionId = need(r, "option_id");
        for (JsonElement g : allDiscoveryItems()) {
            JsonObject item = g.getAsJsonObject();
            if (!voteId.equals(str(item, "id")) || !"vote".equals(str(item, "type"))) continue;
            JsonObject info = obj(item, "info");
            boolean known = false;
            // The option must belong to this vote (400) before the end time is checked (410) and
            // before a second vote by the same user is refused (409).
            for (JsonElement e : arr(info, "options")) known |= optionId.equals(str(e.getAsJsonObject(), "id"));
            if (!known) throw new ApiError(400, "投票选项不存在");
            if (info.get("end_time").getAsLong() <= now()) throw new ApiError(410, "投票已结束");
            Map<String, String> votes = st.votes.get(voteId);
            if (votes == null) st.votes.put(voteId, votes = new HashMap<String, String>());
            if (votes.containsKey(u.id)) throw new ApiError(409, "您已经投过票了");
            votes.put(u.id, optionId);
            // The reply re-renders the item, so it already counts the new vote.
            return o("msg", "投票成功", "item", discoveryItem(item, u));
        }
        throw new ApiError(404, "投票不存在");
    }

    private JsonArray allDiscoveryItems() {
        JsonArray out = new JsonArray();
        // Joins the items of every game's discovery block in seed order; vote uses the first vote
        // item with the id.
        for (Map.Entry<String, JsonElement> e : obj(st.seed, "discovery").entrySet()) out.addAll(arr(e.getValue().getAsJsonObject(), "items"));
        return out;
    }

    // ---- F. mailbox ----

    /**
     * Messages newest first. The cursor is "N-O": N the newest and O the oldest sequence number the
     * client holds. fetch_type 1 gives what is newer than N (flush when there is none before or
     * more than a page), fetch_type 2 what is older than O.
     */
    private JsonObject mailbox(Req r) {
        User me = phone(r, "token");
        List<Message> box = new ArrayList<Message>();
        // The mailbox is found by the phone user's mobile; deleted messages are left out before
        // paging.
        if (me.mobile != null && st.mailboxes.containsKey(me.mobile)) {
            for (Message m : st.mailboxes.get(me.mobile)) {
                if (!m.deleted) box.add(m);
            }
        }
        Collections.sort(box, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return b.seq - a.seq;
            }
        });
        String cursor = r.p("cursor");
        int newest = -1, oldest = -1;
        // A missing or malformed cursor leaves newest at -1, which makes the call a flush from the
        // newest message.
        if (cursor != null && cursor.matches("\\d+-\\d+")) {
            newest = Integer.parseInt(cursor.split("-")[0]);
            oldest = Integer.parseInt(cursor.split("-")[1]);
        }
        int type = "2".equals(r.p("fetch_type")) ? 2 : 1;
        List<Message> page = new ArrayList<Message>();
        boolean flush = newest < 0;
        for (Message m : box) {
            if (flush || (type == 1 ? m.seq > newest : m.seq < oldest)) page.add(m);
        }
        // More than 20 newer messages can't be sent in one page, so the reply becomes a flush: the
        // client drops what it holds and starts over from this page.
        if (type == 1 && page.size() > 20) flush = true;
        if (page.size() > 20) page = page.subList(0, 20);
        if (flush) {
            // Example: seqs 30 down to 1, with cursor 25-10 and fetch_type 1, give 30 to 26 and
            // cursor 30-10. Then fetch_type 2 gives 9 to 1 and cursor 30-1. An empty flush gives
            // 0-0.
            newest = page.isEmpty() ? 0 : page.get(0).seq;
            oldest = page.isEmpty() ? 0 : page.get(page.size() - 1).seq;
        } else if (type == 1) {
            if (!page.isEmpty()) newest = page.get(0).seq;
        } else if (!page.isEmpty()) {
            oldest = page.get(page.size() - 1).seq;
        }
        boolean more = false;
        // has_more is true while any message is older than the oldest one the client now holds.
        for (Message m : box) more |= m.seq < oldest;
        JsonArray out = new JsonArray();
        for (Message m : page) {
            out.add(o("id", m.id, "title", m.title, "abstract", m.summary, "image", m.image, "status", m.status,
                    "url", m.url, "internal", m.internal, "create_time", m.created, "update_time", m.updated));
        }
        return o("cursor", newest + "-" + oldest, "flush", flush, "has_more", more, "messages", out);
    }

    private JsonObject updateMessages(Req r) {
        User me = phone(r, "token");
        JsonArray ops;
        try {
            // Any parse error, or JSON that isn't an array, gives 400.
            ops = new JsonParser().parse(need(r, "operations")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(400, "operations 格式错误");
        }
        List<Message> box = me.mobile == null ? null : st.mailboxes.get(me.mobile);
        int done = 0;
        for (JsonElement e : ops) {
            JsonObject op = e.getAsJsonObject();
            for (Message m : box == null ? new ArrayList<Message>() : box) {
                if (m.id.equals(str(op, "id")) && !m.deleted) {
                    // Only an operation whose id matches a message that isn't deleted is applied:
                    // type 1 sets status 2 and type 2 deletes. Another type gives 400, yet
                    // operations applied earlier in the same call stay.
                    int t = op.get("type").getAsInt();
                    if (t == 1) m.status = 2;
                    else if (t == 2) m.deleted = true;
                    else throw new ApiError(400, "不支持的操作类型");
                    m.updated = now();
                    done++;
                }
            }
        }
        // count is the number of operations applied; unknown or deleted ids are skipped, and no
        // mailbox gives 0.
        return o("count", done);
    }

    // ---- G. role shares ----

    private boolean plays(User u, String roleKey) {
        // A role is the user's when its JSON user_id equals the user's id.
        return u.id.equals(str(st.roleJson(roleKey), "user_id"));
    }

    /** The shares of one game whose owner role (by me) or target role (to me) is the caller's. */
    private JsonObject roleShares(Req r, boolean byMe) {
        User u = account(r);
        String game = need(r, "game_id");
        JsonArray out = new JsonArray();
        for (Store.RoleShare s : st.roleShares) {
            // Shares of other games, and shares whose role on the chosen side isn't the caller's,
            // are skipped.
            if (!s.gameId.equals(game) || !plays(u, byMe ? s.ownerRole : s.targetRole)) continue;
            out.add(o("status", s.status, "share_id", s.id, "owner_info", st.roleJson(s.ownerRole),
                    "config", o("share_target", o("type", s.targetType, "role", st.roleJson(s.targetRole)),
                            "expire_time", s.expire, "limit", s.limit),
                    "online_status", s.online));
        }
        return o("shares", out);
    }

    /** The target of a share ends it; the share is gone for both sides. */
    private JsonObject deleteRoleShare(Req r) {
        User u = account(r);
        String id = need(r, "share_id");
        for (Store.RoleShare s : st.roleShares) {
            if (s.id.equals(id) && plays(u, s.targetRole)) {
                // The return right after the remove means the loop never goes on over the changed
                // list. Only the target's user can end a share; for an owner it gives 404.
                st.roleShares.remove(s);
                return new JsonObject();
            }
        }
        throw new ApiError(404, "该角色分享不存在");
    }

    /** Who rented the caller's roles of one game and when (seed role_share.rents). */
    private JsonObject rentRecords(Req r) {
        User u = account(r);
        String game = need(r, "game_id");
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(obj(st.seed, "role_share"), "rents")) {
            JsonObject rent = e.getAsJsonObject();
            // Keeps the seeded rents of this game whose owner role is the caller's.
            if (!game.equals(str(rent, "game_id")) || !plays(u, str(rent, "owner_role"))) continue;
            out.add(o("owner_info", st.roleJson(str(rent, "owner_role")), "renter_info", st.roleJson(str(rent, "renter_role")),
                    "from_time", rent.get("from_time"), "to_time", rent.get("to_time"), "share_target_type", rent.get("target_type")));
        }
        return o("records", out);
    }

    // ---- pages on the API host ----

    private Resp verifyPage(Req r) {
        Store.Verify v = st.verifies.get(r.p("ticket"));
        // An unknown ticket gets a page whose button only closes the window.
        if (v == null) return Resp.html("验证已失效", "<p>请返回应用重新操作。</p>" + button("close_window", "{}", "关闭"));
        User u = st.users.get(v.userId);
        // The first visit only asks; the link adds confirm=1, and that second visit does the
        // verification.
        if (!"1".equals(r.p("confirm"))) {
            return Resp.html("身份验证", "<p>帐号 " + Servers.esc(u.displayUsername) + " 正在新设备上登录，请确认是否本人操作。</p>"
                    + "<p><a href=\"/verify?ticket=" + v.id + "&amp;confirm=1\">是本人操作，继续</a></p>"
                    + button("close_window", "{}", "不是本人，关闭"));
        }
        // The device counts as verified for this user from now on, so checkVerified lets it
        // through.
        u.verified.add(v.deviceId);
        if (v.token == null) {
            Session s = st.newSession(u, v.deviceId, u.loginType == 7);
            // Storing the new token on the ticket means confirming the same ticket again returns
            // the same session instead of creating another.
            v.token = s.token;
            st.addLogin(u, st.devices.get(v.deviceId), "");
        }
        JsonObject data = o("token", v.token, "user", st.userJson(u));
        // data is turned into JSON text and that text is put under data as a string, so the bridge
        // receives something like {"data":"{\"token\":...}"}.
        String params = Store.GSON.toJson(o("data", Store.GSON.toJson(data)));
        return Resp.html("验证成功", "<p>验证成功，正在返回应用。</p>" + button("on_verify", params, "返回应用")
                + "<script>window.onload=function(){send('on_verify'," + params + ");};</script>");
    }

    private static String button(String action, String paramsJson, String label) {
        // send passes {action, params} as JSON through prompt(), which the app's bridge reads.
        // params goes into a single-quoted onclick attribute, so single quotes become &#39;. Each
        // button defines send again with the same body.
        return "<script>function send(a,p){prompt(JSON.stringify({action:a,params:p}));}</script>"
                + "<p><button onclick='send(\"" + action + "\"," + paramsJson.replace("'", "&#39;") + ")'>" + label + "</button></p>";
    }

    private Resp guanaiPage(Req r) {
        Session s = st.sessions.get(r.p("token"));
        User u = s == null ? null : st.users.get(s.userId);
        // Needs no device and no valid session: an unknown token greets the user as a guest, and
        // otherwise by nickname or display username, escaped.
        String who = u == null ? "游客" : u.nickname.isEmpty() ? u.displayUsername : u.nickname;
        return Resp.html("关爱中心", "<p>" + Servers.esc(who) + "，您好。这里提供帐号安全与游戏健康相关的帮助。</p>");
    }

    // ---- upload host and game center ----

    synchronized Resp upload(Req r) {
        // Accepts /<bucket>/file/new for POST and /<bucket>/file/<hex id> for GET; anything else
        // is 404.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/([^/]+)/file/(new/?|[0-9a-f]+)$").matcher(r.path);
        if (!m.matches()) return Resp.json(404, o("msg", "not found"));
        if (r.method.equals("POST") && m.group(2).startsWith("new")) {
            Store.Upload up = st.uploadTokens.get(r.header("Authorization"));
            // The Authorization header must be an unexpired upload token. The token isn't used up,
            // so it can upload again until it expires.
            if (up == null || up.expires < now()) return Resp.json(401, o("msg", "上传凭证无效或已过期"));
            if (r.body.length == 0) return Resp.json(400, o("msg", "文件为空"));
            String id = Store.randomHex(8);
            st.files.put(id, r.body);
            // The URL repeats the bucket segment of the request and a new 8-hex-digit id.
            return Resp.json(200, o("url", "http://filepicker.example/" + m.group(1) + "/file/" + id));
        }
        byte[] file = st.files.get(m.group(2));
        // A GET of new, or any method other than GET on an id, ends here as 404.
        if (!r.method.equals("GET") || file == null) return Resp.json(404, o("msg", "not found"));
        // The type is sniffed from the first bytes: FF D8 is JPEG, bytes 1 to 3 spelling PNG is
        // PNG, and anything else is a plain byte stream.
        boolean jpeg = file.length > 2 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8;
        boolean png = file.length > 4 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
        return new Resp(200, jpeg ? "image/jpeg" : png ? "image/png" : "application/octet-stream", file);
    }

    synchronized JsonObject gameCenter() {
        // The seed's gamecenter object is returned as it is, not copied.
        return obj(st.seed, "gamecenter");
    }

    // ---- small helpers ----

    private JsonObject findGame(String id) {
        // The first seeded game with this id, or null; findGame(null) matches nothing.
        for (JsonElement e : arr(st.seed, "games")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A seeded outgoing link for key, with the caller's token appended. */
    private static String link(JsonObject links, String key, User u) {
        if (!links.has(key)) throw new ApiError(404, "该功能暂未开放");
        String url = links.get(key).getAsString();
        // A URL that already has a query gets &uid=, one without gets ?uid=, with the user id
        // escaped by Store.enc.
        return url + (url.contains("?") ? "&" : "?") + "uid=" + Store.enc(u.id);
    }

    private static JsonArray orEmpty(JsonElement e) {
        // null or anything that isn't an array becomes a new empty array, so callers can loop over
        // it.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int offset(String cursor) {
        try {
            // null or empty gives 0 and negatives are raised to 0, so -5 gives 0; abc gives 400.
            return cursor == null || cursor.isEmpty() ? 0 : Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "cursor 参数错误");
        }
    }

    private static long parseLong(String s) {
        try {
            // null or empty gives 0; anything that isn't a number gives 400 quoting the value.
            return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "参数错误：" + s);
        }
    }
}
