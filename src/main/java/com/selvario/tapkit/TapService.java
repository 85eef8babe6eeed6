/*
 * The accessibility service that runs scripts. start posts runScriptOn on the main thread, which
 * checks that the script may run (service on, nothing else running, not expired, within the free
 * step limit) and runs it on one worker thread: the start delay, then the rounds (or forever)
 * until the time limit, a stop request or a stop step. Every gesture goes through dispatchGesture
 * on the real display size; find steps read the latest frame of ScreenCapService (OcrEngine for
 * text, pixel scans for colour and image) and jump by okStep / failStep. Stats counts clicks, runs
 * and seconds; CrashGuard gets a 运行心跳 heartbeat while running and 脚本停止 when a run ends.
 */
package com.selvario.tapkit;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TapService extends AccessibilityService {
    private static final long BEAT_MS = 30000;
    private static volatile TapService instance;
    private static volatile Thread worker;
    private static volatile boolean stopRequested, paused;
    private static volatile Model.Script current;
    /** Run on the main thread whenever a run starts, pauses, resumes or ends. */
    public static volatile Runnable stateListener;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();
    private long deadline, lastBeat, started;

    /** Ends a run early; the message says why. */
    private static class StopRun extends RuntimeException {
        StopRun(String why) { super(why); }
    }

    public static TapService get() { return instance; }
    public static boolean isOn() { return instance != null; }
    public static boolean isRunning() { return worker != null; }
    public static boolean isPaused() { return paused; }
    public static Model.Script current() { return current; }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        Safe.ctx(this);
        Log.ok("无障碍服务已连接，可以运行脚本");
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}

    @Override public void onDestroy() {
        requestStop();
        instance = null;
        super.onDestroy();
    }

    /** Why s can't run now, or null when it can. */
    public static String refusal(Context c, Model.Script s) {
        if (instance == null) return "需要先开启无障碍服务（设置 → 无障碍 → 一点通连点器）";
        if (worker != null) return "已经有脚本在运行，先停掉它";
        if (s == null || s.actions.isEmpty()) return "这个脚本还没有动作";
        if (s.expired()) return "「" + s.name + "」已过作者给的使用期，不能运行";
        int max = Model.Vip.maxActions(c);
        if (s.actions.size() > max) return "免费版单个脚本最多 " + max + " 个动作，这个有 " + s.actions.size() + " 个；开通 VIP 不限";
        return null;
    }

    /** Starts s on the running service; gives the refusal instead when it can't run. */
    public static String start(Context c, Model.Script s) {
        String why = refusal(c, s);
        if (why != null) return why;
        TapService svc = instance;
        svc.main.post(new DispatchRunnable(4, svc, s));
        return null;
    }

    public static void requestStop() {
        stopRequested = true;
        paused = false;
    }

    public static void setPaused(boolean p) {
        if (worker == null) return;
        paused = p;
        Log.info(p ? "已暂停" : "继续运行");
        TapService s = instance;
        if (s != null) s.notifyState();
    }

    static void runScriptOn(TapService svc, Model.Script s) {
        String why = refusal(svc, s);
        if (why != null) {
            Log.err(why);
            Toast.makeText(svc, why, Toast.LENGTH_LONG).show();
            return;
        }
        stopRequested = false;
        paused = false;
        current = s;
        Thread t = new Thread(() -> svc.runLoop(s), "tapkit-run");
        t.setUncaughtExceptionHandler(new CrashHandlerRelay(svc, Thread.getDefaultUncaughtExceptionHandler(), 1));
        worker = t;
        svc.notifyState();
        t.start();
    }

    /** The run thread's crash hook: closes the run's record, then hands on to prev. */
    static void handleUncaught(TapService svc, Thread.UncaughtExceptionHandler prev, Thread t, Throwable e) {
        Model.Script s = current;
        svc.endRun(s, "出错：" + Safe.brief(e));
        if (prev != null) prev.uncaughtException(t, e);
    }

    private void notifyState() {
        main.post(() -> { Runnable l = stateListener; if (l != null) l.run(); });
    }

    private void runLoop(Model.Script s) {
        started = System.currentTimeMillis();
        // The time limit runs on the monotonic clock, which a change of the wall clock doesn't move.
        deadline = s.runMinutes > 0 ? SystemClock.elapsedRealtime() + s.runMinutes * 60000L : Long.MAX_VALUE;
        Model.Stats.addRun(this);
        lastBeat = 0;
        Log.ok("开始运行「" + s.name + "」");
        String why = "跑完了";
        try {
            beat();
            if (s.startDelaySec > 0) hold(s.startDelaySec * 1000L);
            int rounds = s.loopForever ? Integer.MAX_VALUE : Math.max(1, Math.min(Model.MAX_ROUNDS, s.rounds));
            for (int r = 1; r <= rounds; r++) runActions(s.actions);
        } catch (StopRun e) {
            why = e.getMessage();
        }
        endRun(s, why);
    }

    private void endRun(Model.Script s, String why) {
        if (worker == null) return;
        long secs = (System.currentTimeMillis() - started) / 1000;
        Model.Stats.addSeconds(this, secs);
        CrashGuard.event(this, "脚本停止 " + (s == null ? "" : s.name) + "（" + why + "）");
        Log.ok("「" + (s == null ? "" : s.name) + "」已停止：" + why + "，用时 " + secs + " 秒");
        worker = null;
        current = null;
        paused = false;
        notifyState();
    }

    private void beat() {
        long now = System.currentTimeMillis();
        if (now - lastBeat < BEAT_MS) return;
        lastBeat = now;
        Model.Script s = current;
        CrashGuard.event(this, "运行心跳 " + (s == null ? "" : s.name));
    }

    /** Throws StopRun on a stop request or past the time limit; waits here while paused. */
    private void checkpoint() {
        while (true) {
            if (stopRequested) throw new StopRun("手动停止");
            if (SystemClock.elapsedRealtime() > deadline) throw new StopRun("到了限时");
            beat();
            if (!paused) return;
            sleep(100);
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new StopRun("被打断"); }
    }

    /** Waits ms in short slices, so a stop or the time limit ends the wait. */
    private void hold(long ms) {
        long end = System.currentTimeMillis() + ms;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            checkpoint();
            sleep(Math.min(50, left));
        }
        checkpoint();
    }

    private void runActions(List<Model.Action> list) {
        ArrayDeque<int[]> loops = new ArrayDeque<>();   // {index of loop start, rounds left; 0 = endless}
        int pc = 0;
        while (pc >= 0 && pc < list.size()) {
            checkpoint();
            Model.Action a = list.get(pc);
            int next = pc + 1;
            if (a == null) { pc = next; continue; }
            if (a.delay > 0) hold(a.delay);
            int[] wh = screen();
            switch (a.type) {
                case Model.TAP:
                    for (int i = 0; i < Math.max(1, a.repeat); i++) {
                        if (i > 0) hold(a.gap);
                        tap(a.x * wh[0], a.y * wh[1], a.dur, a.jitterPx);
                    }
                    Model.Stats.addClick(this, Math.max(1, a.repeat));
                    break;
                case Model.LONG:
                    tap(a.x * wh[0], a.y * wh[1], a.dur, 0);
                    Model.Stats.addClick(this, 1);
                    break;
                case Model.SWIPE:
                    swipe(a.x1 * wh[0], a.y1 * wh[1], a.x2 * wh[0], a.y2 * wh[1], a.dur, a.curve);
                    break;
                case Model.WAIT:
                    hold(Math.max(0, Math.round(a.ms * (1 + (rnd.nextDouble() * 2 - 1) * a.jitter / 100.0))));
                    break;
                case Model.MULTI: {
                    List<double[]> pts = a.points();
                    for (int i = 0; i < pts.size(); i++) {
                        if (i > 0) hold(a.gap);
                        tap(pts.get(i)[0] * wh[0], pts.get(i)[1] * wh[1], a.dur, 0);
                    }
                    Model.Stats.addClick(this, pts.size());
                    break;
                }
                case Model.SYNC: {
                    List<double[]> pts = a.points();
                    int n = Math.min(pts.size(), GestureDescription.getMaxStrokeCount());
                    GestureDescription.StrokeDescription[] fingers = new GestureDescription.StrokeDescription[n];
                    for (int i = 0; i < n; i++) fingers[i] = stroke(point(pts.get(i)[0] * wh[0], pts.get(i)[1] * wh[1]), a.dur);
                    if (n > 0) gesture(a.dur, fingers);
                    Model.Stats.addClick(this, n);
                    break;
                }
                case Model.LOOP_START:
                    // A jump back onto a loop start restarts that loop instead of nesting it again.
                    if (!loops.isEmpty() && loops.peek()[0] == pc) loops.pop();
                    loops.push(new int[]{pc, a.count});
                    break;
                case Model.LOOP_END: {
                    // Pairs with the nearest open loop start; a count of 0 repeats forever.
                    int[] top = loops.peek();
                    if (top != null) {
                        if (top[1] == 0 || --top[1] > 0) next = top[0] + 1;
                        else loops.pop();
                    }
                    break;
                }
                case Model.STOP:
                    throw new StopRun("执行到「停止脚本」");
                case Model.TEXT:
                case Model.COLOR:
                case Model.IMG:
                    if (find(a)) {
                        if (a.okStep > 0) next = a.okStep - 1;
                    } else if (a.failStep > 0) {
                        next = a.failStep - 1;
                    } else if (a.onFail != 0) {
                        throw new StopRun("第 " + (pc + 1) + " 步没找到，按失败设置停止");
                    }
                    break;
                default:
                    break;
            }
            pc = next;
        }
    }

    // ── 手势 ────────────────────────────────────────────────────
    private int[] screen() {
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
        return new int[]{m.widthPixels, m.heightPixels};
    }

    private Path point(double x, double y) {
        float[] q = inside(x, y);
        Path p = new Path();
        p.moveTo(q[0], q[1]);
        return p;
    }

    /** A point kept inside the screen. */
    private float[] inside(double x, double y) {
        int[] wh = screen();
        return new float[]{(float) Math.max(0, Math.min(wh[0] - 1, x)), (float) Math.max(0, Math.min(wh[1] - 1, y))};
    }

    private static GestureDescription.StrokeDescription stroke(Path p, long dur) {
        return new GestureDescription.StrokeDescription(p, 0, Math.min(GestureDescription.getMaxGestureDuration(), Math.max(1, dur)));
    }

    /** Dispatches one gesture and waits until it is done, or its time is up. */
    private boolean gesture(long dur, GestureDescription.StrokeDescription... strokes) {
        GestureDescription.Builder b = new GestureDescription.Builder();
        for (GestureDescription.StrokeDescription s : strokes) b.addStroke(s);
        final CountDownLatch done = new CountDownLatch(1);
        boolean sent = dispatchGesture(b.build(), new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription g) { done.countDown(); }
            @Override public void onCancelled(GestureDescription g) { done.countDown(); }
        }, null);
        if (!sent) {
            Log.err("手势没发出去，检查无障碍服务是否被系统关掉");
            return false;
        }
        try { done.await(Math.max(1, dur) + 100, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { throw new StopRun("被打断"); }
        return true;
    }

    private void tap(double x, double y, long dur, int jitterPx) {
        if (jitterPx > 0) {
            x += rnd.nextInt(2 * jitterPx + 1) - jitterPx;
            y += rnd.nextInt(2 * jitterPx + 1) - jitterPx;
        }
        gesture(dur, stroke(point(x, y), dur));
    }

    private void swipe(double x1, double y1, double x2, double y2, long dur, boolean curve) {
        Path p = point(x1, y1);
        float[] end = inside(x2, y2);
        if (curve) {
            // The control point sits off the middle of the line by a fifth of its length.
            float[] c = inside((x1 + x2) / 2 - (y2 - y1) / 5, (y1 + y2) / 2 + (x2 - x1) / 5);
            p.quadTo(c[0], c[1], end[0], end[1]);
        } else {
            p.lineTo(end[0], end[1]);
        }
        gesture(dur, stroke(p, dur));
    }

    /** Replays a recorded polyline (normalised x, y pairs) as one stroke; false when the service is off. */
    public static boolean replayPath(double[] xy, long ms) {
        TapService s = instance;
        if (s == null || xy == null || xy.length < 2) return false;
        int[] wh = s.screen();
        Path p = s.point(xy[0] * wh[0], xy[1] * wh[1]);
        for (int i = 2; i + 1 < xy.length; i += 2) p.lineTo((float) (xy[i] * wh[0]), (float) (xy[i + 1] * wh[1]));
        return s.dispatchGesture(new GestureDescription.Builder().addStroke(stroke(p, ms)).build(), null, null);
    }

    // ── 识别 ────────────────────────────────────────────────────
    /** Looks for the step's target until its timeout; taps what it finds when tapOnlyWhenFound is on. */
    private boolean find(Model.Action a) {
        long end = System.currentTimeMillis() + Math.max(0, a.timeout);
        while (true) {
            checkpoint();
            int[] hit = locate(a);
            if (hit != null) {
                Log.info(a.summary() + "：找到了 (" + hit[0] + "," + hit[1] + ")");
                if (a.tapOnlyWhenFound) {
                    tap(hit[0], hit[1], a.dur, 0);
                    Model.Stats.addClick(this, 1);
                }
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                Log.info(a.summary() + "：没找到");
                return false;
            }
            hold(Math.max(50, a.retry));
        }
    }

    /** The screen pixel of the step's target in the latest frame, or null. */
    int[] locate(Model.Action a) {
        ScreenCapService cap = ScreenCapService.getInstance();
        Bitmap frame = cap == null ? null : cap.getLastBitmap();
        if (frame == null) {
            Log.err("识别授权没开或还没有画面，识别类动作找不到东西");
            return null;
        }
        int fw = frame.getWidth(), fh = frame.getHeight();
        float[] frac = a.useRegion ? new float[]{(float) a.r1, (float) a.s1, (float) a.r2, (float) a.s2} : null;
        Bitmap crop = cap.cropRegionScaled(frac);
        if (crop == null) return null;
        int x0 = frac == null ? 0 : Math.max(0, (int) (frac[0] * fw));
        int y0 = frac == null ? 0 : Math.max(0, (int) (frac[1] * fh));
        int x1 = frac == null ? fw : Math.min(fw, (int) (frac[2] * fw));
        // cropRegionScaled doubles small regions; scale turns crop pixels back into frame pixels.
        float scale = crop.getWidth() / (float) (x1 - x0);
        float[] at = null;
        if (Model.TEXT.equals(a.type)) {
            // OcrEngine recycles the crop once it is read.
            at = findText(crop, a, Math.round(x0 * scale), Math.round(y0 * scale));
            if (at != null) { at[0] = at[0] / scale; at[1] = at[1] / scale; }
        } else {
            int[] c = null;
            if (Model.COLOR.equals(a.type)) {
                for (String t : a.targetList()) if (c == null) c = findColor(crop, t, a.tol);
            } else {
                for (Model.Action.Tpl t : a.tplList()) if (c == null) c = findTemplate(crop, template(t, fw, scale), a.sim);
            }
            if (c != null) at = new float[]{x0 + c[0] / scale, y0 + c[1] / scale};
            crop.recycle();
        }
        if (at == null) return null;
        int[] wh = screen();
        return new int[]{Math.round(at[0] * wh[0] / fw), Math.round(at[1] * wh[1] / fh)};
    }

    /** Where a target of the step is read, in crop pixels offset by x, y; the whole region's text when a region is used. */
    private static float[] findText(Bitmap crop, Model.Action a, int x, int y) {
        if (a.useRegion) {
            OcrEngine.ReadResult r = OcrEngine.readRegion(crop, x, y);
            for (String t : a.targetList())
                if (r.box != null && textMatches(r.text, t, a.mode, a.sim)) return new float[]{r.box.exactCenterX(), r.box.exactCenterY()};
            return null;
        }
        List<OcrEngine.Line> lines = OcrEngine.readLines(crop, x, y);
        for (String t : a.targetList())
            for (OcrEngine.Line l : lines)
                if (textMatches(l.text, t, a.mode, a.sim)) return new float[]{l.box.exactCenterX(), l.box.exactCenterY()};
        return null;
    }

    /** Mode 0 the same text, 2 similar at sim % (best stretch of seen), any other mode contains. */
    static boolean textMatches(String seen, String target, int mode, int sim) {
        String s = seen == null ? "" : seen.replaceAll("\\s+", ""), t = target.replaceAll("\\s+", "");
        if (t.isEmpty()) return false;
        if (mode == 0) return s.equals(t);
        if (mode != 2) return s.contains(t);
        double best = similarity(s, t);
        for (int i = 0; i + t.length() <= s.length(); i++) best = Math.max(best, similarity(s.substring(i, i + t.length()), t));
        return best * 100 >= sim;
    }

    private static double similarity(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            int[] t = prev; prev = cur; cur = t;
        }
        int max = Math.max(a.length(), b.length());
        return max == 0 ? 1 : 1 - prev[b.length()] / (double) max;
    }

    /** The centre of the first patch of hex (within tol on every channel), or null. */
    static int[] findColor(Bitmap img, String hex, int tol) {
        int want;
        try { want = Color.parseColor(hex.trim()); } catch (Exception e) { return null; }
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            if (!near(px[i], want, tol)) continue;
            // Grows the patch from the first hit and answers the centre of its box.
            Rect box = new Rect(i % w, i / w, i % w, i / w);
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            boolean[] seen = new boolean[px.length];
            todo.add(i);
            seen[i] = true;
            for (int n = 0; !todo.isEmpty() && n < 200000; n++) {
                int k = todo.poll(), x = k % w, y = k / w;
                box.union(x, y);
                int[] around = {x > 0 ? k - 1 : -1, x < w - 1 ? k + 1 : -1, y > 0 ? k - w : -1, y < h - 1 ? k + w : -1};
                for (int q : around) if (q >= 0 && !seen[q] && near(px[q], want, tol)) { seen[q] = true; todo.add(q); }
            }
            return new int[]{box.centerX(), box.centerY()};
        }
        return null;
    }

    private static boolean near(int c, int want, int tol) {
        return Math.abs(Color.red(c) - Color.red(want)) <= tol && Math.abs(Color.green(c) - Color.green(want)) <= tol
                && Math.abs(Color.blue(c) - Color.blue(want)) <= tol;
    }

    /** The template decoded and scaled to the current frame: tplWsrc pixels of a tplSW-wide screen. */
    private static Bitmap template(Model.Action.Tpl t, int frameW, float scale) {
        byte[] png = Base64.decode(t.data, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (b == null) return null;
        float k = scale;
        if (t.sw > 0 && t.wsrc > 0) k *= t.wsrc * (float) frameW / t.sw / b.getWidth();
        if (Math.abs(k - 1) < 0.02) return b;
        return Bitmap.createScaledBitmap(b, Math.max(2, Math.round(b.getWidth() * k)), Math.max(2, Math.round(b.getHeight() * k)), true);
    }

    /** The centre of the best place of tpl in img when its likeness reaches sim %, or null. */
    static int[] findTemplate(Bitmap img, Bitmap tpl, int sim) {
        if (tpl == null) return null;
        int W = img.getWidth(), H = img.getHeight(), w = tpl.getWidth(), h = tpl.getHeight();
        if (w < 2 || h < 2 || w > W || h > H) return null;
        float[] g = gray(img), t = gray(tpl);
        // A coarse pass on a grid, then every place around the best one.
        int step = Math.max(1, Math.min(w, h) / 12);
        double best = -2;
        int bx = 0, by = 0;
        for (int y = 0; y + h <= H; y += step)
            for (int x = 0; x + w <= W; x += step) {
                double s = likeness(g, W, x, y, t, w, h, step);
                if (s > best) { best = s; bx = x; by = y; }
            }
        int cx = bx, cy = by;
        best = -2;
        for (int y = Math.max(0, cy - step); y <= Math.min(H - h, cy + step); y++)
            for (int x = Math.max(0, cx - step); x <= Math.min(W - w, cx + step); x++) {
                double s = likeness(g, W, x, y, t, w, h, 1);
                if (s > best) { best = s; bx = x; by = y; }
            }
        return best * 100 >= sim ? new int[]{bx + w / 2, by + h / 2} : null;
    }

    private static float[] gray(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        float[] g = new float[px.length];
        for (int i = 0; i < px.length; i++) g[i] = 0.299f * Color.red(px[i]) + 0.587f * Color.green(px[i]) + 0.114f * Color.blue(px[i]);
        return g;
    }

    /** Normalised correlation of the template with the image at x, y, sampled every s pixels. */
    private static double likeness(float[] g, int W, int x, int y, float[] t, int w, int h, int s) {
        double st = 0, si = 0, stt = 0, sii = 0, sti = 0, diff = 0;
        int n = 0;
        for (int j = 0; j < h; j += s)
            for (int i = 0; i < w; i += s) {
                double a = t[j * w + i], b = g[(y + j) * W + x + i];
                st += a; si += b; stt += a * a; sii += b * b; sti += a * b; diff += Math.abs(a - b);
                n++;
            }
        double vt = stt - st * st / n, vi = sii - si * si / n;
        // A flat template or a flat patch has no pattern to correlate: compare brightness instead.
        if (vt < 1e-3 * n || vi < 1e-3 * n) return 1 - diff / n / 255;
        return (sti - st * si / n) / Math.sqrt(vt * vi);
    }
}
