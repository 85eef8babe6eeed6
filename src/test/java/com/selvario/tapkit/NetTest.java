package com.selvario.tapkit;

import static com.selvario.tapkit.TestBackend.await;
import static com.selvario.tapkit.TestBackend.call;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        TestBackend.start();
        TestBackend.freshDevice(ctx);
    }

    static String unique(String p) { return p + UUID.randomUUID().toString().substring(0, 8); }

    @Test public void deviceTokenIsSavedSentAndRecoveredAfterA401() {
        String[] tok = new String[1];
        Net.ensureDevice(ctx, (t, e) -> tok[0] = t);
        await(() -> tok[0] != null);
        assertEquals(tok[0], Net.deviceToken(ctx));
        assertTrue(call(cb -> Net.orders(ctx, cb)).ok);

        Net.saveDeviceToken(ctx, "STALE");
        TestBackend.Got g = call(cb -> Net.deviceVip(ctx, cb));
        assertTrue(g.err, g.ok);
        assertNotEquals("STALE", Net.deviceToken(ctx));
        assertFalse(Net.deviceToken(ctx).isEmpty());
    }

    @Test public void registerLoginMeLogoutAndAStaleSession() {
        String user = unique("u");
        assertTrue(call(cb -> Net.register(ctx, user, "secret", "小明", cb)).ok);
        assertTrue(Net.logged(ctx));
        TestBackend.Got me = call(cb -> Net.me(ctx, cb));
        assertTrue(me.ok);
        assertEquals("小明", me.data.optString("nick"));
        Net.logout(ctx);
        assertFalse(Net.logged(ctx));
        TestBackend.Got bad = call(cb -> Net.login(ctx, user, "wrong", cb));
        assertFalse(bad.ok);
        assertEquals("用户名或密码错误", bad.err);
        assertTrue(call(cb -> Net.login(ctx, user, "secret", cb)).ok);
        assertEquals("小明", Net.nick(ctx));

        Net.saveSession(ctx, "gone", user, "小明", false, 0);
        TestBackend.Got stale = call(cb -> Net.me(ctx, cb));
        assertTrue(stale.err.contains("登录已失效"));
        assertFalse(Net.logged(ctx));
    }

    @Test public void theFallbackHostAnswersWhenThePrimaryFails() {
        TestBackend.start("api.service.example");
        try {
            TestBackend.Got g = call(cb -> Net.plans(ctx, cb));
            assertTrue(g.err, g.ok);
            assertEquals(3, Net.items(g.data).length());
        } finally {
            TestBackend.start();
        }
    }

    @Test public void anOrderStaysUnpaidUntilDeleted() {
        TestBackend.Got buy = call(cb -> Net.buy(ctx, "month", cb));
        assertTrue(buy.err, buy.ok);
        String no = buy.data.optString("no");
        assertTrue(no.matches("TK[0-9A-Z]{10,14}"));
        assertEquals("unpaid", buy.data.optString("status"));
        assertEquals(9.9, buy.data.optDouble("price"), 0.001);
        assertTrue(Net.items(call(cb -> Net.orders(ctx, cb)).data).toString().contains(no));
        assertEquals("unpaid", call(cb -> Net.orderStatus(ctx, no, cb)).data.optString("status"));
        assertTrue(call(cb -> Net.deleteOrder(ctx, no, cb)).ok);
        assertFalse(Net.items(call(cb -> Net.orders(ctx, cb)).data).toString().contains(no));
        assertFalse(call(cb -> Net.orderStatus(ctx, no, cb)).ok);
    }

    @Test public void redeemingAGeneratedCardSetsVipOnce() {
        Net.setAdminKey(ctx, " " + TestBackend.ADMIN_KEY + " ");
        assertEquals(TestBackend.ADMIN_KEY, Net.adminKey(ctx));
        JSONArray codes = Net.items(call(cb -> Net.adminCardsGen(ctx, Net.adminKey(ctx), 30, 2, cb)).data);
        assertEquals(2, codes.length());
        TestBackend.Got r = call(cb -> Net.redeem(ctx, codes.optString(0), cb));
        assertTrue(r.err, r.ok);
        assertTrue(r.data.optBoolean("vip"));
        Boolean[] vip = new Boolean[1];
        Model.Vip.ensureOnline(ctx, v -> vip[0] = v);
        await(() -> vip[0] != null);
        assertTrue(vip[0]);
        assertTrue(Model.Vip.isVip(ctx));
        assertEquals(999, Model.Vip.maxScripts(ctx));
        assertFalse(call(cb -> Net.redeem(ctx, codes.optString(0), cb)).ok);
        assertFalse(call(cb -> Net.redeem(ctx, "NOSUCHCARD", cb)).ok);
        assertFalse(call(cb -> Net.adminCardsGen(ctx, "wrong", 30, 1, cb)).ok);

        // Binding moves the device's days to the first account; a second account binding it gets none.
        assertTrue(call(cb -> Net.register(ctx, unique("a"), "secret", "甲", cb)).ok);
        assertTrue(call(cb -> Net.deviceBind(ctx, cb)).data.optBoolean("vip"));
        Net.logout(ctx);
        assertTrue(call(cb -> Net.register(ctx, unique("b"), "secret", "乙", cb)).ok);
        TestBackend.Got second = call(cb -> Net.deviceBind(ctx, cb));
        assertTrue(second.err, second.ok);
        assertFalse(second.data.optBoolean("vip"));
    }

    @Test public void publishSearchAndAPrivateDetail() {
        assertTrue(call(cb -> Net.register(ctx, unique("a"), "secret", "作者", cb)).ok);
        String name = unique("私密");
        String payload = Model.Templates.demo().toJsonString();
        TestBackend.Got pub = call(cb -> Net.publish(ctx, name, "说明", "工具", payload, true, " 1234 ", false, 3, cb));
        assertTrue(pub.err, pub.ok);
        long id = pub.data.optLong("id");
        JSONArray found = Net.items(call(cb -> Net.market(ctx, name, cb)).data);
        assertEquals(1, found.length());
        assertFalse(found.optJSONObject(0).has("payload"));
        assertFalse(call(cb -> Net.scriptDetail(ctx, id, null, cb)).ok);
        assertEquals("密码不对", call(cb -> Net.scriptDetail(ctx, id, "bad", cb)).err);
        TestBackend.Got d = call(cb -> Net.scriptDetail(ctx, id, "1234", cb));
        assertTrue(d.ok);
        assertTrue(d.data.optString("payload").startsWith("d1:"));
        assertEquals(payload, Net.decPayload(ctx, d.data.optString("payload")));
        assertEquals(0, d.data.optInt("allowEdit"));
        assertTrue(d.data.optLong("expireAt") > System.currentTimeMillis());
        assertEquals("", Net.decPayload(ctx, "d1:AAAA"));
    }

    @Test public void shareCreateThenGet() {
        String payload = Model.Templates.scrollFeed().toJsonString();
        TestBackend.Got c = call(cb -> Net.shareCreate(ctx, "上滑", null, payload, cb));
        String code = c.data.optString("code");
        TestBackend.Got g = call(cb -> Net.shareGet(ctx, " " + code.toLowerCase() + " ", cb));
        assertTrue(g.err, g.ok);
        assertEquals(payload, Net.decPayload(ctx, g.data.optString("payload")));
        assertFalse(call(cb -> Net.shareGet(ctx, "ZZZZZZ9", cb)).ok);
    }

    @Test public void refreshNoticeCachesTheText() {
        assertEquals("", Net.cachedNotice(ctx));
        assertTrue(call(cb -> Net.refreshNotice(ctx, cb)).ok);
        assertEquals(TestBackend.NOTICE, Net.cachedNotice(ctx));
    }

    private static void post(PayNotifyService s, String pkg, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence("android.title", "收款通知");
        n.extras.putCharSequence("android.text", text);
        s.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0));
    }

    private String status(String no) { return call(cb -> Net.orderStatus(ctx, no, cb)).data.optString("status"); }

    @Test public void paymentNotificationsConfirmTheMatchingOrder() {
        Net.setAdminKey(ctx, TestBackend.ADMIN_KEY);
        String a = call(cb -> Net.buy(ctx, "year", cb)).data.optString("no");
        String b = call(cb -> Net.buy(ctx, "year", cb)).data.optString("no");
        String q = call(cb -> Net.buy(ctx, "quarter", cb)).data.optString("no");
        PayNotifyService s = Robolectric.buildService(PayNotifyService.class).create().get();

        post(s, "com.tencent.mm", "微信支付收款25.00元，备注 " + q);
        await(() -> "paid".equals(status(q)));

        post(s, "com.eg.android.AlipayGphone", "成功收款68.00元");
        await(() -> "paid".equals(status(a)));
        assertEquals("unpaid", status(b));

        post(s, "com.tencent.mm", "收款到账 1.23元");
        await(() -> Log.recent(3).contains("金额 1.23 没有匹配到待付款订单"));
        post(s, "com.example.other", "收款到账 68.00元");
        assertEquals("unpaid", status(b));
    }
}
