/*
 * Unit tests for the script model. They cover JSON round trips of actions and scripts, clamping
 * and partial reads in fromJson, the summary text for each type, and parsing of points, targets
 * and templates. They also cover the preference-backed store and the built-in templates.
 * fillFields and assertSameFields work by reflection, so a newly added plain field that the JSON
 * forgets fails the round trip without the test naming it. awaitPref polls a preference because
 * store writes land asynchronously, and JoinsTest reuses it.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Gives every plain field of o a value of its own, so a field the JSON drops shows up. */
    private static void fillFields(Object o) throws Exception {
        // The counter is raised before each non-static field, so values start at 4 and differ from
        // field to field.
        int n = 3;
        for (Field f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Class<?> t = f.getType();
            n++;
            // For example, an int gets n, a long 1000 + n, a double n / 100 and a String "v" + n;
            // booleans are flipped so each ends opposite its default, and fields of other types
            // are left alone.
            if (t == int.class) f.setInt(o, n);
            else if (t == long.class) f.setLong(o, 1000L + n);
            else if (t == double.class) f.setDouble(o, n / 100.0);
            else if (t == boolean.class) f.setBoolean(o, !f.getBoolean(o));
            else if (t == String.class) f.set(o, "v" + n);
        }
    }

    private static void assertSameFields(Object a, Object b) throws Exception {
        for (Field f : a.getClass().getDeclaredFields()) {
            // Lists are skipped here and checked item by item by the caller; static fields are not
            // part of an instance's JSON.
            if (Modifier.isStatic(f.getModifiers()) || f.getType() == List.class || f.getType() == ArrayList.class) continue;
            // The field name is the message, so a failure says which field was lost.
            assertEquals(f.getName(), f.get(a), f.get(b));
        }
    }

    @Test public void jsonRoundTripKeepsEveryField() throws Exception {
        Model.Action a = new Model.Action();
        fillFields(a);
        // type is overwritten after filling, so the action carries a real type instead of a filled
        // string.
        a.type = Model.SWIPE;
        a.tpls.add(new Model.Action.Tpl("abc", 7, 9));
        // Goes through a string so the JSON is parsed again, as it would be when read from
        // storage.
        Model.Action back = Model.actionFromJson(new JSONObject(Model.actionToJson(a).toString()));
        assertSameFields(a, back);
        assertEquals(1, back.tpls.size());
        assertEquals("abc", back.tpls.get(0).data);
        assertEquals(7, back.tpls.get(0).sw);
        assertEquals(9, back.tpls.get(0).wsrc);

        Model.Script s = new Model.Script();
        fillFields(s);
        // Set to a value fromJson keeps as it is, since fromJson clamps out-of-range round counts.
        s.rounds = 7;
        s.actions.add(a);
        Model.Script sb = Model.Script.fromJson(s.toJsonString());
        assertSameFields(s, sb);
        assertEquals(1, sb.actions.size());
        assertEquals(Model.SWIPE, sb.actions.get(0).type);

        // The editor adds a step while the save thread walks the list: the script is still written.
        s.actions = new ArrayList<Model.Action>(s.actions) {
            // An ArrayList iterator would throw ConcurrentModificationException on its first next
            // after this add, so for the name to come back, writing must not walk the list through
            // this iterator.
            @Override public java.util.Iterator<Model.Action> iterator() {
                java.util.Iterator<Model.Action> it = super.iterator();
                add(new Model.Action());
                return it;
            }
        };
        assertEquals(s.name, Model.Script.fromJson(s.toJsonString()).name);
    }

    @Test public void fromJsonClampsRoundsAndKeepsWhatItReadBeforeABadElement() {
        // Rounds are kept between 1 and 50: 80 becomes 50 and 0 becomes 1.
        assertEquals(50, Model.Script.fromJson("{\"rounds\":80}").rounds);
        assertEquals(1, Model.Script.fromJson("{\"rounds\":0}").rounds);
        // The bare 5 is not an object; reading stops there, keeping the wait step before it and
        // dropping the tap after it, while the name read earlier survives.
        Model.Script s = Model.Script.fromJson("{\"name\":\"甲\",\"actions\":[{\"type\":\"wait\"},5,{\"type\":\"tap\"}]}");
        assertEquals("甲", s.name);
        assertEquals(1, s.actions.size());
        assertEquals(Model.WAIT, s.actions.get(0).type);
        // A missing name falls back to 脚本.
        assertEquals("脚本", Model.Script.fromJson("{}").name);
        Model.Action def = Model.actionFromJson(new JSONObject());
        // Missing fields take the action's defaults, here x 0.5 and r2 1.0.
        assertEquals(0.5, def.x, 0);
        assertEquals(1.0, def.r2, 0);
    }

    @Test public void summariesPerType() {
        Model.Action a = new Model.Action();
        a.x = 0.5; a.y = 0.25; a.repeat = 3;
        // Repeat 3 reads as a multi-tap; both 60ms values come from the action's defaults.
        assertEquals("连点3次 (50%,25%) 60ms 间隔60ms", a.summary());
        a.repeat = 2; a.delay = 100; a.jitterPx = 2;
        // Repeat 2 is named 双击, and a delay and a pixel jitter each add their own part.
        assertEquals("双击 (50%,25%) 60ms 间隔60ms 先等100ms ±2px", a.summary());
        a.type = Model.SWIPE; a.curve = true; a.x1 = 0.1; a.y1 = 0.2; a.x2 = 0.3; a.y2 = 0.4;
        assertEquals("曲线滑动 (10%,20%)→(30%,40%) 60ms", a.summary());
        a.type = Model.WAIT; a.jitter = 20;
        assertEquals("等待 1000ms ±20%", a.summary());
        a.type = Model.TEXT; a.text = "确定\r\n继续\n"; a.mode = 2;
        // The summary shows the first target and how many there are; the trailing line break adds
        // no empty target, so the count is 2.
        assertEquals("找文字「确定 等2个」相似≥90% 超时5000ms", a.summary());
        a.type = Model.IMG;
        assertEquals("识图（相似≥90%）超时5000ms · 还没框模板", a.summary());
        a.type = Model.COLOR;
        assertEquals("找颜色 #FF0000 ±40 超时5000ms", a.summary());
        a.type = Model.SYNC; a.pts = "10,10;20,20";
        // Two semicolon-separated points give ×2.
        assertEquals("多点同时点 ×2", a.summary());
        a.type = Model.LOOP_START; a.count = 0;
        // A count of 0 shows as an endless loop.
        assertEquals("循环开始 ×∞", a.summary());
        a.type = "odd";
        // An unknown type falls back to showing the type string itself.
        assertEquals("odd", a.summary());
        assertEquals("包含", Model.Action.modeName(7));
    }

    @Test public void pointsTargetsAndTemplates() {
        Model.Action a = new Model.Action();
        // Points are percent pairs split by semicolons; the unparsable abc entry is skipped, and
        // 30,80 becomes 0.3, 0.8.
        a.pts = "50,20;abc;30,80";
        List<double[]> p = a.points();
        assertEquals(2, p.size());
        assertArrayEquals(new double[]{0.3, 0.8}, p.get(1), 1e-9);
        a.type = Model.TEXT; a.text = "确定;继续\n ";
        // Text targets split on semicolons and line breaks, and blank pieces are dropped.
        assertEquals(Arrays.asList("确定", "继续"), a.targetList());
        a.type = Model.COLOR; a.hex = "#112233\n#445566";
        assertEquals(Arrays.asList("#112233", "#445566"), a.targetList());
        // With the tpls list empty, the single tpl field is offered as the one template.
        a.tpl = "old"; a.tplSW = 5;
        assertEquals("old", a.tplList().get(0).data);
        a.tpls.add(new Model.Action.Tpl("", 1, 1));
        a.tpls.add(new Model.Action.Tpl("new", 1, 1));
        // Once tpls has entries they replace tpl, and the entry with empty data is left out,
        // leaving only new.
        assertEquals(1, a.tplList().size());
        assertEquals("new", a.tplList().get(0).data);
    }

    static void awaitPref(SharedPreferences sp, String key, String notEqual) throws InterruptedException {
        // Polls for up to 200 × 25 ms = 5 s while the value still equals notEqual, then returns
        // quietly either way; callers assert afterwards.
        for (int i = 0; i < 200 && sp.getString(key, "").equals(notEqual); i++) Thread.sleep(25);
    }

    @Test public void storeSeedsTheDemoAndRoundTrips() throws Exception {
        SharedPreferences sp = ctx.getSharedPreferences("tapkit", Context.MODE_PRIVATE);
        // An empty store seeds the demo script and writes it back.
        List<Model.Script> first = Model.Store.load(ctx);
        assertEquals(1, first.size());
        assertEquals(Model.Templates.demo().name, first.get(0).name);
        awaitPref(sp, "scripts", "");
        assertTrue(sp.getString("scripts", "").contains("示例"));

        List<Model.Script> list = new ArrayList<>(first);
        list.add(Model.Templates.threePoint());
        String before = sp.getString("scripts", "");
        Model.Store.save(ctx, list);
        // Waits for the stored value to change from the one before the save, since it is written
        // off the calling thread.
        awaitPref(sp, "scripts", before);
        List<Model.Script> back = Model.Store.load(ctx);
        assertEquals(2, back.size());
        assertEquals(list.get(1).toJsonString(), back.get(1).toJsonString());
    }

    @Test public void templates() {
        Model.Script f = Model.Templates.fastTap("快", 0.2, 0.3, 10, 90000);
        // The pinned values fix how fastTap derives press length, gap and run minutes from its
        // rate and duration; for example, 90000 ms and 150000 ms give 1 and 2 minutes.
        assertEquals(88, f.actions.get(1).dur);
        assertEquals(12, f.actions.get(2).ms);
        assertEquals(1, f.runMinutes);
        assertEquals(10, Model.Templates.fastTap("快", 0.2, 0.3, 50, 150000).actions.get(1).dur);
        assertEquals(2, Model.Templates.fastTap("快", 0.2, 0.3, 50, 150000).runMinutes);
        Model.Script d = Model.Templates.demo();
        assertEquals(Model.LOOP_START, d.actions.get(1).type);
        assertEquals(10, d.actions.get(1).count);
        assertTrue(Model.Templates.idleHold().loopForever);
        assertEquals(0.78, Model.Templates.scrollFeed().actions.get(2).y1, 0);
        assertEquals(9, Model.Templates.threePoint().actions.size());
    }
}
