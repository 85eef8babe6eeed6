/*
 * Watches posted notifications and reacts only to payment-received messages from the WeChat and
 * Alipay packages. onNotificationPosted joins each notification's title, text and big text into
 * one string and drops anything not about received money. It also drops the same string if it
 * repeats within 30 seconds, then passes it to handle. matchPendingOrder takes the result of an
 * order-list read and picks one unpaid order from the last 24 hours, matched by exact order number
 * or else by price. It asks Net.adminConfirm to open that order and reports the outcome through
 * logUnlockResult.
 */
package com.selvario.tapkit;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 到账识别：读微信/支付宝的收款通知。
 */
public class PayNotifyService extends NotificationListenerService {

    /**
     * Order numbers are "TK" followed by 10 to 14 digits or uppercase letters.
     */
    private static final Pattern ORDER_NO = Pattern.compile("TK[0-9A-Z]{10,14}");
    /**
     * Captures an integer with an optional one- or two-digit fraction, such as "30" or "12.5".
     */
    private static final Pattern AMOUNT =
            Pattern.compile("([0-9]+(?:\\.[0-9]{1,2})?)");
    /**
     * Duplicate-suppression state, held per service instance and touched only from
     * onNotificationPosted.
     */
    private String lastKey = "";
    private long lastAt = 0;

    public static void handle(final Context ctx, String text) {
        // The order number wins; the amount is read only when the text has none.
        Matcher no = ORDER_NO.matcher(text);
        final String orderNo = no.find() ? no.group() : null;
        double amount = 0;
        Matcher am = AMOUNT.matcher(text);
        if (orderNo == null && am.find()) amount = Double.parseDouble(am.group(1));
        final double finalAmount = amount;
        final String adminKey = Net.adminKey(ctx);
        if (adminKey.isEmpty()) {
            Log.info("到账识别：还没填管理密钥，不能自动开通");
            return;
        }
        Net.adminOrders(ctx, adminKey, (ok, data, err) ->
                matchPendingOrder(orderNo, finalAmount, ctx, adminKey, ok, data, err));
    }

    private static void matchPendingOrder(String orderNo, double finalAmount, Context ctx,
            String adminKey, boolean ok, JSONObject data, String err) {
        // When the order read fails, nothing is confirmed and only the error is logged.
        if (!ok) {
            Log.info("到账识别：读取订单失败 " + err);
            return;
        }
        JSONArray orders = Net.items(data);
        // Converted to seconds because order "created" values are compared against it in seconds;
        // an order with no "created" reads as 0 and is always too old.
        long now = System.currentTimeMillis() / 1000;
        JSONObject hit = null;
        long earliest = Long.MAX_VALUE;
        int matchCount = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i);
            if (o == null) continue;
            if (!"unpaid".equals(o.optString("status"))) continue;
            if (now - o.optLong("created") > 24 * 3600) continue;
            // A known order number takes priority: the first exact match ends the scan and the
            // amount is ignored.
            if (orderNo != null) {
                if (orderNo.equals(o.optString("no"))) { hit = o; break; }
            } else if (finalAmount > 0
                    && Math.abs(o.optDouble("price") - finalAmount) < 0.011) {
                // Without an order number, a price counts as a match when it is within 0.011 of
                // the amount, so 9.99 matches 10.00 but 9.98 does not; an amount of 0 or less
                // never matches.
                matchCount++;
                // Because the test is strict, the earlier-listed order wins when two have the same
                // "created".
                if (o.optLong("created") < earliest) {   // 金额重复：最早未支付的那笔
                    earliest = o.optLong("created");
                    hit = o;
                }
            }
        }
        if (hit == null) {
            Log.info("到账识别：金额 " + finalAmount + " 没有匹配到待付款订单，未自动开通");
            return;
        }
        // Several orders at one price are only logged; the earliest is still confirmed.
        if (orderNo == null && matchCount > 1) {
            Log.info("到账识别：金额 " + finalAmount + " 有多笔待付款订单，按最早一笔开通（"
                    + hit.optString("no") + "）");
        }
        // An effectively final copy so the lambda can capture the chosen order.
        final JSONObject fHit = hit;
        Net.adminConfirm(ctx, adminKey, hit.optString("no"), (ok2, d2, e2) ->
                logUnlockResult(fHit, ok2, d2, e2));
    }

    private static void logUnlockResult(JSONObject hit, boolean ok, JSONObject data, String err) {
        // data is read only on success; the failure branch uses only the error text.
        if (ok) {
            Log.info("到账识别：订单 " + hit.optString("no") + " 已自动开通，卡密 "
                    + data.optString("card"));
        } else {
            Log.info("到账识别：自动开通失败 " + err);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // Notifications without a Notification object or extras are ignored.
            if (sbn == null || sbn.getNotification() == null) return;
            String pkg = sbn.getPackageName();
            if (!"com.tencent.mm".equals(pkg)
                    && !"com.eg.android.AlipayGphone".equals(pkg)) return;
            Bundle e = sbn.getNotification().extras;
            if (e == null) return;
            CharSequence title = e.getCharSequence("android.title");
            CharSequence textC = e.getCharSequence("android.text");
            CharSequence big = e.getCharSequence("android.bigText");
            // A missing part is concatenated as the text "null", and the combined string doubles
            // as the duplicate key.
            String all = title + " " + textC + " " + big;
            // 只取带「收款」语义的通知
            if (!all.contains("收款") && !all.contains("到账") && !all.contains("收钱")) return;
            long now = System.currentTimeMillis();
            // Only the most recent string is remembered, so A, then B, then A again lets the
            // second A through.
            if (all.equals(lastKey) && now - lastAt < 30000) return; // 同一条半分钟内不重复
            lastKey = all;
            lastAt = now;
            // Any throwable from filtering or handling is swallowed here, so it never reaches the
            // notification listener framework.
            handle(this, all);
        } catch (Throwable t) {
            // 忽略异常
        }
    }
}
