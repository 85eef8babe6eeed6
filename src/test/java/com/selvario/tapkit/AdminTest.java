/*
 * Drives the admin console end to end. A new user sends feedback and a chat message and buys a
 * month plan through Net. The test then logs out, enters the admin key in the same app, and walks
 * through the users, orders, card, feedback, chat and stats panels. Each panel is checked against
 * the data seeded at the start, so the seeding must come before the panels.
 */
package com.selvario.tapkit;

import static com.selvario.tapkit.TestBackend.call;
import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AdminTest extends AppTest {
    @Test public void adminKeyThenUsersOrdersCardsFeedbackChatAndStats() {
        agree();
        String user = unique("客户");
        loginAs(user);
        assertTrue(call(cb -> Net.feedbackSend(app, "建议", "能加夜间模式吗", cb)).ok);
        assertTrue(call(cb -> Net.chatSend(app, "在吗", cb)).ok);
        // The order number from this purchase is what the orders panel later lists, first as
        // pending and then as paid.
        String no = call(cb -> Net.buy(app, "month", cb)).data.optString("no");
        Net.logout(app);
        launch();
        Ui.click("我的");
        Ui.click("管理后台");
        // The key is typed with spaces around it, and the assertion below shows it is stored
        // without them.
        Ui.type("管理密钥", " " + TestBackend.ADMIN_KEY + " ");
        Ui.click("保存");
        assertEquals(TestBackend.ADMIN_KEY, Net.adminKey(app));
        Ui.waitFor("管理后台");

        Ui.click("用户");
        TestBackend.await(() -> Ui.text().contains("第 1 页 · 共 "));
        Ui.type("搜用户名或昵称", user);
        Ui.click("搜索");
        // The search narrows the list to this one user, shown as the user name followed by the
        // nickname that loginAs builds by putting 小 in front.
        TestBackend.await(() -> Ui.text().contains("第 1 页 · 共 1 人") && Ui.text().contains(user + "（小" + user + "）"));
        Ui.click("下一页");
        // Paging past the single result still shows a total of 1, so only the page number changes.
        Ui.waitFor("第 2 页 · 共 1 人");
        Ui.click("上一页");
        Ui.waitFor("第 1 页 · 共 1 人");
        Ui.click("关闭");

        Ui.click("订单");
        Ui.waitFor(no + " · ¥9.9 · 待付款");
        // The confirm button is looked up inside the row that holds this order's text, so another
        // order's button cannot be pressed by mistake.
        Ui.find((android.view.View) Ui.find(no + " · ¥9.9 · 待付款").getParent(), "确认到账").performClick();
        TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已确认 " + no + "，卡密 "));
        Ui.waitFor(no + " · ¥9.9 · 已付款");
        Ui.click("关闭");

        Ui.click("卡密");
        TestBackend.await(() -> Ui.text().contains("已有 "));
        Ui.type("张数", "3");
        Ui.click("生成");
        Ui.waitFor("生成了 3 张 30 天卡密（已复制）");
        Ui.click("好的");

        Ui.click("反馈");
        Ui.waitFor(user + "：能加夜间模式吗");
        Ui.click("回复");
        Ui.type("回复内容", "下个版本加");
        Ui.click("发送");
        Ui.waitFor(user + "：能加夜间模式吗\n回复：下个版本加");
        assertTrue(Ui.text().contains(" · 刚回复：下个版本加"));
        Ui.click("关闭");

        Ui.click("客服消息");
        TestBackend.await(() -> Ui.text().contains("小" + user + "（1 条）：在吗"));
        Ui.click("小" + user + "（1 条）：在吗");
        Ui.waitFor("用户：在吗");
        Ui.type("说点什么…", "在的");
        Ui.click("发送");
        // The three 3 s looper advances let any timed reloads of the conversation run. The split
        // count of 2 then proves the user's message still appears exactly once.
        later(3000);
        Ui.waitFor("我：在的");
        later(3000);
        later(3000);
        assertEquals(2, Ui.text().split("用户：在吗", -1).length);
        Ui.click("关闭");
        Ui.click("关闭");

        Ui.click("统计");
        TestBackend.await(() -> Ui.text().contains("用户 ") && Ui.text().contains("近 7 天："));
        assertTrue(Ui.text().contains("已付 "));
    }
}
