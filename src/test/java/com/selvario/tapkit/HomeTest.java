/*
 * Drives MainActivity's home screen through its views. It covers consent, notice, crash report and
 * last-run diagnosis, and the free two-script cap when creating from templates. It also covers the
 * round trip through EditorActivity to saved preferences, deleting and cleaning empty scripts, and
 * a run gated by accessibility and expiry. Finally it shares a script and imports it again by
 * code. Every test except the first calls agree before launch, and tests read MainActivity.scripts
 * to check the state behind the views.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.FileOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
    @Test public void startAsksConsentThenShowsHomeNoticeCrashAndDiagnosis() throws Exception {
        launch();
        Ui.waitFor("同意并继续");
        // Declining and then choosing exit finishes the activity and leaves the agreed flag unset.
        Ui.click("不同意");
        Ui.click("退出");
        assertTrue(a.isFinishing());
        assertFalse(app.getSharedPreferences("tapkit_legal", Context.MODE_PRIVATE).getBoolean("agreed", false));

        // A crash file and a heartbeat without a stop are written before the second launch, so the
        // home screen has both a report and a diagnosis to show.
        try (FileOutputStream o = new FileOutputStream(new File(app.getFilesDir(), "crash_last.txt"))) { o.write("java.lang.Error: 旧的".getBytes("UTF-8")); }
        CrashGuard.event(app, "运行心跳 示例");
        launch();
        Ui.click("同意并继续");
        assertTrue(app.getSharedPreferences("tapkit_legal", Context.MODE_PRIVATE).getBoolean("agreed", false));
        Ui.waitFor("📢 " + TestBackend.NOTICE);
        assertNotNull(Ui.find("示例 · 点击 10 次"));
        assertNotNull(Ui.find("上次程序异常退出，留了一份报告"));
        assertTrue(Ui.text().contains("上次脚本跑到 "));
        Ui.click("知道了");
        assertFalse(Ui.text().contains("上次脚本跑到 "));
        Ui.click("查看报告");
        assertNotNull(Ui.find("java.lang.Error: 旧的"));
        Ui.click("关闭");
        Ui.click("清除");
        assertNull(Ui.find("上次程序异常退出，留了一份报告"));
        // The launch leaves a CrashHandlerRelay installed as the default uncaught-exception
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandlerRelay);
    }

    @Test public void createFromATemplateThenTheFreeCapOffersVip() {
        agree();
        launch();
        // The template adds a second script next to the sample, which reaches the free cap, so
        // both new and record lead to the cap dialog.
        Ui.click("＋ 列表 · 循环上滑");
        assertEquals(2, MainActivity.scripts.size());
        assertNotNull(Ui.find("我的脚本（2）"));
        Ui.click("+ 新建");
        Ui.waitFor("免费版最多 2 个脚本");
        Ui.click("开通 VIP");
        Ui.waitFor("月卡 · 30 天 · ¥9.9");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowSettings.setCanDrawOverlays(true);
        Ui.click("录制");
        Ui.waitFor("免费版最多 2 个脚本");
        // No RecordService start means the cap check comes before recording, even with overlay
        // permission granted.
        assertTrue(shadowOf(app).getAllStartedServices().stream().noneMatch(s -> RecordService.class.getName().equals(s.getComponent().getClassName())));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Model.Vip.setVip(app, true);
        Ui.click("+ 新建");
        Ui.item("空白脚本");
        assertEquals(3, MainActivity.scripts.size());
        Intent edit = nextActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        // The blank script takes index 2, the third slot, and the editor intent carries that
        // index.
        assertEquals(2, edit.getIntExtra("index", -1));
    }

    @Test public void editRoundTripThroughTheEditorWithAPickedPoint() throws Exception {
        agree();
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        clickCard("示例 · 点击 10 次");
        Intent i = nextActivity();
        ActivityController<EditorActivity> ed = Robolectric.buildActivity(EditorActivity.class, i).setup();
        Ui.click("+ 添加动作");
        Ui.item("① 点击一点（可双击/连点）");
        Ui.click("📍 去屏幕上取点");
        // The point is picked at 25% across and 75% down, which the list shows as (25%,75%) and
        // the script stores as y 0.75.
        JoinsTest.pickAt(0.25, 0.75);
        Ui.idle();
        Ui.click("确定");
        // The sample has five actions, so the new tap becomes step 6. Copy adds step 7 and delete
        // removes it again.
        Ui.waitFor("6. 点击 (25%,75%) 60ms");
        Ui.click("复制");
        assertNotNull(Ui.find("7. 点击 (25%,75%) 60ms"));
        Ui.click("删除");
        assertNull(Ui.find("7. 点击 (25%,75%) 60ms"));
        Ui.click("+ 添加动作");
        Ui.item("⑫ 识图（比对图片）");
        // typeAfter fills the input right after each label, so these values end up in the action's
        // sim, timeout, okStep and failStep.
        typeAfter("相似度阈值(%)", "70");
        typeAfter("超时(ms)", "1000");
        typeAfter("成功后跳到第几步(0=下一步)", "2");
        Ui.click("确定");
        Ui.click("+ 添加动作");
        Ui.item("⑤ 找文字并点击");
        typeAfter("成功后跳到第几步(0=下一步)", "3");
        typeAfter("失败后跳到第几步(0=按失败设置)", "1");
        Ui.click("确定");
        Ui.type("脚本名", "改过的名字");
        Ui.click("保存");
        assertTrue(ed.get().isFinishing());
        ed.pause().stop().destroy();
        android.content.SharedPreferences sp = app.getSharedPreferences("tapkit", Context.MODE_PRIVATE);
        // Polls the stored scripts string for up to about 5 s (200 × 25 ms), since the save may
        // land after the editor finishes.
        for (int k = 0; k < 200 && !sp.getString("scripts", "").contains("改过的名字"); k++) Thread.sleep(25);
        Model.Script back = Model.Store.load(app).get(0);
        assertEquals("改过的名字", back.name);
        // Five sample actions plus the tap, image and text actions make 8, at indexes 5, 6 and 7.
        assertEquals(8, back.actions.size());
        assertEquals(0.75, back.actions.get(5).y, 0.01);
        Model.Action img = back.actions.get(6), text = back.actions.get(7);
        assertEquals(70, img.sim);
        assertEquals(1000, img.timeout);
        assertEquals(2, img.okStep);
        assertEquals(3, text.okStep);
        assertEquals(1, text.failStep);
        // Pausing and resuming the home activity makes it show the renamed script.
        ctl.pause().resume();
        assertNotNull(Ui.find("改过的名字"));

        // With a source id set and allowEdit turned off, the editor refuses the script: it
        // finishes at once and shows a read-only toast.
        MainActivity.scripts.get(0).srcId = "9";
        MainActivity.scripts.get(0).allowEdit = false;
        clickCard("改过的名字");
        ActivityController<EditorActivity> ro = Robolectric.buildActivity(EditorActivity.class, nextActivity()).setup();
        assertTrue(ro.get().isFinishing());
        assertEquals("「改过的名字」作者设成了只读，不能改动作和轮数", ShadowToast.getTextOfLatestToast());
    }

    /** Types into the editor's input that follows the label. */
    static void typeAfter(String label, String text) {
        android.widget.TextView l = Ui.find(label);
        android.view.ViewGroup p = (android.view.ViewGroup) l.getParent();
        ((android.widget.EditText) p.getChildAt(p.indexOfChild(l) + 1)).setText(text);
    }

    @Test public void deleteAndCleanEmptyScripts() {
        agree();
        launch();
        Ui.click("＋ 列表 · 循环上滑");
        Ui.click("删除");
        Ui.click("删除");
        assertEquals(1, MainActivity.scripts.size());
        assertEquals("示例 · 点击 10 次", MainActivity.scripts.get(0).name);
        Ui.click("清理空脚本");
        assertEquals("没有空脚本", ShadowToast.getTextOfLatestToast());
        // An empty Model.Script added straight to the static list gives the cleaner exactly one
        // script to remove once 清理 confirms it.
        MainActivity.scripts.add(new Model.Script());
        Ui.click("清理空脚本");
        Ui.click("清理");
        assertEquals("清理了 1 个空脚本", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.scripts.size());
    }

    @Test public void runIsRefusedWithAccessibilityOffAndStartedWhenOn() {
        agree();
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        Ui.click("▶ 运行");
        // With no connected TapService, running asks for accessibility, and its button opens the
        // accessibility settings for a result.
        Ui.waitFor("需要开启无障碍");
        Ui.click("去开启");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        // Creating and connecting the service by hand is what lets the next runs get past the
        // accessibility check.
        TapService svc = Robolectric.buildService(TapService.class).create().get();
        svc.onServiceConnected();
        // An expireAt one millisecond in the past blocks the run, and setting it back to 0 lets
        // the next run start.
        MainActivity.scripts.get(0).expireAt = System.currentTimeMillis() - 1;
        Ui.click("▶ 运行");
        Ui.waitFor("「示例 · 点击 10 次」已过作者给的使用期，不能运行");
        Ui.click("知道了");
        MainActivity.scripts.get(0).expireAt = 0;
        Ui.click("▶ 运行");
        // Advancing 400 ms lets the queued start go through. OverlayService is then the next
        // started service and TapService reports running.
        later(400);
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestBackend.await(TapService::isRunning);
        TapService.requestStop();
        TestBackend.await(() -> !TapService.isRunning());
        svc.onDestroy();

        Ui.click("识别授权");
        assertEquals(CapPermActivity.class.getName(), nextActivity().getComponent().getClassName());
        Ui.click("录制");
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void shareThenImportByCode() {
        agree();
        launch();
        Ui.click("分享");
        Ui.click("生成");
        Ui.waitFor("分享码");
        String msg = Ui.text();
        // The code is cut from the dialog text between the five-character marker 的分享码： and the
        // line saying it was copied.
        String code = msg.substring(msg.indexOf("的分享码：") + 5, msg.indexOf("\n已复制"));
        Ui.click("好的");
        Ui.click("导入");
        // Importing from the clipboard fills the code field with the code copied when the script
        // was shared.
        Ui.item("用剪贴板里的分享码");
        assertEquals(code, Ui.field("分享码").getText().toString());
        Ui.click("导入");
        waitToast("已导入「示例 · 点击 10 次」");
        assertEquals(2, MainActivity.scripts.size());
        // The import is a copy of the sample, so it carries the sample's five actions.
        assertEquals(5, MainActivity.scripts.get(1).actions.size());
    }
}
