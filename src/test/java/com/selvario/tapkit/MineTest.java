/*
 * Drives the 我的 tab end to end against the test backend. The tests cover register, login and
 * logout, and a VIP refresh that can't reach a server. They also cover buying and polling an
 * order, the order list with delete and filter, card redemption, feedback and support chat, and
 * the update download. The rest checks theme and accent colour, the log, stats, settings links,
 * the notice and the legal pages. Each test starts from AppTest's setup and checks results through
 * visible text, toasts, shadows and direct backend calls.
 */
package com.selvario.tapkit;

import static com.selvario.tapkit.TestBackend.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MineTest extends AppTest {
    @Test public void registerLoginAndLogout() {
        agree();
        // Checked just now, so the start asks no server; a refresh that can't reach it takes VIP off.
        Model.Vip.setServerState(app, true, System.currentTimeMillis() + 86400000L);
        // Points the client at hosts that give no answer, so the refresh fails; the finally block
        // puts the normal backend back before the rest of the test.
        TestBackend.start("api.service.example,fallback.service.example");
        try {
            launch();
            Ui.click("我的");
            Ui.click("刷新 VIP 状态");
            // A refresh that fails must take VIP off.
            TestBackend.await(() -> !Model.Vip.isVip(app));
        } finally {
            TestBackend.start();
        }
        String user = unique("u");
        Ui.click("登录 / 注册");
        Ui.click("没有账号？去注册");
        Ui.type("用户名", user);
        Ui.type("密码", "secret");
        Ui.type("昵称（可不填）", "阿明");
        Ui.click("注册");
        waitToast("注册成功");
        Ui.waitFor("👤 阿明");
        Ui.click("退出登录");
        Ui.click("退出");
        Ui.waitFor("👤 未登录");
        Ui.click("登录 / 注册");
        Ui.type("用户名", user);
        Ui.type("密码", "wrong");
        Ui.click("登录");
        waitToast("登录失败：用户名或密码错误");
        Ui.type("密码", "secret");
        Ui.click("登录");
        waitToast("欢迎回来，阿明");
        assertTrue(Net.logged(app));
    }

    /**
     * Depth-first search for the first visible ImageView; a hidden view hides its whole subtree
     * from the search.
     */
    private static ImageView image(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView m = image(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    @Test public void orderPollOrdersDeleteAndRedeem() {
        agree();
        launch();
        Ui.click("我的");
        clickCard("VIP：未开通");
        Ui.waitFor("月卡 · 30 天 · ¥9.9");
        Ui.click("月卡 · 30 天 · ¥9.9");
        Ui.waitFor("扫码付款");
        String text = Ui.text();
        // indexOf lands on 订; +4 skips "订单号 " to reach T, and +18 ends 14 characters later, which
        // is TK plus twelve characters.
        String no = text.substring(text.indexOf("订单号 TK") + 4, text.indexOf("订单号 TK") + 18);
        assertTrue(no.matches("TK[0-9A-Z]{12}"));
        ImageView qr = image(Ui.roots().get(0));
        // The QR image loads asynchronously, so the test waits until the view has a drawable.
        TestBackend.await(() -> qr.getDrawable() != null);
        Ui.click("我已付款，查询到账");
        Ui.waitFor("正在查询订单 " + no + " 的到账情况…");
        // The admin marks the order as paid directly on the backend, standing in for the payment
        // arriving.
        assertTrue(call(cb -> Net.adminConfirm(app, TestBackend.ADMIN_KEY, no, cb)).ok);
        later(3000);
        Ui.waitFor("订单 " + no + " 已到账，VIP 已开通。");
        Ui.click("好的");
        TestBackend.await(() -> Model.Vip.isVip(app));
        // The month card adds 30 days from now, shown as a yyyy-MM-dd date.
        Ui.waitFor("VIP：已开通，到 " + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(System.currentTimeMillis() + 30L * 86400000)));

        // A second order created through the API, so it shows up unpaid in 我的订单.
        String no2 = call(cb -> Net.buy(app, "quarter", cb)).data.optString("no");
        Ui.click("我的订单");
        Ui.waitFor(no2 + "\n季卡 · ¥25 · 待付款");
        Ui.click("去付款");
        Ui.waitFor("订单号 " + no2);
        Ui.click("我已付款，查询到账");
        // Giving up the poll must leave the order unpaid, and no success dialog may appear
        // afterwards.
        Ui.click("不等了");
        later(3000);
        assertNull(Ui.find("开通成功"));
        Ui.click("我的订单");
        Ui.waitFor(no2 + "\n季卡 · ¥25 · 待付款");
        // The first click opens the confirmation and the second confirms it.
        Ui.click("删除");
        Ui.click("删除");
        waitToast("订单已删除");
        // Only the paid first order is left on the server.
        assertEquals(1, Net.items(call(cb -> Net.orders(app, cb)).data).length());
        Ui.click("筛选：全部 ▾");
        // With the unpaid order deleted, this filter must show nothing.
        Ui.item("待付款");
        Ui.waitFor("没有订单");

        // Asks the backend, with the admin key, for one card worth 30 days.
        JSONArray cards = Net.items(call(cb -> Net.adminCardsGen(app, TestBackend.ADMIN_KEY, 30, 1, cb)).data);
        Ui.click("兑换卡密");
        Ui.type("卡密", cards.optString(0));
        Ui.click("兑换");
        waitToast("兑换成功，加了 30 天 VIP");
        Ui.click("兑换卡密");
        // Redeeming the same card a second time must be refused as used.
        Ui.type("卡密", cards.optString(0));
        Ui.click("兑换");
        waitToast("兑换失败：卡密无效或已使用");
    }

    @Test public void feedbackAndSupportChat() throws Exception {
        agree();
        loginAs(unique("f"));
        launch();
        Ui.click("我的");
        Ui.click("意见反馈");
        Ui.type("遇到的问题或建议", "按钮太小");
        Ui.click("提交");
        waitToast("已提交");
        Ui.waitFor("· 按钮太小\n  （还没回复）");

        Ui.click("联系客服");
        Ui.type("说点什么…", "你好");
        Ui.click("发送");
        // An emptied input shows the message was sent.
        TestBackend.await(() -> Ui.field("说点什么…").getText().length() == 0);
        later(3000);
        Ui.waitFor("我：你好");
        int uid = call(cb -> Net.me(app, cb)).data.optInt("id");
        assertTrue(call(cb -> Net.adminChatSend(app, TestBackend.ADMIN_KEY, uid, "在的", cb)).ok);
        later(3000);
        Ui.waitFor("客服：在的");
        later(3000);
        // Later polls must not add the message twice; its first and last index in the screen text
        // match only when it appears once.
        TestBackend.await(() -> Ui.text().indexOf("我：你好") == Ui.text().lastIndexOf("我：你好"));
    }

    @Test public void updateThemeAndCustomColour() {
        agree();
        launch();
        Ui.click("我的");
        Ui.click("检查更新");
        Ui.waitFor("发现新版本 1.1");
        Ui.click("更新");
        Ui.item("应用内下载");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The in-app download is queued with DownloadManager; the shadow exposes the first request
        // so its URI can be checked.
        assertEquals("https://api.service.example/download/tapkit.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("开始下载，完成后在通知栏点开安装", ShadowToast.getTextOfLatestToast());

        Ui.click("外观");
        Ui.item("浅色模式");
        assertFalse(Theme.isDark());
        // The light choice is stored as dark=false in tapkit_ui; reading with a default of true
        // makes a missing key fail.
        assertFalse(app.getSharedPreferences("tapkit_ui", Context.MODE_PRIVATE).getBoolean("dark", true));
        Ui.click("外观");
        Ui.item("自定义强调色…");
        // G is not a hex digit, so this colour must be rejected with the format toast.
        Ui.type("#RRGGBB", "#12345G");
        Ui.click("应用");
        assertEquals("颜色格式不对，要 #RRGGBB", ShadowToast.getTextOfLatestToast());
        Ui.click("外观");
        Ui.item("自定义强调色…");
        Ui.type("#RRGGBB", "#123456");
        Ui.click("应用");
        // Six hex digits become an opaque ARGB colour: #123456 turns into 0xFF123456.
        assertEquals(0xFF123456, Theme.accent());
    }

    @Test public void logsStatsGuidesNoticeAndLegal() throws Exception {
        agree();
        // Writes an earlier crash report so the log screen has one to show and to clear.
        try (FileOutputStream o = new FileOutputStream(new File(app.getFilesDir(), "crash_last.txt"))) { o.write("java.lang.Error: 旧的".getBytes("UTF-8")); }
        Log.info("一条日志");
        launch();
        Ui.click("我的");
        Ui.click("运行日志");
        assertTrue(Ui.text().contains("· 一条日志"));
        assertTrue(Ui.text().contains("java.lang.Error: 旧的"));
        Ui.click("清除崩溃报告");
        // After clearing, last returns an empty string.
        assertEquals("", CrashGuard.last(app));
        Ui.click("使用统计");
        Ui.waitFor("今日点击：0 次\n累计运行：0 次\n累计时长：0 分 0 秒");
        Ui.click("关闭");
        Ui.click("保活设置");
        Ui.click("电池优化");
        // Each settings button must open the matching system settings screen.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity().getAction());
        Ui.click("自动到账（管理员）");
        Ui.click("去开通知使用权");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextActivity().getAction());
        Ui.click("公告");
        Ui.waitFor(TestBackend.NOTICE);
        Ui.click("知道了");
        Ui.click("用户协议与隐私");
        Ui.item("隐私政策");
        assertTrue(Ui.text().startsWith("隐私政策"));
    }
}
