package com.selvario.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TapService> ctl;
    private TapService svc;
    private int W, H;

    @Before public void connect() {
        // Started as the system starts an accessibility service: created, then connected.
        ctl = Robolectric.buildService(TapService.class).create();
        svc = ctl.get();
        svc.onServiceConnected();
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
        W = m.widthPixels;
        H = m.heightPixels;
    }

    @After public void disconnect() {
        TapService.requestStop();
        TestBackend.await(() -> !TapService.isRunning());
        ctl.destroy();
    }

    static Model.Action act(String type) { Model.Action a = new Model.Action(); a.type = type; a.dur = 10; return a; }
    static Model.Action tap(double x, double y) { Model.Action a = act(Model.TAP); a.x = x; a.y = y; return a; }
    static Model.Action loop(String type, int count) { Model.Action a = act(type); a.count = count; return a; }

    static Model.Script script(Model.Action... steps) {
        Model.Script s = new Model.Script();
        s.name = "测试";
        for (Model.Action a : steps) s.actions.add(a);
        return s;
    }

    private int stops() { return CrashGuard.events(app).split("脚本停止", -1).length; }

    /** Runs s and waits for its stop record; a short run may end before its start is seen. */
    private void runToEnd(Model.Script s) {
        int before = stops();
        assertNull(TapService.start(app, s));
        TestBackend.await(() -> stops() > before && !TapService.isRunning());
    }

    private List<GestureDescription> gestures() {
        List<GestureDescription> out = new ArrayList<>();
        for (ShadowAccessibilityService.GestureDispatch g : shadowOf(svc).getGesturesDispatched()) out.add(g.description());
        return out;
    }

    /** Start and end point of a stroke: {x0, y0, x1, y1}. */
    static float[] ends(GestureDescription.StrokeDescription s) {
        Path p = s.getPath();
        PathMeasure m = new PathMeasure(p, false);
        if (m.getLength() == 0) {
            RectF b = new RectF();
            p.computeBounds(b, true);
            return new float[]{b.left, b.top, b.left, b.top};
        }
        float[] a = new float[2], z = new float[2];
        m.getPosTan(0, a, null);
        m.getPosTan(m.getLength(), z, null);
        return new float[]{a[0], a[1], z[0], z[1]};
    }

    private void assertTapAt(GestureDescription g, double fx, double fy) {
        float[] e = ends(g.getStroke(0));
        assertEquals(fx * W, e[0], 1.5);
        assertEquals(fy * H, e[1], 1.5);
    }

    @Test public void aRunDispatchesItsGesturesInOrder() {
        Model.Action swipe = act(Model.SWIPE);
        swipe.x1 = 0.1; swipe.y1 = 0.2; swipe.x2 = 0.3; swipe.y2 = 0.4; swipe.dur = 50;
        Model.Action wait = act(Model.WAIT);
        wait.ms = 20;
        runToEnd(script(tap(0.5, 0.25), swipe, wait, loop(Model.LOOP_START, 3), tap(0.9, 0.9), loop(Model.LOOP_END, 0)));
        List<GestureDescription> g = gestures();
        assertEquals(5, g.size());
        assertTapAt(g.get(0), 0.5, 0.25);
        float[] e = ends(g.get(1).getStroke(0));
        assertArrayEquals(new float[]{0.1f * W, 0.2f * H, 0.3f * W, 0.4f * H}, e, 1.5f);
        assertEquals(50, g.get(1).getStroke(0).getDuration());
        for (int i = 2; i < 5; i++) assertTapAt(g.get(i), 0.9, 0.9);
        assertEquals(4, Model.Stats.clicks);
        assertEquals(1, Model.Stats.runs);
        assertTrue(CrashGuard.events(app).contains("运行心跳 测试"));
        assertTrue(CrashGuard.events(app).contains("脚本停止 测试（跑完了）"));
        assertEquals("", CrashGuard.lastRunDiagnosis(app));

        // Loops pair with the nearest start: A B B A B B; a stop step ends the whole run.
        Model.Script nested = script(loop(Model.LOOP_START, 2), tap(0.1, 0.1), loop(Model.LOOP_START, 2), tap(0.2, 0.2),
                loop(Model.LOOP_END, 0), loop(Model.LOOP_END, 0), act(Model.STOP), tap(0.3, 0.3));
        nested.rounds = 2;
        runToEnd(nested);
        List<GestureDescription> n = gestures().subList(5, gestures().size());
        assertEquals(6, n.size());
        double[] xs = {0.1, 0.2, 0.2, 0.1, 0.2, 0.2};
        for (int i = 0; i < 6; i++) assertTapAt(n.get(i), xs[i], xs[i]);
    }

    @Test public void gesturesStayOnTheScreenAndWithinTheMaximumDuration() {
        Model.Action edge = act(Model.SWIPE);
        edge.x1 = 0.05; edge.y1 = 0.2; edge.x2 = 0.05; edge.y2 = 0.9; edge.curve = true;
        runToEnd(script(edge));
        assertTrue(CrashGuard.events(app).contains("脚本停止 测试（跑完了）"));
        assertEquals(1, gestures().size());
        RectF b = new RectF();
        gestures().get(0).getStroke(0).getPath().computeBounds(b, true);
        assertTrue(b.toString(), b.left >= 0 && b.top >= 0 && b.right < W && b.bottom < H);

        Model.Action press = act(Model.LONG);
        press.x = 0.5; press.y = 0.5; press.dur = 70000;
        assertNull(TapService.start(app, script(press)));
        TestBackend.await(() -> gestures().size() == 2);
        ShadowAccessibilityService.GestureDispatch g = shadowOf(svc).getGesturesDispatched().get(1);
        assertEquals(1, g.description().getStrokeCount());
        assertTrue(g.description().getStroke(0).getDuration() <= GestureDescription.getMaxGestureDuration());
        g.callback().onCompleted(g.description());
    }

    @Test public void syncIsOneGestureOfSeveralStrokes() {
        Model.Action sync = act(Model.SYNC);
        sync.pts = "10,10;50,50;90,80";
        Model.Action multi = act(Model.MULTI);
        multi.pts = "10,10;50,50";
        multi.gap = 10;
        runToEnd(script(sync, multi));
        List<GestureDescription> g = gestures();
        assertEquals(3, g.size());
        assertEquals(3, g.get(0).getStrokeCount());
        assertArrayEquals(new float[]{0.9f * W, 0.8f * H}, java.util.Arrays.copyOf(ends(g.get(0).getStroke(2)), 2), 1.5f);
        assertEquals(0, g.get(0).getStroke(2).getStartTime());
        assertTapAt(g.get(1), 0.1, 0.1);
        assertTapAt(g.get(2), 0.5, 0.5);
    }

    @Test public void stopAndTheTimeLimitEndARun() {
        Model.Action w = act(Model.WAIT);
        w.ms = 30;
        Model.Script s = script(w);
        s.loopForever = true;
        assertNull(TapService.start(app, s));
        TestBackend.await(TapService::isRunning);
        TapService.requestStop();
        TestBackend.await(() -> !TapService.isRunning());
        assertTrue(CrashGuard.events(app).contains("手动停止"));

        s.runMinutes = 1;
        assertNull(TapService.start(app, s));
        TestBackend.await(TapService::isRunning);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        TestBackend.await(() -> !TapService.isRunning());
        assertTrue(CrashGuard.events(app).contains("到了限时"));
    }

    @Test public void aCrashOfTheRunClosesItsRecordThenReachesThePreviousHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] prev = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> prev[0] = e);
        try {
            Model.Action broken = act(Model.TAP);
            broken.type = null;
            runToEnd(script(broken));
            TestBackend.await(() -> prev[0] != null);
            assertTrue(prev[0] instanceof NullPointerException);
            assertTrue(CrashGuard.events(app).contains("脚本停止 测试（出错：NullPointerException"));
            assertEquals("", CrashGuard.lastRunDiagnosis(app));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test public void expiredScriptsAndFreeLimitsAreRefused() {
        Model.Script s = script(tap(0.5, 0.5));
        s.expireAt = System.currentTimeMillis() - 1000;
        assertTrue(TapService.start(app, s).contains("已过作者给的使用期"));
        TapService.runScriptOn(svc, s);
        assertFalse(TapService.isRunning());

        Model.Script big = new Model.Script();
        for (int i = 0; i < 61; i++) big.actions.add(act(Model.WAIT));
        assertTrue(TapService.refusal(app, big).startsWith("免费版单个脚本最多 60 个动作"));
        Model.Vip.setVip(app, true);
        assertNull(TapService.refusal(app, big));
        assertTrue(gestures().isEmpty());
        ctl.destroy();
        assertTrue(TapService.refusal(app, s).contains("无障碍"));
        assertFalse(TapService.replayPath(new double[]{0.5, 0.5}, 50));
        ctl = Robolectric.buildService(TapService.class).create();
    }

    @Test public void aRecordingReplaysEachGestureAndSavesAScriptWithItsWaits() throws Exception {
        MainActivity.scripts = null;
        ServiceController<RecordService> rc = Robolectric.buildService(RecordService.class).create().startCommand(0, 1);
        View layer = Ui.roots().get(1);
        Thread.sleep(200);
        JoinsTest.touch(layer, MotionEvent.ACTION_DOWN, 100, 100);
        JoinsTest.touch(layer, MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(200);
        JoinsTest.touch(layer, MotionEvent.ACTION_DOWN, 50, 300);
        JoinsTest.touch(layer, MotionEvent.ACTION_MOVE, 120, 300);
        JoinsTest.touch(layer, MotionEvent.ACTION_MOVE, 200, 300);
        JoinsTest.touch(layer, MotionEvent.ACTION_UP, 200, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<GestureDescription> g = gestures();
        assertEquals(2, g.size());
        assertArrayEquals(new float[]{100, 100}, java.util.Arrays.copyOf(ends(g.get(0).getStroke(0)), 2), 1.5f);
        assertArrayEquals(new float[]{50, 300, 200, 300}, ends(g.get(1).getStroke(0)), 1.5f);

        Ui.click("停止录制");
        android.content.SharedPreferences sp = app.getSharedPreferences("tapkit", Context.MODE_PRIVATE);
        for (int i = 0; i < 200 && !sp.getString("scripts", "").contains("录制脚本"); i++) Thread.sleep(25);
        List<Model.Script> saved = Model.Store.load(app);
        Model.Script rec = saved.get(saved.size() - 1);
        assertTrue(rec.name.startsWith("录制脚本"));
        StringBuilder types = new StringBuilder();
        for (Model.Action a : rec.actions) types.append(a.type).append(' ');
        assertEquals("wait tap wait swipe ", types.toString());
        assertTrue(rec.actions.get(0).ms >= 140);
        assertTrue(shadowOf(rc.get()).isStoppedBySelf());
        rc.destroy();
        assertFalse(RecordService.isRecording());
    }

    // ── 识别 ──
    static Bitmap blank(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    static void fill(Bitmap b, int color, int l, int t, int r, int bo) {
        Paint p = new Paint();
        p.setColor(color);
        new Canvas(b).drawRect(l, t, r, bo, p);
    }

    /** A bitmap with the word drawn in black by java.awt, pixel for pixel. */
    static Bitmap word(String text, int w, int h, int x, int y) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 36));
        g.drawString(text, x, y);
        g.dispose();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    @Test public void ocrEngineReadsAWordAndItsBox() {
        List<OcrEngine.Line> lines = OcrEngine.readLines(word("HELLO", 300, 80, 40, 55), 10, 20);
        assertEquals(1, lines.size());
        assertEquals("HELLO", lines.get(0).text);
        assertTrue(lines.get(0).box.left >= 45 && lines.get(0).box.left < 60);
        assertTrue(lines.get(0).box.top >= 40 && lines.get(0).box.bottom <= 80);
        OcrEngine.ReadResult r = OcrEngine.readRegion(word("HELLO", 300, 80, 40, 55), 0, 0);
        assertEquals("HELLO", r.text);
        assertTrue(r.box.contains(100, 40));
    }

    @Test public void textModes() {
        assertTrue(TapService.textMatches("确 定", "确定", 0, 90));
        assertFalse(TapService.textMatches("确定吗", "确定", 0, 90));
        assertTrue(TapService.textMatches("请点确定继续", "确定", 1, 90));
        assertFalse(TapService.textMatches("请点取消", "确定", 1, 90));
        assertTrue(TapService.textMatches("点这里 C0NTINUE 吧", "CONTINUE", 2, 85));
        assertFalse(TapService.textMatches("点这里 C0NTINUE 吧", "CONTINUE", 2, 95));
        assertFalse(TapService.textMatches("anything", " ", 1, 90));
    }

    @Test public void colourWithinAndPastTheTolerance() {
        Bitmap b = blank(200, 100);
        fill(b, 0xFFE03030, 120, 40, 160, 80);
        assertArrayEquals(new int[]{139, 59}, TapService.findColor(b, "#FF2020", 40));
        assertNull(TapService.findColor(b, "#FF2020", 20));
        assertNull(TapService.findColor(b, "not a colour", 40));
    }

    static Bitmap noise(int w, int h, long seed) {
        Bitmap b = blank(w, h);
        Random r = new Random(seed);
        for (int y = 0; y < h; y += 4) for (int x = 0; x < w; x += 4) fill(b, r.nextBoolean() ? Color.BLACK : Color.rgb(r.nextInt(256), 90, 200), x, y, x + 4, y + 4);
        return b;
    }

    @Test public void anImageTemplateIsFoundOrNot() {
        Bitmap img = noise(240, 160, 1);
        Bitmap tpl = Bitmap.createBitmap(img, 100, 60, 48, 32);
        assertArrayEquals(new int[]{124, 76}, TapService.findTemplate(img, tpl, 90));
        assertNull(TapService.findTemplate(img, noise(48, 32, 2), 60));
    }

    private ScreenCapService frame(Bitmap b) throws Exception {
        ScreenCapService cap = Robolectric.buildService(ScreenCapService.class).create().get();
        Field f = ScreenCapService.class.getDeclaredField("latestBitmap");
        f.setAccessible(true);
        f.set(cap, b);
        return cap;
    }

    @Test public void findStepsKeepToTheirRegionAndScaleTemplates() throws Exception {
        Bitmap shot = blank(W, H);
        fill(shot, Color.RED, 10, 10, 50, 50);
        frame(shot);
        Model.Action red = act(Model.COLOR);
        red.hex = "#FF0000";
        assertArrayEquals(new int[]{29, 29}, svc.locate(red));
        red.useRegion = true;
        red.r1 = 0.5; red.s1 = 0; red.r2 = 1; red.s2 = 1;
        assertNull(svc.locate(red));
        red.r1 = 0; red.r2 = 0.5; red.s2 = 0.5;
        int[] at = svc.locate(red);
        assertEquals(29.5, at[0], 1);
        assertEquals(29.5, at[1], 1);

        Bitmap img = noise(W, H, 3);
        frame(img);
        Bitmap half = Bitmap.createScaledBitmap(Bitmap.createBitmap(img, 40, 80, 64, 48), 32, 24, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        half.compress(Bitmap.CompressFormat.PNG, 100, png);
        Model.Action look = act(Model.IMG);
        look.tpls.add(new Model.Action.Tpl(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), W, 64));
        look.sim = 80;
        at = svc.locate(look);
        assertNotNull(at);
        assertEquals(72, at[0], 2);
        assertEquals(104, at[1], 2);

        frame(word("HELLO", W, H, 40, 70));
        Model.Action text = act(Model.TEXT);
        text.text = "hello\nHELLO";
        at = svc.locate(text);
        assertNotNull(at);
        assertTrue(at[0] > 40 && at[0] < 200 && at[1] > 30 && at[1] < 80);
    }

    @Test public void okStepAndFailStepJump() throws Exception {
        Model.Action find = act(Model.COLOR);
        find.hex = "#FF0000";
        find.timeout = 0;
        find.tapOnlyWhenFound = false;
        find.okStep = 3;
        find.failStep = 4;
        Model.Script s = script(find, tap(0.1, 0.1), tap(0.2, 0.2), tap(0.3, 0.3));
        Bitmap shot = blank(W, H);
        frame(shot);
        runToEnd(s);
        assertEquals(1, gestures().size());
        assertTapAt(gestures().get(0), 0.3, 0.3);

        fill(shot, Color.RED, 0, 0, 20, 20);
        runToEnd(s);
        assertEquals(3, gestures().size());
        assertTapAt(gestures().get(1), 0.2, 0.2);
        assertTapAt(gestures().get(2), 0.3, 0.3);

        find.okStep = 0;
        find.failStep = 0;
        find.onFail = 1;
        fill(shot, Color.WHITE, 0, 0, 20, 20);
        runToEnd(s);
        assertEquals(3, gestures().size());
    }
}
