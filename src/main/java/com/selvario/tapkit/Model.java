/*
 * Holds the data model for a tap-automation script and how it is stored on the device. Action
 * describes one step (a gesture, a wait, a text/colour/image search, or a loop marker) with screen
 * positions given as 0..1 fractions. Script holds an ordered list of actions plus run settings,
 * and converts to and from JSON through actionToJson/actionFromJson. Store keeps every script as
 * one JSON array string in SharedPreferences, writes it on a single background thread, and seeds a
 * demo from Templates when nothing is stored. Vip and Stats are static helpers over their own
 * preference files: Vip sets the free limits and refreshes its flag through Net at most every 30
 * minutes, while Stats mirrors its counters in static fields.
 */
package com.selvario.tapkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 数据模型：一个动作 / 一段脚本。 */
public class Model {

    /**
     * Type tags are written verbatim into the JSON "type" field and matched by summary(), so
     * renaming one makes scripts that are already saved fall through to the raw type string.
     */
    public static final String TAP = "tap";
    public static final String LONG = "long";
    public static final String SWIPE = "swipe";
    public static final String WAIT = "wait";
    public static final String IMG = "img";
    public static final String COLOR = "color";
    public static final String TEXT = "text";
    public static final String MULTI = "multi";
    public static final String SYNC = "sync";
    public static final String LOOP_START = "loopstart";
    public static final String LOOP_END = "loopend";
    public static final String STOP = "stop";

    /**
     * Upper bound applied when Script.fromJson reads rounds: a stored 80 becomes 50, and a stored
     * 0 or a negative value becomes 1.
     */
    public static final int MAX_ROUNDS = 50;

    /** 一个动作 / 一个控制条目 */
    public static class Action {
        /**
         * Action is one flat record for every step type: only the fields relevant to type are
         * read, but actionToJson still writes all of them.
         */
        public String type = TAP;
        // 点/长按/图/找色：单点 (x,y)，相对 0~1
        public double x, y;
        // 滑动：起点/终点
        public double x1, y1, x2, y2;
        // 时长 / 间隔
        public long dur = 60;      // 按住或滑动时长 ms
        public long ms = 1000;     // 等待毫秒
        public int jitter = 0;     // 等待时长随机抖动 %
        public int jitterPx = 0;   // 点击坐标抖动像素
        // 识字
        public String text = "";
        /**
         * modeName treats every value other than 0 and 2 as 包含, so an unknown mode displays as
         * "contains".
         */
        public int mode = 1;       // 0=完全一致 1=包含 2=相似
        public int sim = 90;       // 相似度 %
        public boolean useRegion = false;
        /**
         * Search region corners as fractions. A new Action leaves all four at 0, while
         * actionFromJson defaults a missing r2/s2 to 1, which gives the whole screen.
         */
        public double r1, s1, r2, s2; // 搜索区域
        public long timeout = 5000;
        /**
         * Also used as the LOOP_START repeat count; summary shows 0 as ∞.
         */
        public int count = 1;      // 循环次数（0=无限）
        // 找颜色
        public String hex = "#FF0000";
        public int tol = 40;
        // 识图：模板
        public String tpl = "";    // 单模板（旧格式兼容）
        public int tplSW = 0, tplWsrc = 0;
        /**
         * Each Tpl is serialized under the short keys d, s and w.
         */
        public ArrayList<Tpl> tpls = new ArrayList<>(); // 多模板
        // 通用：识图/识字/找色 共用
        public boolean tapOnlyWhenFound = true; // 找到才点击
        public int onFail = 0;
        public int okStep = 0, failStep = 0;
        public int repeat = 1;     // 重复次数（点击：每个位置点几下）
        public int gap = 60;       // 重复间隔 ms
        public long delay = 0;     // 出手前延迟 ms
        public long retry = 300;   // 重试间隔 ms
        public boolean curve = false; // 滑动走曲线轨迹
        // 多点轮点 / 同时点：点数组 "x,y;x,y..."（百分比）
        public String pts = "";

        /**
         * A single image template: data with its sw and wsrc integers, carried through JSON
         * unchanged.
         */
        public static class Tpl {
            public String data;
            public int sw = 0;
            public int wsrc = 0;
            public Tpl() { data = ""; }
            public Tpl(String d, int s, int w) { data = d; sw = s; wsrc = w; }
        }

        /** 解析点数组 → 百分比坐标列表 [[x,y],...] */
        public List<double[]> points() {
            // Returns an empty list for null or blank pts; otherwise each ";" segment must split
            // into exactly two numbers, which are divided by 100.
            List<double[]> out = new ArrayList<>();
            if (pts == null || pts.trim().isEmpty()) return out;
            // Bad segments are skipped silently, so "50,20;abc;30,80" yields
            // [[0.5,0.2],[0.3,0.8]].
            for (String seg : pts.split(";")) {
                String[] xy = seg.split(",");
                if (xy.length != 2) continue;
                try {
                    out.add(new double[]{Double.parseDouble(xy[0].trim()) / 100.0,
                            Double.parseDouble(xy[1].trim()) / 100.0});
                } catch (Exception ignored) {}
            }
            return out;
        }
        /** 点数组里有几个点 */
        public int pointCount() {
            // Re-parses pts on every call; nothing is cached.
            return points().size();
        }

        /** 取出全部目标（换行或 ; 分隔），去掉空项 */
        public ArrayList<String> targetList() {
            ArrayList<String> out = new ArrayList<>();
            // Reads text only when type is exactly "text"; every other type, COLOR included, reads
            // hex.
            String src = "text".equals(type) ? text : hex;
            if (src == null) return out;
            // Splits on newline or semicolon and drops entries that are blank after trimming, so
            // "确定;继续\n" gives [确定, 继续].
            for (String seg : src.split("[\n;]")) {
                String s = seg.trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out;
        }

        /** 取出全部识图模板。兼容旧的单模板字段。 */
        public ArrayList<Tpl> tplList() {
            ArrayList<Tpl> out = new ArrayList<>();
            if (tpls != null) {
                for (Tpl t : tpls) {
                    // Entries with null or empty data are dropped here, including the empty ones
                    // actionFromJson can create.
                    if (t == null || t.data == null || t.data.isEmpty()) continue;
                    out.add(t);
                }
            }
            // The legacy tpl is added only as a fallback, so an action holding both forms never
            // reports the old template.
            if (out.isEmpty() && tpl != null && !tpl.isEmpty()) {
                out.add(new Tpl(tpl, tplSW, tplWsrc));
            }
            return out;
        }

        /** 一行摘要，用于列表展示 */
        public String summary() {
            // Unrecognised types fall through to return the type string itself.
            switch (type) {
                case TAP: {
                    String base;
                    // For example, repeat 3 at x 0.5, y 0.25 with dur 60 produces "连点3次 (50%,25%)
                    // 60ms 间隔60ms".
                    if (repeat == 1) base = "点击";
                    else if (repeat == 2) base = "双击";
                    else base = "连点" + repeat + "次";
                    // %% emits a literal percent sign after each rounded coordinate.
                    String s = String.format("%s (%d%%,%d%%) %dms", base, pct(x), pct(y), dur);
                    if (repeat > 1) s += " 间隔" + gap + "ms";
                    if (delay > 0) s += " 先等" + delay + "ms";
                    if (jitterPx > 0) s += " ±" + jitterPx + "px";
                    return s;
                }
                case LONG:
                    return String.format("长按 (%d%%,%d%%) %dms", pct(x), pct(y), dur);
                case SWIPE:
                    return String.format("%s (%d%%,%d%%)→(%d%%,%d%%) %dms",
                            curve ? "曲线滑动" : "滑动", pct(x1), pct(y1), pct(x2), pct(y2), dur);
                case WAIT:
                    return "等待 " + ms + "ms" + (jitter > 0 ? " ±" + jitter + "%" : "");
                case IMG: {
                    // With no usable template, a hint is appended saying none has been boxed yet.
                    int n = tplList().size();
                    return "识图" + (n > 1 ? "（" + n + " 张模板）" : "")
                            + "（相似≥" + sim + "%）超时" + timeout + "ms"
                            + (n == 0 ? " · 还没框模板" : "");
                }
                case TEXT:
                    // The similarity threshold is shown only for mode 2, since the other modes do
                    // not use sim.
                    return "找文字「" + firstLine(text) + "」" + modeName(mode)
                            + (mode == 2 ? "≥" + sim + "%" : "") + " 超时" + timeout + "ms";
                case COLOR:
                    return "找颜色 " + firstLine(hex) + " ±" + tol + " 超时" + timeout + "ms";
                case MULTI:
                    return "多点轮点 ×" + pointCount();
                case SYNC:
                    return "多点同时点 ×" + pointCount();
                case LOOP_START:
                    return "循环开始 ×" + (count == 0 ? "∞" : count);
                case LOOP_END:
                    return "循环结束";
                case STOP:
                    return "停止脚本";
            }
            return type;
        }

        /**
         * Strips \r, keeps the trimmed text before the first newline, and adds a count when there
         * are several non-blank lines: "确定\r\n继续\n" gives "确定 等2个".
         */
        public static String firstLine(String s) {
            if (s == null) return "";
            s = s.replace("\r", "");
            int i = s.indexOf('\n');
            String first = (i >= 0) ? s.substring(0, i) : s;
            int n = 0;
            // The count includes the first line, and blank lines between entries are not counted.
            for (String seg : s.split("\n")) if (!seg.trim().isEmpty()) n++;
            if (n > 1) return first.trim() + " 等" + n + "个";
            return first.trim();
        }

        /**
         * Converts a 0..1 fraction to a rounded whole percent: 0.5 gives 50, and 0.996 gives 100.
         */
        public static int pct(double v) {
            return (int) Math.round(v * 100);
        }

        public static String modeName(int m) {
            if (m == 0) return "完全一致";
            if (m == 2) return "相似";
            return "包含";
        }
    }

    /** VIP：免费额度限制，解锁后取消 */
    public static class Vip {
        /**
         * The preference file holds the keys vip, vip_until and verified_at.
         */
        private static final String PREF = "tapkit_vip";
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, the window in which a previous check is reused.
         */
        private static final long VERIFY_WINDOW = 30L * 60L * 1000L;
        /** 免费版可新建的脚本数量（VIP 不限） */
        public static final int FREE_SCRIPT_LIMIT = 2;

        public static boolean isVip(Context c) {
            return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("vip", false);
        }

        public static boolean adsEnabled(Context c) {
            return !isVip(c);
        }

        /** 免费版最多新建的脚本数；VIP 不限 */
        public static int maxScripts(Context c) {
            // 999 serves as the effectively unlimited ceiling for VIP users.
            return isVip(c) ? 999 : FREE_SCRIPT_LIMIT;
        }

        /** 免费版单条脚本最多动作数；VIP 不限 */
        public static int maxActions(Context c) {
            return isVip(c) ? 999 : 60;
        }

        public static void setVip(Context c, boolean v) {
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("vip", v).apply();
        }

        /**
         * Stores the server's answer and stamps verified_at with the current time, so ensureOnline
         * skips the network for the next 30 minutes.
         */
        public static void setServerState(Context c, boolean vip, long vipUntil) {
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("vip", vip)
                    .putLong("vip_until", vipUntil)
                    .putLong("verified_at", System.currentTimeMillis())
                    .apply();
        }

        /**
         * Refreshes only the timestamp; the vip flag is left as it is.
         */
        public static void markVerified(Context c) {
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putLong("verified_at", System.currentTimeMillis())
                    .apply();
        }

        public static long verifiedAt(Context c) {
            return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("verified_at", 0L);
        }

        /** 刷新 VIP 状态。30 分钟内用本地缓存，超过就向服务端查询。 */
        public static void ensureOnline(Context c, Consumer<Boolean> cb) {
            // The network callback captures only the application context, not the caller's.
            final Context app = c.getApplicationContext();
            // Network results are delivered to cb on the main thread; the cached path below
            // instead calls cb directly on the calling thread.
            final Handler h = new Handler(Looper.getMainLooper());
            long now = System.currentTimeMillis();
            long verified = verifiedAt(app);
            // The cache is reused only when the last check was 0 to 30 minutes ago. A verified_at
            // later than now fails the >= 0 test and forces a query. For example, 10 minutes ago
            // gives cb(true) with no network call, while 31 minutes ago triggers a query.
            if (verified > 0 && now - verified < VERIFY_WINDOW && now - verified >= 0) {
                cb.accept(true);
                return;
            }
            Net.Cb done = new Net.Cb() {
                @Override
                public void done(boolean ok, JSONObject r, String msg) {
                    if (ok) {
                        // VIP is granted only when the server reports vip and also a positive
                        // vipUntil.
                        setServerState(app,
                                r.optBoolean("vip", false) && r.optLong("vipUntil", 0L) > 0,
                                r.optLong("vipUntil", 0L));
                    }
                    // On failure, cb receives false and the local flag is cleared, so a failed
                    // check removes the VIP limits.
                    h.post(new ShowKeyboardRunnable(cb, ok, 0));
                    if (!ok) setVip(app, false);
                }
            };
            // Uses Net.me when Net.logged reports true, and Net.deviceVip otherwise; both report
            // through the same callback.
            if (Net.logged(app)) Net.me(app, done);
            else Net.deviceVip(app, done);
        }

        /** ensureOnline's delivery of a network answer, run on the main thread. */
        public static void deliverResult(Consumer<Boolean> cb, boolean ok) {
            cb.accept(ok);
        }
    }

    /** 本地累计统计 */
    public static class Stats {
        private static final String PREF = "tapkit_stats";
        /**
         * These static fields mirror the preferences only after load or one of the add methods has
         * run.
         */
        public static long clicks;     // 今日点击数
        public static long minuteSeconds; // 累计运行秒数
        public static int runs;        // 累计运行次数

        /** 读取统计，跨天时今日点击数归零 */
        public static void load(Context c) {
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // The day key is yyyyMMdd in the device's default time zone; Locale.US keeps the
            // digits ASCII.
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            // A new day resets only todayClicks; seconds and runs keep accumulating.
            if (!today.equals(sp.getString("date", ""))) {
                sp.edit().putString("date", today).putLong("todayClicks", 0).apply();
            }
            clicks = sp.getLong("todayClicks", 0);
            minuteSeconds = sp.getLong("seconds", 0);
            runs = sp.getInt("runs", 0);
        }

        public static void addClick(Context c, int n) {
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // apply updates the in-memory preferences immediately, so the read on the next line
            // already sees the new total. The day reset happens only in load, not here.
            sp.edit().putLong("todayClicks", sp.getLong("todayClicks", 0) + n).apply();
            clicks = sp.getLong("todayClicks", 0);
        }

        public static void addSeconds(Context c, long s) {
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().putLong("seconds", sp.getLong("seconds", 0) + s).apply();
            minuteSeconds = sp.getLong("seconds", 0);
        }

        public static void addRun(Context c) {
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().putInt("runs", sp.getInt("runs", 0) + 1).apply();
            runs = sp.getInt("runs", 0);
        }
    }

    /** 把 Action 转成 JSONObject */
    public static JSONObject actionToJson(Action a) throws JSONException {
        // Every field is written whatever the type, so any field added to Action must be added
        // here and in actionFromJson to survive a save.
        JSONObject o = new JSONObject();
        o.put("type", a.type);
        o.put("x", a.x); o.put("y", a.y);
        o.put("x1", a.x1); o.put("y1", a.y1); o.put("x2", a.x2); o.put("y2", a.y2);
        o.put("dur", a.dur); o.put("ms", a.ms); o.put("jitter", a.jitter); o.put("jitterPx", a.jitterPx);
        o.put("text", a.text); o.put("mode", a.mode); o.put("sim", a.sim);
        o.put("useRegion", a.useRegion); o.put("r1", a.r1); o.put("s1", a.s1); o.put("r2", a.r2); o.put("s2", a.s2);
        o.put("timeout", a.timeout); o.put("count", a.count);
        o.put("hex", a.hex); o.put("tol", a.tol);
        o.put("retry", a.retry);
        // A null tpl is stored as "" so the key is always present.
        o.put("tpl", a.tpl == null ? "" : a.tpl);
        o.put("tplSW", a.tplSW); o.put("tplWsrc", a.tplWsrc);
        JSONArray tpls = new JSONArray();
        if (a.tpls != null) {
            for (Action.Tpl t : a.tpls) {
                if (t == null || t.data == null || t.data.isEmpty()) continue;
                JSONObject to = new JSONObject();
                try {
                    to.put("d", t.data); to.put("s", t.sw); to.put("w", t.wsrc);
                } catch (Exception ignored) {}
                tpls.put(to);
            }
        }
        o.put("tpls", tpls);
        o.put("tapOnlyWhenFound", a.tapOnlyWhenFound);
        o.put("onFail", a.onFail);
        o.put("gap", a.gap);
        o.put("delay", a.delay);
        o.put("okStep", a.okStep); o.put("failStep", a.failStep);
        o.put("repeat", a.repeat);
        o.put("curve", a.curve);
        o.put("pts", a.pts);
        return o;
    }

    /** 安全序列化；出错也返回空对象 */
    public static JSONObject actionToJsonSafe(Action a) {
        // An empty object parses back through actionFromJson as a default TAP at the screen
        // centre.
        try { return actionToJson(a); } catch (Exception e) { return new JSONObject(); }
    }

    /** 从 JSONObject 解析 Action */
    public static Action actionFromJson(JSONObject o) {
        // A missing key falls back to a default, so older or partial JSON still loads. Coordinates
        // default to 0.5 (the centre) rather than to the field initialisers' 0.
        Action a = new Action();
        a.type = o.optString("type", TAP);
        a.x = o.optDouble("x", 0.5); a.y = o.optDouble("y", 0.5);
        a.x1 = o.optDouble("x1", 0.5); a.y1 = o.optDouble("y1", 0.5);
        a.x2 = o.optDouble("x2", 0.5); a.y2 = o.optDouble("y2", 0.5);
        a.dur = o.optLong("dur", 60); a.ms = o.optLong("ms", 1000);
        a.jitter = o.optInt("jitter", 0); a.jitterPx = o.optInt("jitterPx", 0);
        a.text = o.optString("text", "");
        a.mode = o.optInt("mode", 1); a.sim = o.optInt("sim", 90);
        a.useRegion = o.optBoolean("useRegion", false);
        a.r1 = o.optDouble("r1", 0); a.s1 = o.optDouble("s1", 0);
        // r2 and s2 default to 1, so a missing region means the full screen.
        a.r2 = o.optDouble("r2", 1); a.s2 = o.optDouble("s2", 1);
        a.timeout = o.optLong("timeout", 5000); a.count = o.optInt("count", 1);
        a.hex = o.optString("hex", "#FF0000"); a.tol = o.optInt("tol", 40);
        a.tpl = o.optString("tpl", ""); a.tplSW = o.optInt("tplSW", 0); a.tplWsrc = o.optInt("tplWsrc", 0);
        // The list is rebuilt from JSON; non-object elements are skipped, and entries with empty
        // data are kept for tplList to filter.
        a.tpls = new ArrayList<>();
        JSONArray tpls = o.optJSONArray("tpls");
        if (tpls != null) {
            for (int i = 0; i < tpls.length(); i++) {
                JSONObject to = tpls.optJSONObject(i);
                if (to == null) continue;
                a.tpls.add(new Action.Tpl(to.optString("d", ""), to.optInt("s", 0), to.optInt("w", 0)));
            }
        }
        a.retry = o.optLong("retry", 300);
        a.tapOnlyWhenFound = o.optBoolean("tapOnlyWhenFound", true);
        a.onFail = o.optInt("onFail", 0);
        a.okStep = o.optInt("okStep", 0); a.failStep = o.optInt("failStep", 0);
        a.repeat = o.optInt("repeat", 1); a.gap = o.optInt("gap", 60);
        a.delay = o.optLong("delay", 0);
        a.curve = o.optBoolean("curve", false);
        a.pts = o.optString("pts", "");
        return a;
    }

    /** 一段脚本 */
    public static class Script {
        public String name = "新脚本";   // 脚本名称
        public String note = "";          // 说明
        public int rounds = 1;            // 运行几轮
        public boolean loopForever = false; // 无限循环
        public int startDelaySec = 0;     // 启动前倒计时秒
        public int runMinutes = 0;        // 限时结束（0=不限）
        public List<Action> actions = new ArrayList<>();
        // 分享来源（空=自建）
        public String srcId = "";   // 来源脚本 id
        public String author = "";  // 作者
        // 加密 / 可编辑 / 过期
        public boolean locked = false;        // 加密
        public boolean allowEdit = true;      // 允许修改；关 = 禁止二次修改
        public long expireAt = 0;             // 过期时间戳 ms（0=永不过期）
        public long downloadedAt = 0;         // 下载时间戳 ms

        public Script() {}

        /**
         * Several JSON keys differ from the field names (forever, delay, minutes). Any failure
         * returns "{}", which fromJson turns into a default script with no actions.
         */
        public String toJsonString() {
            try {
                JSONObject o = new JSONObject();
                o.put("name", name);
                o.put("note", note);
                o.put("rounds", rounds);
                o.put("forever", loopForever);
                o.put("delay", startDelaySec);
                o.put("minutes", runMinutes);
                o.put("srcId", srcId == null ? "" : srcId);
                o.put("author", author == null ? "" : author);
                o.put("allowEdit", allowEdit);
                o.put("locked", locked);
                o.put("expireAt", expireAt);
                o.put("downloadedAt", downloadedAt);
                JSONArray arr = new JSONArray();
                // A copy, because the background save reads this while the editor may change the list.
                for (Action a : new ArrayList<>(actions)) arr.put(actionToJson(a));
                o.put("actions", arr);
                return o.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /** 是否已过期 */
        public boolean expired() {
            // expireAt of 0 means the script never expires; otherwise it expires once the current
            // time passes the stored timestamp.
            return expireAt > 0 && System.currentTimeMillis() > expireAt;
        }

        /** 限制徽章文字。无限制返回空串 */
        public String limitTag() {
            StringBuilder b = new StringBuilder();
            // Scripts with no srcId are self-made and never get badges, even if locked or expireAt
            // is set.
            if (srcId == null || srcId.isEmpty()) return ""; // 自建无限制
            if (locked) b.append("🔒加密 ");
            if (!allowEdit) b.append("🚫只读 ");
            if (expireAt > 0) {
                // The expiry date is shown as MM-dd in the device's default time zone.
                b.append(expired() ? "已过期"
                        : "⏳至 " + new SimpleDateFormat("MM-dd", Locale.US).format(new Date(expireAt)));
            }
            return b.toString().trim();
        }

        /** 是否允许修改 */
        public boolean canEdit() {
            // Depends only on allowEdit; locked and expiry have no effect here.
            return allowEdit;
        }

        /**
         * 从 JSON 解析；解析出错时保留已读出的字段。
         */
        public static Script fromJson(String json) {
            // Fields are assigned in order, so an exception keeps everything read before it and
            // leaves the rest at constructor defaults. A missing name becomes 脚本, not the
            // constructor's 新脚本.
            Script s = new Script();
            try {
                JSONObject o = new JSONObject(json);
                s.name = o.optString("name", "脚本");
                s.note = o.optString("note", "");
                // rounds is clamped to 1..MAX_ROUNDS, but delay and minutes are taken as stored.
                s.rounds = Math.min(MAX_ROUNDS, Math.max(1, o.optInt("rounds", 1)));
                s.loopForever = o.optBoolean("forever", false);
                s.startDelaySec = o.optInt("delay", 0);
                s.runMinutes = o.optInt("minutes", 0);
                s.srcId = o.optString("srcId", "");
                s.author = o.optString("author", "");
                s.allowEdit = o.optBoolean("allowEdit", true);
                s.locked = o.optBoolean("locked", false);
                s.expireAt = o.optLong("expireAt", 0);
                s.downloadedAt = o.optLong("downloadedAt", 0);
                JSONArray arr = o.optJSONArray("actions");
                if (arr != null) {
                    // getJSONObject throws on a non-object element, which ends the loop but keeps
                    // the actions already added.
                    for (int i = 0; i < arr.length(); i++) s.actions.add(actionFromJson(arr.getJSONObject(i)));
                }
            } catch (Exception ignored) {}
            return s;
        }
    }

    /**
     * 脚本多套：存成一个 JSON 数组放在 SharedPreferences。每条是 Script.toJsonString()。
     * 这里只负责「读全部」与「整体写回」。
     */
    public static class Store {
        private static final String PREF = "tapkit";
        private static final String KEY = "scripts";

        /** 读出全部脚本，至少给一条默认模板 */
        public static List<Script> load(Context c) {
            // An empty key means first run: the demo is returned and also saved.
            List<Script> out = new ArrayList<>();
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String s = sp.getString(KEY, "");
            if (s == null || s.isEmpty()) {
                out.add(Templates.demo());
                // save runs in the background, so the caller gets the list back before the write
                // lands.
                save(c, out);
                return out;
            }
            try {
                JSONArray arr = new JSONArray(s);
                // Each element is turned back into a string so Script.fromJson can parse it; a
                // parse error keeps the scripts read before it.
                for (int i = 0; i < arr.length(); i++) out.add(Script.fromJson(arr.getJSONObject(i).toString()));
            } catch (Exception ignored) {}
            if (out.isEmpty()) out.add(Templates.demo());
            return out;
        }

        /** 整体写回全部脚本（异步：JSON 重建放后台，不阻塞调用方主线程） */
        public static void save(Context c, List<Script> list) {
            // The list is copied so the caller may change it after save returns. The Script
            // objects themselves are shared, so edits made before the background task reaches them
            // are saved too.
            final Context app = c.getApplicationContext();
            final java.util.List<Script> snap = new java.util.ArrayList<>(list);
            // A single worker thread runs saves in the order they were called, so the latest
            // call's list is written last.
            ioExecutor().execute(new ListRunnable(snap, app, 1));
        }

        /** save's background task: writes the snapshot inside Safe. */
        public static void saveLocally(List<Script> snap, Context app) {
            Safe.run("保存脚本到本地", new ListRunnable(snap, app, 0));
        }

        public static void writeScripts(List<Script> snap, Context app) {
            JSONArray arr = new JSONArray();
            for (Script s : snap) {
                if (s == null) continue;
                // A script whose toJsonString returned "{}" is stored as an empty object
                // and loads back as a default script.
                try { arr.put(new JSONObject(s.toJsonString())); } catch (Exception ignored) {}
            }
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putString(KEY, arr.toString()).apply();
        }

        /**
         * Created lazily under the class lock and never shut down; its one low-priority thread
         * serves every save.
         */
        private static ExecutorService io;
        private static synchronized ExecutorService ioExecutor() {
            if (io == null) {
                io = Executors.newSingleThreadExecutor(new StoreThreadFactory());
            }
            return io;
        }

        /** The save executor's one thread. */
        public static Thread createSaveThread(Runnable r) {
            Thread t = new Thread(r, "tapkit-save");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }

    /** 新建脚本的起步模板，帮新人上手 */
    public static class Templates {
        /** 默认脚本：点屏幕中央 10 次，示范循环 */
        public static Script demo() {
            // The demo waits 800 ms, then loops 10 times: a 40 ms tap at the centre with ±2 px
            // jitter, followed by a 180 ms ±20% wait.
            Script s = new Script();
            s.name = "示例 · 点击 10 次";
            s.note = "在屏幕中央按固定间隔执行 10 次点击，主要用于熟悉脚本结构。";
            Action w0 = new Action(); w0.type = WAIT; w0.ms = 800; s.actions.add(w0);
            Action start = new Action(); start.type = LOOP_START; start.count = 10; s.actions.add(start);
            Action t = new Action(); t.type = TAP; t.x = 0.5; t.y = 0.5; t.dur = 40; t.jitterPx = 2; s.actions.add(t);
            Action w = new Action(); w.type = WAIT; w.ms = 180; w.jitter = 20; s.actions.add(w);
            Action end = new Action(); end.type = LOOP_END; s.actions.add(end);
            return s;
        }

        /** 到点确认：找文字"确定/继续"，找到就点，找不到就等 */
        public static Script idleHold() {
            Script s = new Script();
            s.name = "定时 · 点确认";
            s.note = "找屏幕上的「确定」或「继续」，找到就点，找不到就等，适合定时确认或关闭弹窗。识别区域可自己框。";
            // count 0 makes the loop unbounded, and loopForever below also repeats the whole
            // script.
            Action start = new Action(); start.type = LOOP_START; start.count = 0; s.actions.add(start);
            Action t1 = new Action(); t1.type = TEXT; t1.text = "确定"; t1.timeout = 2000; t1.mode = 1; s.actions.add(t1);
            Action w1 = new Action(); w1.type = WAIT; w1.ms = 1200; s.actions.add(w1);
            Action t2 = new Action(); t2.type = TEXT; t2.text = "继续"; t2.timeout = 2000; t2.mode = 1; s.actions.add(t2);
            Action w2 = new Action(); w2.type = WAIT; w2.ms = 3000; s.actions.add(w2);
            Action end = new Action(); end.type = LOOP_END; s.actions.add(end);
            s.loopForever = true;
            return s;
        }

        /** 同一位置按每秒次数连点，限时结束 */
        public static Script fastTap(String name, double x, double y, int perSecond, long totalMs) {
            Script s = new Script();
            s.name = name;
            s.note = "在同一位置按每秒 " + perSecond + " 次的频率执行点击，持续 " + totalMs + " 毫秒。";
            Action start = new Action(); start.type = LOOP_START; start.count = 0; s.actions.add(start);
            Action tap = new Action();
            tap.type = TAP; tap.x = x; tap.y = y;
            // Integer division, so perSecond must be positive (0 divides by zero). For perSecond
            // 10, interval is 100, dur is 88 and the wait is 12 ms. For perSecond 50, interval is
            // 20, dur is raised to the floor of 10 and the wait is 10 ms.
            int interval = 1000 / perSecond;
            tap.dur = Math.max(10, interval - 12);
            s.actions.add(tap);
            Action wait = new Action(); wait.type = WAIT;
            // The wait fills the rest of the interval and is never negative; ±10% jitter applies
            // on top.
            wait.ms = Math.max(0, interval - tap.dur); wait.jitter = 10;
            s.actions.add(wait);
            Action end = new Action(); end.type = LOOP_END; s.actions.add(end);
            // The time limit is in whole minutes, at least 1: 90,000 ms gives 1, and 150,000 ms
            // gives 2.
            s.runMinutes = (int) Math.max(1, totalMs / 60000);
            return s;
        }

        /** 循环上滑：每轮等待约 4 秒后上滑一屏，无限循环 */
        public static Script scrollFeed() {
            Script s = new Script();
            s.name = "列表 · 循环上滑";
            s.note = "每 4.5 秒上滑一屏并循环执行，适用于列表浏览类场景。";
            Action start = new Action(); start.type = LOOP_START; start.count = 0; s.actions.add(start);
            // A 4000 ms ±25% wait, followed by the 700 ms swipe below, makes up each round.
            Action w = new Action(); w.type = WAIT; w.ms = 4000; w.jitter = 25; s.actions.add(w);
            Action sw = new Action();
            sw.type = SWIPE;
            // Swipes from 78% to 28% of the height at the horizontal centre, so the gesture moves
            // upward.
            sw.x1 = 0.5; sw.y1 = 0.78; sw.x2 = 0.5; sw.y2 = 0.28;
            sw.dur = 700;
            s.actions.add(sw);
            Action end = new Action(); end.type = LOOP_END; s.actions.add(end);
            s.loopForever = true;
            return s;
        }

        /** 三点轮点：循环里依次点 3 个位置，共 20 轮 */
        public static Script threePoint() {
            Script s = new Script();
            s.name = "多点 · 三个位置轮点";
            s.note = "依次点三个点，每轮之间停 0.5 秒，循环 20 轮。坐标可以在编辑页里现场取点。";
            Action start = new Action(); start.type = LOOP_START; start.count = 20; s.actions.add(start);
            for (int i = 0; i < 3; i++) {
                Action t = new Action();
                t.type = TAP;
                // The three taps land at x 30%, 50% and 70%, all at 85% height.
                t.x = 0.30 + i * 0.20; t.y = 0.85;
                t.dur = 50;
                s.actions.add(t);
                Action w = new Action(); w.type = WAIT; w.ms = 120;
                s.actions.add(w);
            }
            // An extra 500 ms pause between rounds, on top of the 120 ms after each tap.
            Action w2 = new Action(); w2.type = WAIT; w2.ms = 500; s.actions.add(w2);
            Action end = new Action(); end.type = LOOP_END; s.actions.add(end);
            return s;
        }
    }
}
