package com.selvario.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TapService> tap;
    private ServiceController<OverlayService> overlay;

    @Before public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        tap = Robolectric.buildService(TapService.class).create();
        tap.get().onServiceConnected();
        Model.Action w = new Model.Action();
        w.type = Model.TAP; w.dur = 10;
        Model.Script s = TapServiceTest.script(w);
        s.loopForever = true;
        MainActivity.scripts = new ArrayList<>();
        MainActivity.scripts.add(s);
    }

    @After public void tearDown() {
        TapService.requestStop();
        TestBackend.await(() -> !TapService.isRunning());
        if (overlay != null) overlay.destroy();
        tap.destroy();
        MainActivity.scripts = null;
    }

    /** Starts the overlay as the app starts it, for the script at index. */
    private void show(int index) {
        OverlayService.show(app, index);
        Intent i = shadowOf(app).getNextStartedService();
        overlay = Robolectric.buildService(OverlayService.class, i).create().startCommand(0, 1);
        Ui.idle();
    }

    @Test public void theBubbleRunsPausesStopsAndIsDragged() {
        show(0);
        View label = Ui.find("■ 测试");
        assertNotNull(label);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ((View) label.getParent()).getLayoutParams();
        int x0 = lp.x, y0 = lp.y;
        JoinsTest.touch(label, MotionEvent.ACTION_DOWN, 10, 10);
        JoinsTest.touch(label, MotionEvent.ACTION_MOVE, 70, 90);
        JoinsTest.touch(label, MotionEvent.ACTION_UP, 70, 90);
        assertEquals(x0 + 60, lp.x);
        assertEquals(y0 + 80, lp.y);
        assertFalse(TapService.isRunning());
        assertNull(Ui.find("保存"));

        Ui.click("▶");
        TestBackend.await(() -> Ui.find("▶ 运行中 · 测试") != null);
        TestBackend.await(() -> shadowOf(tap.get()).getGesturesDispatched().size() > 0);
        Ui.click("⏸");
        TestBackend.await(() -> Ui.find("⏸ 已暂停 · 测试") != null);
        assertTrue(TapService.isPaused());
        Ui.click("▶");
        assertFalse(TapService.isPaused());
        Ui.click("■");
        TestBackend.await(() -> Ui.find("■ 测试") != null);
        assertFalse(TapService.isRunning());
    }

    @Test public void theDraftSheetBuildsStepsFromPickedPointsAndSavesThem() throws Exception {
        MainActivity.scripts.get(0).loopForever = false;
        MainActivity.scripts.get(0).rounds = 5;
        show(0);
        Ui.click("■ 测试");
        assertNotNull(Ui.find("悬浮编辑 · 测试"));
        Ui.click("+点击");
        assertEquals("先「取点」", ShadowToast.getTextOfLatestToast());

        Ui.click("📍 取点");
        JoinsTest.pickAt(0.2, 0.3);
        Ui.click("+点击");
        assertNotNull(Ui.find("2. 点击 (20%,30%) 60ms"));
        Ui.click("📍 取点");
        JoinsTest.pickAt(0.5, 0.6);
        Ui.click("📍 取点");
        JoinsTest.pickAt(0.7, 0.8);
        Ui.click("+滑动");
        assertNotNull(Ui.find("3. 滑动 (50%,60%)→(70%,80%) 300ms"));
        Ui.click("↑");
        assertNotNull(Ui.find("2. 滑动 (50%,60%)→(70%,80%) 300ms"));
        Ui.click("删");
        assertNull(Ui.find("3. 点击 (20%,30%) 60ms"));
        Ui.click("保存");

        android.content.SharedPreferences sp = app.getSharedPreferences("tapkit", Context.MODE_PRIVATE);
        for (int i = 0; i < 200 && !sp.getString("scripts", "").contains("swipe"); i++) Thread.sleep(25);
        Model.Script saved = Model.Store.load(app).get(0);
        assertEquals(2, saved.actions.size());
        assertEquals(Model.SWIPE, saved.actions.get(1).type);
        assertEquals(0.7, saved.actions.get(1).x2, 0.01);
        assertEquals(5, saved.rounds);

        // 改 on a step the sheet can't change saves the draft and opens the editor on that step.
        Model.Action colour = new Model.Action();
        colour.type = Model.COLOR;
        MainActivity.scripts.get(0).actions.add(colour);
        Ui.click("测试");
        Ui.click("改");
        assertNull(Ui.find("保存"));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("index", -1));
        assertEquals(2, edit.getIntExtra("focus", -1));
        assertEquals(Model.COLOR, Model.Store.load(app).get(0).actions.get(2).type);
        Ui.click("■ 测试");

        Ui.click("＋新脚本");
        Ui.click("+等待");
        Ui.click("保存");
        assertEquals(2, MainActivity.scripts.size());
        assertEquals(Model.WAIT, MainActivity.scripts.get(1).actions.get(0).type);
        Ui.click("关闭");
        assertNull(Ui.find("保存"));
    }

    @Test public void withoutThePermissionNothingShowsAndTheUserIsTold() {
        ShadowSettings.setCanDrawOverlays(false);
        show(0);
        assertNull(Ui.find("■ 测试"));
        assertEquals("需先开启「显示在其他应用上层」", ShadowToast.getTextOfLatestToast());
    }
}
