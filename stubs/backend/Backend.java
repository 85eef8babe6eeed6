/*
 * Stand-in of the app's own backend: the HTTPS server that Net talks to at api.service.example
 * and fallback.service.example. No such server can be had, so this one keeps everything in memory
 * and does the work for real: accounts and sessions, device tokens, orders (a plain billing
 * stand-in: an order stays unpaid until the admin confirms it), VIP cards, the script market,
 * shares, chat, feedback, notice, version and the admin lists. Payloads of market details and
 * shares go out in the "d1:" form Net.decPayload reads, keyed by the asking device's token.
 *
 * Settings (environment): TAPKIT_KEYSTORE and TAPKIT_KEYSTORE_PASS (the PKCS12 certificate the
 * build makes with keytool), TAPKIT_PORT (443), TAPKIT_ADMIN_KEY (admin paths refuse every key
 * while it is unset), TAPKIT_NOTICE, TAPKIT_VERSION_CODE / _NAME / _URL / _NOTE, and
 * TAPKIT_DOWN_HOSTS (server names whose TLS handshakes are refused, to stand for a host that is
 * down). Start: bash stubs/backend/run
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    static final long DAY = 24L * 3600 * 1000;
    static final SecureRandom RND = new SecureRandom();

    /** Thrown by a handler to answer {ok:false, err} with an HTTP status. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String err) { super(err); this.status = status; }
    }

    // ---- state, guarded by the Backend class lock ----
    final Map<String, JSONObject> devices = new HashMap<>();      // device id -> {device, dtoken, vipUntil, uid}
    final Map<String, String> deviceByToken = new HashMap<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>();  // user name -> {id, user, pass, nick, vipUntil, created}
    final Map<String, JSONObject> sessions = new HashMap<>();     // session token -> user
    final Map<String, JSONObject> orders = new LinkedHashMap<>(); // no -> order
    final Map<String, JSONObject> cards = new LinkedHashMap<>();  // code -> {code, days, used, usedBy, created}
    final Map<Long, JSONObject> scripts = new LinkedHashMap<>();  // id -> published script
    final Map<String, JSONObject> shares = new HashMap<>();
    final List<JSONObject> chats = new ArrayList<>();
    final List<JSONObject> feedback = new ArrayList<>();
    final JSONArray plans = new JSONArray()
            .put(plan("month", "月卡", 30, 9.9)).put(plan("quarter", "季卡", 90, 25.0)).put(plan("year", "年卡", 365, 68.0));
    long nextScript = 1, nextChat = 1, nextFeedback = 1;
    int nextUser = 1;

    static JSONObject plan(String id, String name, int days, double price) {
        return new JSONObject().put("id", id).put("name", name).put("days", days).put("price", price);
    }

    static String env(String k, String def) { String v = System.getenv(k); return v == null || v.isEmpty() ? def : v; }

    public static void main(String[] args) throws Exception {
        char[] pass = env("TAPKIT_KEYSTORE_PASS", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(env("TAPKIT_KEYSTORE", "target/backend/cert/server.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        final List<String> down = Arrays.asList(env("TAPKIT_DOWN_HOSTS", "").split(","));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(env("TAPKIT_PORT", "443"))), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override public void configure(HttpsParameters p) {
                SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                // A name listed as down fails the handshake, as a host that can't be reached would.
                sp.setSNIMatchers(List.of(new SNIMatcher(0) {
                    @Override public boolean matches(SNIServerName n) {
                        return !down.contains(((SNIHostName) n).getAsciiName());
                    }
                }));
                p.setSSLParameters(sp);
            }
        });
        Backend b = new Backend();
        server.createContext("/", b::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("backend ready on port " + server.getAddress().getPort());
    }

    // ---- one request ----
    class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> q = new HashMap<>();
        final JSONObject body;
        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        }
        String header(String k) { String v = ex.getRequestHeaders().getFirst(k); return v == null ? "" : v; }
        String str(String k) { return body.has(k) ? body.optString(k, "") : q.getOrDefault(k, ""); }
        int num(String k, int def) { try { return body.has(k) ? body.getInt(k) : Integer.parseInt(q.get(k)); } catch (Exception e) { return def; } }

        /** The session's user, null without one; a token the server doesn't know is a stale session. */
        JSONObject user() {
            String a = header("Authorization");
            if (!a.startsWith("Bearer ")) return null;
            JSONObject u = sessions.get(a.substring(7));
            if (u == null) throw new Fail(401, "登录已失效，请重新登录");
            return u;
        }
        JSONObject needUser() {
            JSONObject u = user();
            if (u == null) throw new Fail(400, "请先登录");
            return u;
        }
        /** The calling device, known by its X-Device / X-Device-Token pair. */
        JSONObject device() {
            String id = deviceByToken.get(header("X-Device-Token"));
            if (id == null || !id.equals(header("X-Device"))) throw new Fail(401, "设备未注册或凭证已失效");
            return devices.get(id);
        }
        void needAdmin() {
            String key = System.getenv("TAPKIT_ADMIN_KEY");
            if (key == null || key.isEmpty() || !key.equals(header("X-Admin-Key"))) throw new Fail(403, "管理密钥不对");
        }
    }

    void serve(HttpExchange ex) {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req(ex);
            Object res;
            synchronized (this) { res = route(r, ex.getRequestMethod()); }
            if (res instanceof byte[]) { out = (byte[]) res; type = "image/png"; }
            else out = ((JSONObject) res).put("ok", true).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            out = new JSONObject().put("ok", false).put("err", f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = new JSONObject().put("ok", false).put("err", "服务器出错：" + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {}
    }

    Object route(Req r, String method) throws Exception {
        String p = r.path;
        boolean post = "POST".equals(method);
        if (p.startsWith("/pay/qr/")) return qrImage(p.substring(8).replace(".png", ""));
        if (p.startsWith("/api/admin/")) { r.needAdmin(); return admin(r, p.substring(10), post); }
        switch (p) {
            case "/api/device/register": return registerDevice(r.str("device"));
            case "/api/register": return register(r);
            case "/api/login": return login(r);
            case "/api/version": return new JSONObject().put("code", Integer.parseInt(env("TAPKIT_VERSION_CODE", "1")))
                    .put("name", env("TAPKIT_VERSION_NAME", "1.0")).put("url", env("TAPKIT_VERSION_URL", ""))
                    .put("note", env("TAPKIT_VERSION_NOTE", ""));
        }
        JSONObject user = r.user();
        switch (p) {
            case "/api/me": { JSONObject u = r.needUser(); return vipOf(u).put("id", u.getInt("id")).put("user", u.getString("user")).put("nick", u.getString("nick")); }
            case "/api/plans": return new JSONObject().put("items", plans);
            case "/api/notice": return new JSONObject().put("text", env("TAPKIT_NOTICE", ""));
            case "/api/order": return order(r, user);
            case "/api/orders": {
                JSONObject d = r.device();
                JSONArray items = new JSONArray();
                for (JSONObject o : orders.values()) if (owns(o, d, user)) items.put(o);
                return new JSONObject().put("items", items);
            }
            case "/api/order/delete": {
                JSONObject o = ownOrder(r.str("no"), r.device(), user);
                orders.remove(o.getString("no"));
                return new JSONObject();
            }
            case "/api/redeem": return redeem(r, user);
            case "/api/device/vip": {
                JSONObject d = r.device();
                JSONObject bound = boundUser(d);
                return vipOf(bound != null && bound.getLong("vipUntil") > d.getLong("vipUntil") ? bound : d);
            }
            case "/api/device/bind": {
                JSONObject d = r.device(), u = r.needUser();
                // The device's days move to the account; the device keeps none.
                long left = d.getLong("vipUntil") - now();
                if (left > 0) u.put("vipUntil", Math.max(now(), u.getLong("vipUntil")) + left);
                d.put("uid", u.getInt("id")).put("vipUntil", 0L);
                return vipOf(u);
            }
            case "/api/my/scripts": {
                JSONObject u = r.needUser();
                JSONArray items = new JSONArray();
                for (JSONObject s : scripts.values()) if (s.getInt("uid") == u.getInt("id")) items.put(listed(s));
                return new JSONObject().put("items", items);
            }
            case "/api/publish": return publish(r, r.needUser());
            case "/api/publish/update": {
                JSONObject u = r.needUser();
                JSONObject s = scripts.get((long) r.num("id", 0));
                if (s == null || s.getInt("uid") != u.getInt("id")) throw new Fail(404, "没有这个脚本");
                s.put("allowEdit", r.num("allowEdit", 1)).put("ttlDays", Math.max(0, r.num("ttlDays", 0)));
                if (!r.str("pwd").isEmpty()) s.put("pwd", r.str("pwd")).put("enc", 1);
                return new JSONObject();
            }
            case "/api/scripts": {
                String q = r.q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JSONArray items = new JSONArray();
                for (JSONObject s : scripts.values()) {
                    String hay = (s.getString("name") + " " + s.getString("note") + " " + s.getString("tag") + " " + s.getString("author")).toLowerCase(Locale.ROOT);
                    if (q.isEmpty() || hay.contains(q)) items.put(listed(s));
                }
                return new JSONObject().put("items", items);
            }
            case "/api/script/uninstall": {
                r.device();
                JSONObject s = scripts.get(parseId(r.str("sid")));
                if (s != null) s.put("uninstalls", s.getInt("uninstalls") + 1);
                return new JSONObject();
            }
            case "/api/share": {
                String code;
                do { code = randomCode(6); } while (shares.containsKey(code));
                shares.put(code, new JSONObject().put("name", r.str("name")).put("note", r.str("note")).put("payload", r.str("payload")));
                return new JSONObject().put("code", code);
            }
            case "/api/chat/mine": return chatOf(r.needUser().getInt("id"), parseId(r.q.getOrDefault("since", "0")));
            case "/api/chat/send": {
                JSONObject u = r.needUser();
                return addChat(u.getInt("id"), "user", r.str("text"));
            }
            case "/api/feedback": {
                JSONObject u = r.needUser();
                if (r.str("text").trim().isEmpty()) throw new Fail(400, "内容不能为空");
                JSONObject f = new JSONObject().put("id", nextFeedback++).put("uid", u.getInt("id")).put("user", u.getString("user"))
                        .put("kind", r.str("kind")).put("text", r.str("text")).put("reply", "").put("created", now());
                feedback.add(f);
                return new JSONObject().put("id", f.getInt("id"));
            }
            case "/api/feedback/mine": {
                int uid = r.needUser().getInt("id");
                JSONArray items = new JSONArray();
                for (JSONObject f : feedback) if (f.getInt("uid") == uid) items.put(f);
                return new JSONObject().put("items", items);
            }
        }
        if (p.startsWith("/api/order/")) return ownOrder(p.substring(11), r.device(), user);
        if (p.startsWith("/api/script/")) return detail(r, parseId(p.substring(12)));
        if (p.startsWith("/api/share/")) {
            JSONObject s = shares.get(p.substring(11).toUpperCase(Locale.ROOT));
            if (s == null) throw new Fail(404, "分享码不存在");
            String dtoken = r.device().getString("dtoken");
            return new JSONObject().put("name", s.getString("name")).put("note", s.getString("note"))
                    .put("payload", seal(s.getString("payload"), dtoken));
        }
        if (p.startsWith("/api/install/") && post) {
            JSONObject s = scripts.get(parseId(p.substring(13)));
            if (s == null) throw new Fail(404, "没有这个脚本");
            s.put("installs", s.getInt("installs") + 1);
            return new JSONObject();
        }
        throw new Fail(404, "没有这个接口：" + p);
    }

    static long now() { return System.currentTimeMillis(); }
    static long parseId(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; } }

    static String randomCode(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(RND.nextInt(abc.length())));
        return b.toString();
    }

    JSONObject registerDevice(String id) {
        if (id.isEmpty()) throw new Fail(400, "缺少设备号");
        JSONObject d = devices.computeIfAbsent(id, k -> new JSONObject().put("device", k).put("vipUntil", 0L).put("uid", 0).put("created", now()));
        if (d.has("dtoken")) deviceByToken.remove(d.getString("dtoken"));
        String tok = randomCode(24);
        d.put("dtoken", tok);
        deviceByToken.put(tok, id);
        return new JSONObject().put("dtoken", tok);
    }

    JSONObject session(JSONObject u) {
        String tok = randomCode(32);
        sessions.put(tok, u);
        return vipOf(u).put("token", tok).put("nick", u.getString("nick"));
    }

    JSONObject register(Req r) {
        String name = r.str("user").trim();
        if (name.isEmpty() || r.str("pass").length() < 4) throw new Fail(400, "用户名不能为空，密码至少 4 位");
        if (users.containsKey(name)) throw new Fail(400, "用户名已被占用");
        String nick = r.str("nick").trim();
        JSONObject u = new JSONObject().put("id", nextUser++).put("user", name).put("pass", sha(r.str("pass")))
                .put("nick", nick.isEmpty() ? name : nick).put("vipUntil", 0L).put("created", now());
        users.put(name, u);
        return session(u);
    }

    JSONObject login(Req r) {
        JSONObject u = users.get(r.str("user").trim());
        if (u == null || !u.getString("pass").equals(sha(r.str("pass")))) throw new Fail(401, "用户名或密码错误");
        return session(u);
    }

    static JSONObject vipOf(JSONObject holder) {
        long until = holder.getLong("vipUntil");
        boolean vip = until > now();
        return new JSONObject().put("vip", vip).put("vipUntil", vip ? until : 0L);
    }

    JSONObject boundUser(JSONObject d) {
        for (JSONObject u : users.values()) if (u.getInt("id") == d.getInt("uid")) return u;
        return null;
    }

    static void addVip(JSONObject holder, int days) {
        holder.put("vipUntil", Math.max(now(), holder.getLong("vipUntil")) + days * DAY);
    }

    static boolean owns(JSONObject o, JSONObject d, JSONObject user) {
        return o.getString("device").equals(d.getString("device")) || (user != null && o.getInt("uid") == user.getInt("id"));
    }

    JSONObject ownOrder(String no, JSONObject d, JSONObject user) {
        JSONObject o = orders.get(no);
        if (o == null || !owns(o, d, user)) throw new Fail(404, "订单不存在");
        return new JSONObject(o.toString());
    }

    JSONObject order(Req r, JSONObject user) {
        JSONObject d = r.device();
        JSONObject plan = null;
        for (int i = 0; i < plans.length(); i++) if (plans.getJSONObject(i).getString("id").equals(r.str("plan"))) plan = plans.getJSONObject(i);
        if (plan == null) throw new Fail(400, "没有这个套餐");
        String no;
        do { no = "TK" + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()) + randomCode(6); } while (orders.containsKey(no));
        JSONObject o = new JSONObject().put("no", no).put("plan", plan.getString("id")).put("planName", plan.getString("name"))
                .put("days", plan.getInt("days")).put("price", plan.getDouble("price")).put("status", "unpaid")
                .put("created", now() / 1000).put("device", d.getString("device")).put("uid", user == null ? 0 : user.getInt("id"))
                .put("qr", "https://" + r.header("Host") + "/pay/qr/" + no + ".png");
        orders.put(no, o);
        return new JSONObject(o.toString());
    }

    JSONObject redeem(Req r, JSONObject user) {
        JSONObject d = r.device();
        JSONObject c = cards.get(r.str("code").trim().toUpperCase(Locale.ROOT));
        if (c == null || c.getBoolean("used")) throw new Fail(400, "卡密无效或已使用");
        JSONObject holder = user != null ? user : d;
        c.put("used", true).put("usedBy", user != null ? user.getString("user") : d.getString("device"));
        addVip(holder, c.getInt("days"));
        return vipOf(holder).put("days", c.getInt("days"));
    }

    JSONObject newCard(int days) {
        String code;
        do { code = randomCode(16); } while (cards.containsKey(code));
        JSONObject c = new JSONObject().put("code", code).put("days", days).put("used", false).put("usedBy", "").put("created", now());
        cards.put(code, c);
        return c;
    }

    JSONObject publish(Req r, JSONObject u) {
        if (r.str("name").trim().isEmpty() || r.str("payload").isEmpty()) throw new Fail(400, "脚本名和内容不能为空");
        if (r.num("enc", 0) == 1 && r.str("pwd").isEmpty()) throw new Fail(400, "私密脚本要设密码");
        long id = nextScript++;
        scripts.put(id, new JSONObject().put("id", id).put("uid", u.getInt("id")).put("author", u.getString("nick"))
                .put("name", r.str("name")).put("note", r.str("note")).put("tag", r.str("tag")).put("payload", r.str("payload"))
                .put("enc", r.num("enc", 0)).put("pwd", r.str("pwd")).put("allowEdit", r.num("allowEdit", 1))
                .put("ttlDays", Math.max(0, r.num("ttlDays", 0))).put("installs", 0).put("uninstalls", 0).put("created", now()));
        return new JSONObject().put("id", id);
    }

    /** A market row: everything but the payload and the password. */
    static JSONObject listed(JSONObject s) {
        JSONObject o = new JSONObject(s.toString());
        o.remove("payload");
        o.remove("pwd");
        return o;
    }

    JSONObject detail(Req r, long id) throws Exception {
        JSONObject s = scripts.get(id);
        if (s == null) throw new Fail(404, "没有这个脚本");
        if (s.getInt("enc") == 1 && !s.getString("pwd").equals(r.q.getOrDefault("pwd", "")))
            throw new Fail(400, r.q.containsKey("pwd") ? "密码不对" : "这是私密脚本，要输入密码");
        String dtoken = r.device().getString("dtoken");
        int ttl = s.getInt("ttlDays");
        return listed(s).put("expireAt", ttl > 0 ? now() + ttl * DAY : 0L).put("payload", seal(s.getString("payload"), dtoken));
    }

    JSONObject addChat(int uid, String from, String text) {
        if (text.trim().isEmpty()) throw new Fail(400, "内容不能为空");
        JSONObject m = new JSONObject().put("id", nextChat++).put("uid", uid).put("from", from).put("text", text).put("time", now());
        chats.add(m);
        return new JSONObject().put("id", m.getLong("id"));
    }

    JSONObject chatOf(int uid, long since) {
        JSONArray items = new JSONArray();
        long last = since;
        for (JSONObject m : chats) if (m.getInt("uid") == uid && m.getLong("id") > since) { items.put(m); last = m.getLong("id"); }
        return new JSONObject().put("items", items).put("lastId", last);
    }

    Object admin(Req r, String p, boolean post) {
        switch (p) {
            case "/users": {
                int page = Math.max(1, r.num("page", 1)), size = Math.max(1, r.num("size", 20));
                String q = r.q.getOrDefault("q", "");
                List<JSONObject> hit = new ArrayList<>();
                for (JSONObject u : users.values()) if (q.isEmpty() || u.getString("user").contains(q) || u.getString("nick").contains(q)) hit.add(u);
                JSONArray items = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(hit.size(), page * size); i++) {
                    JSONObject u = hit.get(i);
                    items.put(vipOf(u).put("id", u.getInt("id")).put("user", u.getString("user")).put("nick", u.getString("nick")).put("created", u.getLong("created")));
                }
                return new JSONObject().put("items", items).put("total", hit.size()).put("page", page);
            }
            case "/orders": return new JSONObject().put("items", new JSONArray(orders.values()));
            case "/confirm": {
                JSONObject o = orders.get(r.str("no"));
                if (o == null) throw new Fail(404, "订单不存在");
                if (!"unpaid".equals(o.getString("status"))) throw new Fail(400, "订单已处理过");
                JSONObject c = newCard(o.getInt("days"));
                JSONObject owner = null;
                for (JSONObject u : users.values()) if (u.getInt("id") == o.getInt("uid")) owner = u;
                if (owner == null) owner = devices.get(o.getString("device"));
                c.put("used", true).put("usedBy", o.getString("no"));
                addVip(owner, o.getInt("days"));
                o.put("status", "paid").put("paidAt", now() / 1000).put("card", c.getString("code"));
                return new JSONObject().put("card", c.getString("code")).put("days", o.getInt("days"));
            }
            case "/cards": {
                int days = r.num("days", 0);
                JSONArray items = new JSONArray();
                for (JSONObject c : cards.values()) if (days <= 0 || c.getInt("days") == days) items.put(c);
                return new JSONObject().put("items", items);
            }
            case "/cards/gen": {
                int days = r.num("days", 0), count = r.num("count", 0);
                if (days <= 0 || count <= 0 || count > 500) throw new Fail(400, "天数和张数要大于 0（最多 500 张）");
                JSONArray items = new JSONArray();
                for (int i = 0; i < count; i++) items.put(newCard(days).getString("code"));
                return new JSONObject().put("items", items);
            }
            case "/feedback": return new JSONObject().put("items", new JSONArray(feedback));
            case "/feedback/reply": {
                for (JSONObject f : feedback) if (f.getInt("id") == r.num("id", -1)) {
                    f.put("reply", r.str("text")).put("repliedAt", now());
                    return new JSONObject();
                }
                throw new Fail(404, "没有这条反馈");
            }
            case "/chat": {
                Map<Integer, JSONObject> conv = new LinkedHashMap<>();
                for (JSONObject m : chats) {
                    JSONObject c = conv.computeIfAbsent(m.getInt("uid"), k -> new JSONObject().put("uid", k).put("count", 0));
                    c.put("count", c.getInt("count") + 1).put("last", m.getString("text")).put("time", m.getLong("time"));
                }
                for (JSONObject u : users.values()) if (conv.containsKey(u.getInt("id"))) conv.get(u.getInt("id")).put("user", u.getString("user")).put("nick", u.getString("nick"));
                return new JSONObject().put("items", new JSONArray(conv.values()));
            }
            case "/chat/send": return addChat(r.num("userId", 0), "admin", r.str("text"));
            case "/stats": {
                int paid = 0; double income = 0;
                for (JSONObject o : orders.values()) if ("paid".equals(o.getString("status"))) { paid++; income += o.getDouble("price"); }
                return new JSONObject().put("users", users.size()).put("devices", devices.size()).put("orders", orders.size())
                        .put("paid", paid).put("income", Math.round(income * 100) / 100.0).put("scripts", scripts.size())
                        .put("shares", shares.size()).put("feedback", feedback.size());
            }
            case "/stats/daily": {
                int days = Math.max(1, Math.min(90, r.num("days", 7)));
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                JSONArray items = new JSONArray();
                for (int i = days - 1; i >= 0; i--) {
                    String day = fmt.format(new Date(now() - i * DAY));
                    int nu = 0, no = 0, np = 0; double inc = 0;
                    for (JSONObject u : users.values()) if (fmt.format(new Date(u.getLong("created"))).equals(day)) nu++;
                    for (JSONObject o : orders.values()) {
                        if (fmt.format(new Date(o.getLong("created") * 1000)).equals(day)) no++;
                        if (o.has("paidAt") && fmt.format(new Date(o.getLong("paidAt") * 1000)).equals(day)) { np++; inc += o.getDouble("price"); }
                    }
                    items.put(new JSONObject().put("day", day).put("users", nu).put("orders", no).put("paid", np).put("income", Math.round(inc * 100) / 100.0));
                }
                return new JSONObject().put("items", items);
            }
        }
        if (p.startsWith("/chat/")) return chatOf((int) parseId(p.substring(6)), 0);
        throw new Fail(404, "没有这个接口：/api/admin" + p);
    }

    /** The pay page's image for an order: a plain placeholder grid drawn from the order number. */
    byte[] qrImage(String no) throws Exception {
        if (!orders.containsKey(no)) throw new Fail(404, "订单不存在");
        byte[] h = MessageDigest.getInstance("SHA-256").digest(no.getBytes(StandardCharsets.UTF_8));
        int cells = 16, px = 10;
        BufferedImage img = new BufferedImage(cells * px, cells * px, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < cells * px; y++)
            for (int x = 0; x < cells * px; x++) {
                int bit = (y / px) * cells + (x / px);
                boolean on = ((h[bit / 8 % h.length] >> (bit % 8)) & 1) == 1;
                img.setRGB(x, y, on ? 0x000000 : 0xFFFFFF);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String sha(String s) {
        try { return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** d1:base64(nonce(12) + ciphertext + tag(16)), key SHA-256("TapKitDevKey/" + device token). */
    static String seal(String plain, String dtoken) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("TapKitDevKey/" + dtoken).getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        RND.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, 12 + ct.length);
        System.arraycopy(ct, 0, all, 12, ct.length);
        return "d1:" + Base64.getEncoder().encodeToString(all);
    }
}
