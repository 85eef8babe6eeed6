/*
 * Wraps the app's backend HTTP API. Each public call builds a JSON body or a query string and
 * hands it to async, which runs the blocking request on a new thread and posts the callback to the
 * main looper. request sends through send, tries FALLBACK_BASE once if the first send throws, and
 * on a 401 or 403 clears the device token, registers again and resends once. Session fields, the
 * derived device id, the device token and the cached notice all live in one private
 * SharedPreferences file that every method shares. Device-scoped calls go through ensureDevice
 * first, so a device token exists before their body is built.
 */
package com.selvario.tapkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后端对接（用户系统 + 订单/VIP + 脚本市场 + 公告 + 分享 + 后台管理）。
 *
 * 每台设备生成稳定的设备 id（ANDROID_ID + 机型特征 的哈希），
 * 并向后端领取设备 token，随请求一起发送。
 *
 * 网络请求在子线程执行，回调切回主线程（Android 主线程禁网络）。
 */
public class Net {
    /**
     * Primary host. request falls back to FALLBACK_BASE only while base(c) still equals this
     * constant.
     */
    public static final String DEFAULT_BASE = "https://api.service.example";
    private static final String FALLBACK_BASE = "https://fallback.service.example";
    public static final String PREF = "tapkit_net";
    /**
     * Stops registration from nesting. ensureDeviceBlocking calls request, and request skips its
     * own registration check while this flag is set; recoverDevice also returns early when it is
     * set. volatile makes the flag visible across the worker threads that async starts.
     */
    private static volatile boolean _regInFlight = false;

    public static String base(Context c) {
        String b = DEFAULT_BASE.trim();
        // 强制 https（防止协议降级）
        if (b.startsWith("http://")) b = "https://" + b.substring(7);
        if (!b.startsWith("https://")) b = "https://" + b;
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }
    public static void setBase(Context c, String b) { /* ignored — 统一 DEFAULT_BASE */ }

    /**
     * Every key used here shares this one file: token, user, nick, vip, vipUntil, device,
     * device_token and notice.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    public static String token(Context c) { return prefs(c).getString("token", ""); }
    public static String user(Context c) { return prefs(c).getString("user", ""); }
    /**
     * Uses the user name when no nick has been stored.
     */
    public static String nick(Context c) { String n = prefs(c).getString("nick", ""); return n.isEmpty() ? user(c) : n; }
    public static boolean vip(Context c) { return prefs(c).getBoolean("vip", false); }
    public static long vipUntil(Context c) { return prefs(c).getLong("vipUntil", 0); }
    /**
     * Logged-in status depends only on a non-empty session token, not on user or vip.
     */
    public static boolean logged(Context c) { return !token(c).isEmpty(); }
    /**
     * Clears only the session fields. The device id, device token and notice survive, so
     * device-scoped calls keep working after logout. async also calls this after a 401.
     */
    public static void logout(Context c) {
        prefs(c).edit().remove("token").remove("user").remove("nick").remove("vip").remove("vipUntil").apply();
    }

    /** 设备 id：ANDROID_ID 与机型特征的哈希，首次生成后缓存 */
    public static String deviceId(Context c) {
        SharedPreferences sp = prefs(c);
        String did = sp.getString("device", "");
        if (did != null && !did.isEmpty()) return did;
        // If reading ANDROID_ID throws, combo keeps the fixed text "unknown" and the id is derived
        // from that text.
        String combo = "unknown";
        try {
            String base = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID becomes empty, so the id still varies with model and manufacturer.
            if (base == null) base = "";
            combo = base + "|" + Build.MODEL + "|" + Build.MANUFACTURER;
        } catch (Exception ignored) {}
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(("tapkit-dev-" + combo).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Keeps only the first 16 of the 32 digest bytes, which gives a 32-character lowercase
            // hex id.
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i]));
            did = sb.toString();
        } catch (Exception e) {
            // If hashing fails, the id becomes "unk" followed by the absolute String.hashCode of
            // combo.
            did = "unk" + Math.abs(combo.hashCode());
        }
        // apply writes to disk in the background, but the in-memory prefs hold the value at once,
        // so the next call returns through the early exit.
        prefs(c).edit().putString("device", did).apply();
        return did;
    }

    public static String adminKey(Context c) { return AdminKeyStore.read(c); }
    public static void setAdminKey(Context c, String k) {
        // A null key is stored as an empty string; any other key is trimmed first.
        AdminKeyStore.save(c, k == null ? "" : k.trim());
    }
    public static String cachedNotice(Context c) {
        // Any failure while reading gives an empty notice. Only refreshNotice writes this value.
        try { return prefs(c).getString("notice", ""); } catch (Throwable t) { return ""; }
    }

    // ---- 回调 ----
    public interface Cb { void done(boolean ok, JSONObject data, String err); }

    /** 获取设备 token 的异步回调 */
    public interface DevCb { void ready(String dtoken, String err); }

    /** 取已保存的设备 token */
    public static String deviceToken(Context c) { return prefs(c).getString("device_token", ""); }
    /**
     * null is stored as an empty string, which deviceToken, request and send all treat as having
     * no token.
     */
    public static void saveDeviceToken(Context c, String t) {
        prefs(c).edit().putString("device_token", t == null ? "" : t).apply();
    }

    /**
     * 静默注册设备：不触发任何购买/支付流程。
     * 若本机已有 token 立即回调；否则 POST /api/device/register 领新 token 并保存。
     * 此方法不弹 UI，不走支付路径。
     */
    public static void ensureDevice(Context c, DevCb cb) {
        // On this path the callback runs synchronously on the caller's thread. On the network path
        // async delivers it on the main thread.
        String t = deviceToken(c);
        if (!t.isEmpty()) { cb.ready(t, null); return; }
        JSONObject b = new JSONObject();
        try { b.put("device", deviceId(c)); } catch (Exception ignored) {}
        // Inside request, an empty device token triggers ensureDeviceBlocking before this POST is
        // sent, so a token may already be saved by then. The dtoken in this response then
        // overwrites it.
        async(c, "/api/device/register", "POST", b, new MultiCallback(4, c, cb));
    }

    /** ensureDevice's registration result. */
    public static void onDeviceReady(Context c, DevCb cb, boolean ok, JSONObject d, String err) {
        // The token is read only when async reports success, meaning a 2xx status and ok true
        // in the body. Otherwise the error from async is passed on, or a generic retry message
        // when that error is empty.
        String tok = (ok && d != null) ? d.optString("dtoken", "") : "";
        if (!tok.isEmpty()) { saveDeviceToken(c, tok); cb.ready(tok, null); }
        else cb.ready(null, err != null && !err.isEmpty() ? err : "请稍后重试，或登录账号后再试");
    }

    /**
     * 同步注册设备并保存拿到的设备 token（须在后台线程调用）。
     * 失败不抛异常。
     */
    private static void ensureDeviceBlocking(Context c) {
        try {
            JSONObject b = new JSONObject();
            b.put("device", deviceId(c));
            // Both callers set _regInFlight before calling this. The nested request therefore
            // skips its own registration check and goes straight to send.
            JSONObject r = request(c, "/api/device/register", "POST", b);
            // Unlike async, this checks only the body's ok flag and ignores the HTTP status stored
            // in _http.
            if (r != null && r.optBoolean("ok", false)) {
                String tok = r.optString("dtoken", "");
                if (!tok.isEmpty()) saveDeviceToken(c, tok);
            }
        } catch (Exception ignored) {}
    }

    public static void async(Context c, String path, String method, JSONObject body, Cb cb) {
        async(c, path, method, body, "", cb);
    }

    public static void async(Context c, String path, String method, JSONObject body, String adminKey, Cb cb) {
        // The worker thread keeps the application context rather than the context that was passed
        // in.
        final Context app = c.getApplicationContext();
        // The Handler is bound to the main looper, so callers on any thread get their callback on
        // the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // data starts as an empty object, so the callback still gets a non-null JSONObject
            // when request throws.
            JSONObject data = new JSONObject();
            boolean ok = false;
            String err;
            try {
                data = request(app, path, method, body, adminKey);
                // send adds _http to every parsed response; 0 here means the field is missing.
                int http = data.optInt("_http", 0);
                // Success needs both a 2xx status and ok true in the body. For example, 200 with
                // {"ok":false,"err":"x"} fails with err "x", and a 502 with no JSON body fails
                // with "网络异常 (502)".
                if (http >= 200 && http < 300 && data.optBoolean("ok", false)) ok = true;
                err = ok ? "" : data.optString("err", "网络异常 (" + http + ")");
                // 登录失效时清掉本地会话
                if (http == 401 && err != null && err.contains("登录已失效")) logout(app);
            } catch (Exception e) {
                // Every exception, including timeouts and a failed fallback attempt, becomes this
                // fixed message, and data stays the empty object.
                err = "网络连接不稳定，请检查网络后重试";
            }
            final boolean resOk = ok;
            final JSONObject resData = data;
            final String resErr = err;
            // The callback runs exactly once for each call, always on the main thread.
            main.post(() -> cb.done(resOk, resData, resErr));
        }).start();
    }

    /**
     * The session and device headers are added by send, not by these arguments.
     */
    public static void me(Context c, Cb cb) { async(c, "/api/me", "GET", null, cb); }
    public static void plans(Context c, Cb cb) { async(c, "/api/plans", "GET", null, cb); }

    /**
     * 注册：发 /api/register，成功后保存会话。
     */
    public static void register(Context c, String user, String pass, String nick, Cb cb) {
        JSONObject b = new JSONObject();
        try {
            b.put("user", user);
            b.put("pass", pass);
            b.put("nick", nick);
            b.put("device", deviceId(c));
        } catch (Exception ignored) {}
        async(c, "/api/register", "POST", b, (ok, d, err) -> {
            // If the response has no token, optString gives an empty string and logged() stays
            // false. The saved nick is user when nick is empty, vip starts false and vipUntil
            // starts at 0.
            if (ok) saveSession(c, d.optString("token"), user, nick.isEmpty() ? user : nick, false, 0);
            cb.done(ok, d, err);
        });
    }

    /**
     * 登录：发 /api/login，成功后保存会话。
     */
    public static void login(Context c, String user, String pass, Cb cb) {
        JSONObject b = new JSONObject();
        try {
            b.put("user", user);
            b.put("pass", pass);
            b.put("device", deviceId(c));
        } catch (Exception ignored) {}
        async(c, "/api/login", "POST", b, new NetReadyCallback(cb, c, user));
    }

    /** login's result. */
    public static void onLoginResult(Context c, String user, Cb cb, boolean ok, JSONObject d, String err) {
        // Restores vip and vipUntil from the response, defaulting to false and 0. nick
        // defaults to user.
        if (ok) saveSession(c, d.optString("token"), user, d.optString("nick", user),
            d.optBoolean("vip", false), d.optLong("vipUntil", 0));
        cb.done(ok, d, err);
    }

    /**
     * Changes only the VIP fields and leaves the session token as it is.
     */
    public static void saveLocalVip(Context c, boolean vip, long vipUntil) {
        prefs(c).edit().putBoolean("vip", vip).putLong("vipUntil", vipUntil).apply();
    }

    /**
     * The edit is visible to the next prefs read at once, so the next send already attaches the
     * new Bearer token.
     */
    public static void saveSession(Context c, String token, String user, String nick, boolean vip, long vipUntil) {
        prefs(c).edit()
            .putString("token", token)
            .putString("user", user)
            .putString("nick", nick)
            .putBoolean("vip", vip)
            .putLong("vipUntil", vipUntil)
            .apply();
    }

    /**
     * 创建购买订单：先确保拿到设备 token（没有则先后台注册），再带 dtoken 下单。
     */
    public static void buy(Context c, String plan, Cb cb) {
        // A null dtoken means registration failed. The caller then gets ok=false, an empty object
        // and the registration error text, and no order request is sent.
        ensureDevice(c, new NetReadyCallback(c, plan, 2, cb));
    }
    public static void buyWithToken(Context c, String plan, String dtoken, String err, Cb cb) {
        if (dtoken == null) { cb.done(false, new JSONObject(), err); return; }
        JSONObject b = new JSONObject();
        // The device id and dtoken go in the body as well as in the X-Device headers that send
        // adds.
        try { b.put("plan", plan); b.put("device", deviceId(c)); b.put("dtoken", dtoken); }
        catch (Exception ignored) {}
        async(c, "/api/order", "POST", b, cb);
    }

    // ---- 带设备 token 的请求 ----

    /** 拿我的订单列表。带 device + dtoken。 */
    public static void orders(Context c, Cb cb) {
        ensureDevice(c, new NetCallbackAdapter(cb, c, 0));
    }
    public static void ordersWithToken(Cb cb, Context c, String dtoken, String err) {
        if (dtoken == null) { cb.done(false, new JSONObject(), err); return; }
        // The device id and token are appended as plain query parameters without Uri.encode.
        async(c, "/api/orders?device=" + deviceId(c) + "&dtoken=" + dtoken, "GET", null, cb);
    }

    /** 查询单笔订单状态。 */
    public static void orderStatus(Context c, String no, Cb cb) {
        ensureDevice(c, new NetReadyCallback(c, no, cb));
    }
    public static void orderStatusWithToken(Context c, String no, String dtoken, String err, Cb cb) {
        if (dtoken == null) { cb.done(false, new JSONObject(), err); return; }
        // The order number is placed in the path exactly as given.
        async(c, "/api/order/" + no + "?device=" + deviceId(c) + "&dtoken=" + dtoken, "GET", null, cb);
    }

    /** 删除订单。 */
    public static void deleteOrder(Context c, String no, Cb cb) {
        ensureDevice(c, new NetReadyCallback(c, no, 0, cb));
    }
    public static void deleteOrderWithToken(Context c, String no, String dtoken, String err, Cb cb) {
        if (dtoken == null) { cb.done(false, new JSONObject(), err); return; }
        JSONObject b = new JSONObject();
        try { b.put("no", no); b.put("device", deviceId(c)); b.put("dtoken", dtoken); }
        catch (Exception ignored) {}
        async(c, "/api/order/delete", "POST", b, cb);
    }

    /** 兑换码兑换。 */
    public static void redeem(Context c, String code, Cb cb) {
        ensureDevice(c, new NetReadyCallback(c, code, 3, cb));
    }
    public static void redeemWithToken(Context c, String code, String dtoken, String err, Cb cb) {
        if (dtoken == null) { cb.done(false, new JSONObject(), err); return; }
        JSONObject b = new JSONObject();
        try { b.put("code", code); b.put("device", deviceId(c)); b.put("dtoken", dtoken); }
        catch (Exception ignored) {}
        async(c, "/api/redeem", "POST", b, cb);
    }

    /** 查设备 VIP 状态。 */
    public static void deviceVip(Context c, Cb cb) {
        ensureDevice(c, new NetCallbackAdapter(c, cb));
    }
    public static void deviceVipWithToken(Cb cb, Context c, String dtoken, String err) {
        if (dtoken == null) { cb.done(false, new JSONObject(), err); return; }
        JSONObject b = new JSONObject();
        try { b.put("device", deviceId(c)); b.put("dtoken", dtoken); } catch (Exception ignored) {}
        async(c, "/api/device/vip", "POST", b, cb);
    }

    /** 绑定设备。 */
    public static void deviceBind(Context c, Cb cb) {
        ensureDevice(c, new NetCallbackAdapter(cb, c, 2));
    }
    public static void deviceBindWithToken(Cb cb, Context c, String dtoken, String err) {
        if (dtoken == null) { cb.done(false, new JSONObject(), err); return; }
        JSONObject b = new JSONObject();
        try { b.put("device", deviceId(c)); b.put("dtoken", dtoken); } catch (Exception ignored) {}
        async(c, "/api/device/bind", "POST", b, cb);
    }

    /**
     * A POST with an empty object, so send still writes "{}" as the body.
     */
    public static void myScripts(Context c, Cb cb) { async(c, "/api/my/scripts", "POST", new JSONObject(), cb); }

    public static void chatMine(Context c, long since, Cb cb) {
        // since is appended as a decimal number.
        async(c, "/api/chat/mine?since=" + since, "GET", null, cb);
    }
    public static void chatSend(Context c, String text, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("text", text); } catch (Exception ignored) {}
        async(c, "/api/chat/send", "POST", b, cb);
    }
    public static void feedbackMine(Context c, Cb cb) {
        async(c, "/api/feedback/mine", "GET", null, cb);
    }
    public static void feedbackSend(Context c, String kind, String text, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("kind", kind); b.put("text", text); } catch (Exception ignored) {}
        async(c, "/api/feedback", "POST", b, cb);
    }

    public static void scriptDetail(Context c, long id, String pwd, Cb cb) {
        // The device id and password are URL-encoded. A null or blank pwd adds no pwd parameter.
        // For example, id 7 with pwd " ab " gives "/api/script/7?device=…&pwd=ab".
        String path = "/api/script/" + id + "?device=" + Uri.encode(deviceId(c));
        if (pwd != null && !pwd.trim().isEmpty()) path += "&pwd=" + Uri.encode(pwd.trim());
        async(c, path, "GET", null, cb);
    }

    // ---- 脚本市场（含私密校验 / 分享码取回）----
    public static void market(Context c, String q, Cb cb) {
        // A null or blank query requests the unfiltered list. Otherwise the query is trimmed and
        // encoded.
        async(c, "/api/scripts" + (q == null||q.trim().isEmpty() ? "" : "?q=" + Uri.encode(q.trim())), "GET", null, cb);
    }
    public static void shareGet(Context c, String code, Cb cb) {
        // The code is trimmed and upper-cased before encoding, so " ab12 " and "AB12" fetch the
        // same share.
        async(c, "/api/share/" + Uri.encode(code.trim().toUpperCase()), "GET", null, cb);
    }
    public static void shareCreate(Context c, String name, String note, String payload, Cb cb) {
        JSONObject b = new JSONObject();
        // A null note is sent as an empty string; name and payload are sent as given.
        try { b.put("name", name); b.put("note", note == null ? "" : note); b.put("payload", payload); } catch (Exception ignored) {}
        async(c, "/api/share", "POST", b, cb);
    }

    // ---- 推广公告 ----
    public static void refreshNotice(Context c, Cb cb) {
        async(c, "/api/notice", "GET", null, new NetCallbackAdapter(c, cb));
    }

    /** refreshNotice's result. */
    public static void onNoticeLoaded(Context c, Cb cb, boolean ok, JSONObject d, String err) {
        // Only a non-empty text replaces the cached notice. An empty text keeps the previous
        // cachedNotice value.
        if (ok) { String t = d.optString("text", ""); if (!t.isEmpty()) prefs(c).edit().putString("notice", t).apply(); }
        cb.done(ok, d, err);
    }

    // ---- APP 版本检测 ----
    public static void version(Context c, Cb cb) {
        // recoverDevice never retries this path.
        async(c, "/api/version?app=client", "GET", null, cb);
    }

    // ---- 后台管理 ----
    public static void adminUsers(Context c, String key, int page, int size, String q, Cb cb) {
        // page and size are appended unchecked. q is encoded, and is left out when null or empty.
        String path = "/api/admin/users?page=" + page + "&size=" + size;
        if (q != null && !q.isEmpty()) path += "&q=" + Uri.encode(q);
        // The key travels only in the X-Admin-Key header that send sets.
        async(c, path, "GET", null, key, cb);
    }
    public static void adminOrders(Context c, String key, Cb cb) { async(c, "/api/admin/orders", "GET", null, key, cb); }
    public static void adminConfirm(Context c, String key, String orderNo, Cb cb) {
        JSONObject b = new JSONObject(); try { b.put("no", orderNo); } catch (Exception ignored) {}
        async(c, "/api/admin/confirm", "POST", b, key, cb);
    }
    public static void adminCards(Context c, String key, int vipDays, Cb cb) {
        // The days parameter is added only for positive vipDays, so 0 or a negative value sends no
        // filter.
        String path = "/api/admin/cards" + (vipDays > 0 ? "?days=" + vipDays : "");
        async(c, path, "GET", null, key, cb);
    }
    public static void adminCardsGen(Context c, String key, int days, int count, Cb cb) {
        JSONObject b = new JSONObject(); try { b.put("days", days); b.put("count", count); } catch (Exception ignored) {}
        async(c, "/api/admin/cards/gen", "POST", b, key, cb);
    }
    public static void adminFeedback(Context c, String key, Cb cb) { async(c, "/api/admin/feedback", "GET", null, key, cb); }
    public static void adminFeedbackReply(Context c, String key, int id, String text, Cb cb) {
        JSONObject b = new JSONObject(); try { b.put("id", id); b.put("text", text); } catch (Exception ignored) {}
        async(c, "/api/admin/feedback/reply", "POST", b, key, cb);
    }
    public static void adminChats(Context c, String key, Cb cb) { async(c, "/api/admin/chat", "GET", null, key, cb); }
    // history of one conversation
    public static void adminChat(Context c, String key, int uid, Cb cb) { async(c, "/api/admin/chat/" + uid, "GET", null, key, cb); }
    // admin reply to user
    public static void adminChatSend(Context c, String key, int uid, String text, Cb cb) {
        JSONObject b = new JSONObject(); try { b.put("userId", uid); b.put("text", text); } catch (Exception ignored) {}
        async(c, "/api/admin/chat/send", "POST", b, key, cb);
    }
    public static void adminStats(Context c, String key, Cb cb) { async(c, "/api/admin/stats", "GET", null, key, cb); }
    public static void adminDaily(Context c, String key, int days, Cb cb) { async(c, "/api/admin/stats/daily?days=" + days, "GET", null, key, cb); }

    // ---- 我的脚本（发布 / 更新）----
    public static void publish(Context c, String name, String note, String tag, String payload,
                               boolean priv, String privPwd, boolean allowEdit, int expiryDays, Cb cb) {
        JSONObject b = new JSONObject();
        // Booleans are sent as 1 or 0, and a negative expiry is clamped to 0; for example, -3
        // sends ttlDays 0.
        try { b.put("name", name); b.put("note", note); b.put("tag", tag); b.put("payload", payload);
              b.put("enc", priv?1:0); b.put("pwd", privPwd==null?"":privPwd.trim());
              b.put("allowEdit", allowEdit?1:0); b.put("ttlDays", Math.max(0, expiryDays));
        } catch (Exception ignored) {}
        async(c, "/api/publish", "POST", b, cb);
    }
    public static void publishUpdate(Context c, long id, boolean allowEdit, int expiryDays,
                                     String changePwd, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("id", id); b.put("allowEdit", allowEdit?1:0);
              b.put("ttlDays", Math.max(0, expiryDays));
              // A null password is sent as an empty string; any other password is trimmed.
              b.put("pwd", changePwd==null?"":changePwd.trim());
        } catch (Exception ignored) {}
        async(c, "/api/publish/update", "POST", b, cb);
    }

    // ---- 卸载统计 ----
    public static void scriptUninstall(Context c, String sid) {
        // A null or blank sid returns before any device or network work.
        if (sid == null || sid.trim().isEmpty()) return;
        ensureDevice(c, new MultiCallback(4, c, sid));
    }
    public static void scriptUninstallWithToken(Context c, String sid, String dtoken, String err) {
        // Fire-and-forget: a failed registration drops the report silently, and the result
        // callback does nothing.
        if (dtoken == null) return;
        JSONObject b = new JSONObject();
        try { b.put("device", deviceId(c)); b.put("dtoken", dtoken); b.put("sid", sid.trim()); }
        catch (Exception ignored) {}
        async(c, "/api/script/uninstall", "POST", b, new NetDoneCallback(0));
    }
    public static void onScriptUninstalled(boolean ok, JSONObject d, String err) { }

    // ---- 安装量统计 ----
    public static void installPing(Context c, long sid) {
        // The result is ignored, and there is no device-token step before the send.
        async(c, "/api/install/" + sid, "POST", new JSONObject(), new NetDoneCallback(1));
    }
    public static void onInstallPinged(boolean ok, JSONObject d, String err) { }

    // ---- 通用 HTTP ----
    public static JSONObject request(Context c, String path, String method, JSONObject body) throws IOException, JSONException {
        return request(c, path, method, body, "");
    }
    public static JSONObject request(Context c, String path, String method, JSONObject body, String adminKey) throws IOException, JSONException {
        // 每次请求确保本机 device_token 存在（没有就同步领一次）。
        if (deviceToken(c).isEmpty() && !_regInFlight) {
            _regInFlight = true;
            try { ensureDeviceBlocking(c); } catch (Exception ignored) {} finally { _regInFlight = false; }
        }
        // With the current constant, base returns DEFAULT_BASE unchanged, so the fallback branch
        // below is reachable.
        String primary = base(c);
        try {
            JSONObject r = send(c, primary, path, method, body, adminKey);
            // 401/403 且非 register/login 等路径 → 清本地 token，重新注册一次
            r = recoverDevice(c, path, r, primary, method, body, adminKey);
            return r;
        } catch (Exception e) {
            // Only exceptions reach this branch, such as timeouts, connection errors or unreadable
            // streams. An HTTP error status returns normally and is never retried on the fallback
            // host.
            if (!DEFAULT_BASE.equals(primary)) throw e;
            // 主地址失败后，降级到 FALLBACK_BASE 再试一次。
            JSONObject r = send(c, FALLBACK_BASE, path, method, body, adminKey);
            return recoverDevice(c, path, r, FALLBACK_BASE, method, body, adminKey);
        }
    }
    /** 401/403 自动修复：清旧设备 token + 重新注册 + 重发一次 */
    private static JSONObject recoverDevice(Context c, String path, JSONObject r, String primary,
                                            String method, JSONObject body, String adminKey) throws IOException, JSONException {
        // A null response counts as status 0 and is returned unchanged.
        int http = r == null ? 0 : r.optInt("_http", 0);
        if (!(http == 401 || http == 403)) return r;
        // Registration, login, register and version paths are exempt, so a 401 from a failed login
        // reaches the caller unchanged.
        if (path.startsWith("/api/device/register") || path.startsWith("/api/login") ||
            path.startsWith("/api/register") || path.startsWith("/api/version")) return r;
        // If a registration is already running, the error response is returned without waiting for
        // it.
        if (_regInFlight) return r;
        _regInFlight = true;
        try {
            // The token is cleared first, so the nested register request goes out without the
            // stale X-Device headers.
            saveDeviceToken(c, "");
            ensureDeviceBlocking(c);
        } catch (Exception ignored) {} finally { _regInFlight = false; }
        String newTok = deviceToken(c);
        // If registering again produced no token, the original 401 or 403 response is returned.
        // Otherwise the request is resent exactly once to the same host, with no further recovery.
        if (newTok.isEmpty()) return r;
        return send(c, primary, path, method, body, adminKey);
    }
    private static JSONObject send(Context c, String baseUrl, String path, String method, JSONObject body, String adminKey) throws IOException, JSONException {
        URL url = new URL(baseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        Tls.apply(conn);
        // Allows 8 s to connect and 10 s for each read. Either timeout throws an IOException into
        // request's fallback branch.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Both tokens are read fresh for each request, so a login or a new registration takes
        // effect on the next send.
        String tok = token(c);
        if (!tok.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + tok);
        // 设备级 X-Device / X-Device-Token：仅在已有设备 token 时带上
        String dtok = deviceToken(c);
        if (!dtok.isEmpty()) {
            conn.setRequestProperty("X-Device", deviceId(c));
            conn.setRequestProperty("X-Device-Token", dtok);
        }
        if (adminKey != null && !adminKey.isEmpty()) conn.setRequestProperty("X-Admin-Key", adminKey);
        // GET calls pass null and send no body, while an empty JSONObject still writes "{}".
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
        }
        int code = conn.getResponseCode();
        // Error statuses read the error stream, which can be null. In that case the text stays
        // empty and is parsed as {}.
        InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
        }
        conn.disconnect();
        String text = sb.toString();
        JSONObject data;
        // A body that is not JSON, such as an HTML error page, becomes an empty object, so callers
        // see only _http.
        try { data = new JSONObject(text.isEmpty() ? "{}" : text); }
        catch (Exception e) { data = new JSONObject(); }
        // 携带 HTTP 状态码，供上层判断
        data.put("_http", code);
        return data;
    }

    // 列表项解析
    public static JSONArray items(JSONObject data) {
        // When data is not null but has no items array, optJSONArray returns null, so only a null
        // data gives an empty array.
        return data == null ? new JSONArray() : data.optJSONArray("items");
    }

    // ---- AES-GCM 解密（与后端按设备 token 派生同一密钥）----
    // env d1:base64(nonce(12)+ct+tag(16))  密钥 = SHA256("TapKitDevKey/" + deviceToken)
    public static String decPayload(Context c, String enc) {
        if (enc == null) return "";
        // A string without the d1: prefix is returned unchanged as plaintext.
        if (!enc.startsWith("d1:")) return enc;
        // Any failure returns "" instead of throwing: bad Base64, input too short, wrong key or a
        // tag mismatch.
        try {
            byte[] raw = Base64.decode(enc.substring(3), Base64.DEFAULT);
            // The key is derived again from the current device token on every call. A payload
            // encrypted for an earlier token, from before recoverDevice registered again, fails to
            // decrypt and returns "".
            byte[] key = MessageDigest.getInstance("SHA-256").digest(
                ("TapKitDevKey/" + deviceToken(c)).getBytes("UTF-8"));
            // The first 12 bytes are the nonce. The rest is the ciphertext followed by its 16-byte
            // tag, which matches the 128-bit tag length given to GCMParameterSpec.
            byte[] iv = new byte[12]; System.arraycopy(raw, 0, iv, 0, 12);
            int ctLen = raw.length - 12;
            byte[] ctAndTag = new byte[ctLen]; System.arraycopy(raw, 12, ctAndTag, 0, ctLen);
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
            return new String(ci.doFinal(ctAndTag), "UTF-8");
        } catch (Throwable t) { return ""; }
    }
}
