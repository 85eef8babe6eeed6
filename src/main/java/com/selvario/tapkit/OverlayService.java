/*
 * The floating controls over other apps. The bubble runs, pauses and stops the chosen script
 * through TapService, opens the draft sheet and goes back to the app; dragging its label moves it.
 * The draft sheet builds or changes one saved script's steps without leaving the other app: points
 * are picked on the screen through PickService, steps are added from them (tap, long press, swipe
 * from a pair, multi or sync from all points, wait), the step rows edit, move and delete them, a
 * slot chooses the saved script, and save writes it through Model.Store (and MainActivity.scripts
 * when the app holds them). Windows need the overlay permission; without it nothing is shown and
 * the user is told.
 */
package com.selvario.tapkit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A started service whose windows are built in code and added straight to the WindowManager; the
 * static handlers below take the service as their first argument and are reached through
 * OverlayControlListener, OverlayClickListener and ViewIndexClickListener objects made with a
 * service and a code. Its UI state lives in fields that renderSheet reads each time it rebuilds
 * the sheet, so every handler changes the fields first and then re-renders.
 */
public class OverlayService extends Service {
    /** The callback of the sheet's choice lists: the chosen index. */
    public interface IntCb { void onIndex(int index); }

    /**
     * The press times the press-time list offers; the chosen index maps back into this same array,
     * and the default pressMs of 60 is one of the entries.
     */
    private static final long[] PRESS_MS = {40, 60, 100, 300, 600, 1000};
    /**
     * The wait times offered for new wait steps and for editing a wait row; the default waitMs of
     * 1000 is among them.
     */
    private static final long[] WAIT_MS = {200, 500, 1000, 2000, 3000, 5000, 10000};
    /**
     * Labels for the rounds buttons; the index is what the rounds field holds, and saveDraft maps
     * it so that 0 saves 1 round, 1 saves 3, 2 saves 10 and 3 sets loopForever.
     */
    private static final String[] ROUNDS = {"1 轮", "3 轮", "10 轮", "一直循环"};
    /**
     * The slot row shows this many scripts at once, starting at slotPage * 4; page 2, for example,
     * shows list indices 8 to 11.
     */
    private static final int SLOTS_PER_PAGE = 4;
    /**
     * Set only after the overlay permission check passes and cleared in onDestroy; onIndexClick
     * reaches the service through it.
     */
    private static OverlayService instance;

    private WindowManager wm;
    /**
     * The three windows; each is null while not shown, and removeWindow tolerates null.
     */
    private LinearLayout bubble, sheet, choice;
    private TextView bubbleLabel;
    private WindowManager.LayoutParams bubbleLp;
    /** The chosen saved script, -1 for a new one. */
    private int slot = -1, slotPage = 0, rounds = 0;
    /** A rounds button was picked since the slot was loaded; else saving keeps the script's rounds. */
    private boolean roundsPicked;
    /**
     * Copies of the chosen script's steps, so edits here leave the stored script alone until
     * saveDraft writes them.
     */
    private final List<Model.Action> draft = new ArrayList<>();
    /**
     * Picked points as fractions of the screen, x then y; ptsOf turns them into percentages and
     * TapService scales step coordinates by the real display size.
     */
    private final List<double[]> picked = new ArrayList<>();
    /**
     * Not reset by loadSlot, so the chosen times carry over when another slot is picked.
     */
    private long pressMs = 60, waitMs = 1000;
    /**
     * Raw touch position and bubble position at ACTION_DOWN, used to compute drag offsets.
     */
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    public static OverlayService get() { return instance; }

    /** Shows the bubble for the script at index (-1 for none chosen). */
    public static void show(Context c, int index) {
        // Each call runs onStartCommand again on the running service, so an index of 0 or more
        // reloads that slot and replaces the draft.
        c.startService(new Intent(c, OverlayService.class).putExtra("index", index));
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked before anything else, so without the permission no window is added and instance
        // stays unset.
        if (!Settings.canDrawOverlays(this)) {
            Log.err("悬浮窗需先开启「显示在其他应用上层」权限");
            Toast.makeText(this, "需先开启「显示在其他应用上层」", Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        instance = this;
        // A null intent counts as no script chosen.
        int index = intent == null ? -1 : intent.getIntExtra("index", -1);
        // Only a real index changes slot and reloads it; with -1 the current slot and draft stay
        // as they were.
        if (index >= 0) { slot = index; loadSlot(); }
        // The bubble is built once per service life; later starts only refresh its label.
        if (bubble == null) showBubble();
        // TapService runs this on the main thread when a run starts, pauses, resumes or ends, so
        // the label follows the run. It is a single field, so this overlay replaces any earlier
        // listener.
        TapService.stateListener = this::refreshBubble;
        refreshBubble();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Detached first so TapService stops calling into this service, then the choice list,
        // sheet and bubble windows go.
        TapService.stateListener = null;
        for (View v : new View[]{choice, sheet, bubble}) removeWindow(v);
        instance = null;
        super.onDestroy();
    }

    private void removeWindow(View v) {
        // removeView throws for a view that is not attached, for example one whose addView failed;
        // that is ignored here.
        try { if (v != null) wm.removeView(v); } catch (Exception ignored) {}
    }

    private List<Model.Script> scripts() {
        // Loads once and caches in MainActivity.scripts, so the app and the overlay work on the
        // same list object.
        if (MainActivity.scripts == null) MainActivity.scripts = Model.Store.load(this);
        return MainActivity.scripts;
    }

    private Model.Script chosen() {
        List<Model.Script> list = scripts();
        // Null for slot -1 and also for an index past the end of the list, for example after the
        // list shrank.
        return slot >= 0 && slot < list.size() ? list.get(slot) : null;
    }

    private WindowManager.LayoutParams params(int w, int gravity) {
        // FLAG_NOT_FOCUSABLE lets key input and touches outside the window reach the app
        // underneath; the height always wraps its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        return lp;
    }

    // ── 悬浮球 ──────────────────────────────────────────────────
    private void showBubble() {
        bubble = row(0xEE1A1F28);
        bubbleLabel = label("", 0xFFE6EAF2);
        bubbleLabel.setPadding(dp(8), dp(6), dp(8), dp(6));
        // Dragging the label moves the bubble; a tap on it opens the draft sheet.
        bubbleLabel.setOnTouchListener(new ContextTouchListener(this, 1));
        bubbleLabel.setOnClickListener(new OverlayControlListener(this, 7));
        bubble.addView(bubbleLabel);
        String[] names = {"▶", "⏸", "■", "⌂"};
        // Each button's listener code is its index in names, so the array order and the codes must
        // stay in step.
        for (int k = 0; k < names.length; k++) bubble.addView(button(names[k], 0xFF2A3A55, new OverlayControlListener(this, k)));
        // Top-left gravity makes x and y plain offsets from the corner, which onBubbleTouch
        // changes while dragging.
        bubbleLp = params(ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        bubbleLp.x = dp(8);
        bubbleLp.y = dp(120);
        try { wm.addView(bubble, bubbleLp); } catch (Exception e) { Log.err("悬浮球显示不了：" + e.getMessage()); }
    }

    private void refreshBubble() {
        if (bubbleLabel == null) return;
        // While a run is active the label names the running script, which can differ from the slot
        // chosen in the sheet.
        Model.Script s = TapService.isRunning() ? TapService.current() : chosen();
        String name = s == null ? "未选脚本" : s.name;
        bubbleLabel.setText(TapService.isRunning() ? (TapService.isPaused() ? "⏸ 已暂停 · " : "▶ 运行中 · ") + name : "■ " + name);
    }

    static void onBubbleRun(OverlayService s, View v) {
        // Run during an active run only clears the pause; it never starts a second run.
        if (TapService.isRunning()) { TapService.setPaused(false); return; }
        Model.Script sc = s.chosen();
        if (sc == null) { s.toast("先在草稿里选一个脚本"); return; }
        // start returns the refusal text or null; a null only means the run was posted, since
        // runScriptOn checks the refusal again on the main thread.
        String why = TapService.start(s, sc);
        if (why != null) s.toast(why);
    }

    /**
     * setPaused does nothing when no run is active.
     */
    static void onBubblePause(OverlayService s, View v) { TapService.setPaused(true); }

    static void onBubbleStop(OverlayService s, View v) {
        if (TapService.isRunning()) TapService.requestStop();
    }

    /** Back to the app; the overlay closes unless a script is still running. */
    static void onBubbleBackToApp(OverlayService s, View v) {
        // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start the
        // activity.
        s.startActivity(new Intent(s, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // During a run the overlay stays up so pause and stop are still reachable.
        if (!TapService.isRunning()) s.stopSelf();
    }

    /**
     * Raw coordinates are used because the view moves with its window while dragging. A drag
     * starts once the finger is more than 6 dp away on either axis: a 4 dp wobble still counts as
     * a tap, while a 10 dp move drags and suppresses the click.
     */
    static boolean onBubbleTouch(OverlayService s, View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                s.downX = e.getRawX(); s.downY = e.getRawY();
                s.startX = s.bubbleLp.x; s.startY = s.bubbleLp.y;
                s.dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getRawX() - s.downX, dy = e.getRawY() - s.downY;
                // Once set, dragging stays true until the next ACTION_DOWN, so returning near the
                // start point does not turn the gesture back into a tap.
                if (Math.abs(dx) > s.dp(6) || Math.abs(dy) > s.dp(6)) s.dragging = true;
                if (s.dragging) {
                    s.bubbleLp.x = s.startX + (int) dx;
                    s.bubbleLp.y = s.startY + (int) dy;
                    try { s.wm.updateViewLayout(s.bubble, s.bubbleLp); } catch (Exception ignored) {}
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                // Every event is consumed, so the click has to be fired here by hand when no drag
                // happened.
                if (!s.dragging) v.performClick();
                return true;
        }
        // Other actions, such as ACTION_CANCEL, are left unconsumed.
        return false;
    }

    // ── 草稿面板 ────────────────────────────────────────────────
    private void loadSlot() {
        // Clearing happens even when no script is chosen, so picking the new-script slot starts
        // from an empty draft with the rounds index unchanged.
        draft.clear();
        roundsPicked = false;
        Model.Script sc = chosen();
        if (sc == null) return;
        // The JSON round trip gives the draft its own Action objects, so the in-place edits in
        // onStepRowEdit never touch the stored script.
        for (Model.Action a : sc.actions) draft.add(Model.actionFromJson(Model.actionToJsonSafe(a)));
        // Maps stored rounds onto the nearest button at or below them: 5 rounds gives index 1 (3
        // rounds). Because roundsPicked is false, saving without touching a rounds button keeps
        // the 5 instead of writing 3.
        rounds = sc.loopForever ? 3 : sc.rounds >= 10 ? 2 : sc.rounds >= 3 ? 1 : 0;
    }

    /**
     * Rebuilds every view from the fields, and the listeners capture indices at build time, so any
     * change to draft, picked, slot or the times must be followed by a call here. Does nothing
     * while the sheet is closed.
     */
    private void renderSheet() {
        if (sheet == null) return;
        sheet.removeAllViews();
        Model.Script sc = chosen();
        LinearLayout top = row(0);
        TextView title = label("悬浮编辑 · " + (sc == null ? "新脚本" : sc.name), 0xFFE6EAF2);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button("保存", 0xFF1F8F4E, new OverlayControlListener(this, 11)));
        top.addView(button("保存并运行", 0xFF1F8F4E, new OverlayControlListener(this, 12)));
        top.addView(button("关闭", 0xFF55585E, new OverlayControlListener(this, 13)));
        sheet.addView(top);

        LinearLayout slots = row(0);
        slots.addView(label("存到：", 0xFF9DB0CA));
        slots.addView(button("◀", 0xFF2A3A55, new OverlayControlListener(this, 9)));
        List<Model.Script> list = scripts();
        // Only the current page's slice is shown; with 6 scripts, page 1 shows indices 4 and 5.
        int from = slotPage * SLOTS_PER_PAGE;
        for (int i = from; i < Math.min(list.size(), from + SLOTS_PER_PAGE); i++)
            slots.addView(button(list.get(i).name, i == slot ? 0xFF1D4ED8 : 0xFF2A3A55, new OverlayClickListener(this, i, 4)));
        // Id -1 selects a new script, which saveDraft creates on save.
        slots.addView(button("＋新脚本", slot < 0 ? 0xFF1D4ED8 : 0xFF2A3A55, new OverlayClickListener(this, -1, 4)));
        slots.addView(button("▶", 0xFF2A3A55, new OverlayControlListener(this, 10)));
        sheet.addView(slots);

        LinearLayout loops = row(0);
        loops.addView(label("整份跑：", 0xFF9DB0CA));
        for (int i = 0; i < ROUNDS.length; i++)
            loops.addView(button(ROUNDS[i], i == rounds ? 0xFF1D4ED8 : 0xFF2A3A55, new OverlayClickListener(this, i, 6)));
        sheet.addView(loops);

        LinearLayout pts = row(0);
        pts.addView(button("📍 取点", 0xFF2A3A55, new OverlayControlListener(this, 8)));
        // The label shows the point as percentages; a tap on it sends its index with code 5.
        for (int i = 0; i < picked.size(); i++)
            pts.addView(button("P" + (i + 1) + " (" + Model.Action.pct(picked.get(i)[0]) + "%," + Model.Action.pct(picked.get(i)[1]) + "%) ✕",
                    0xFF3A2426, new OverlayClickListener(this, i, 5)));
        if (!picked.isEmpty()) pts.addView(button("清空点", 0xFF3A2426, new OverlayControlListener(this, 17)));
        sheet.addView(pts);

        LinearLayout add = row(0);
        add.addView(button("+点击", 0xFF2A3A55, new OverlayControlListener(this, 4)));
        add.addView(button("+长按", 0xFF2A3A55, new OverlayControlListener(this, 14)));
        add.addView(button("+滑动", 0xFF2A3A55, new OverlayControlListener(this, 5)));
        add.addView(button("+轮点", 0xFF2A3A55, new OverlayControlListener(this, 15)));
        add.addView(button("+同时点", 0xFF2A3A55, new OverlayControlListener(this, 16)));
        add.addView(button("+等待", 0xFF2A3A55, new OverlayControlListener(this, 6)));
        sheet.addView(add);

        LinearLayout times = row(0);
        times.addView(button("按下 " + pressMs + "ms ▾", 0xFF2A3A55, new OverlayControlListener(this, 19)));
        times.addView(button("等待 " + waitMs + "ms ▾", 0xFF2A3A55, new OverlayControlListener(this, 18)));
        times.addView(button("清空步骤", 0xFF3A2426, new OverlayControlListener(this, 20)));
        sheet.addView(times);

        LinearLayout steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.VERTICAL);
        // Each row's buttons carry the step index they were built with; deletes and moves are
        // followed by a re-render, so those indices stay current.
        for (int i = 0; i < draft.size(); i++) {
            LinearLayout r = row(0);
            r.addView(label((i + 1) + ". " + draft.get(i).summary(), 0xFFDCE1E8), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            r.addView(button("改", 0xFF2A3A55, new OverlayClickListener(this, i, 0)));
            r.addView(button("↑", 0xFF2A3A55, new OverlayClickListener(this, i, 2)));
            r.addView(button("↓", 0xFF2A3A55, new OverlayClickListener(this, i, 3)));
            r.addView(button("删", 0xFF3A2426, new OverlayClickListener(this, i, 1)));
            steps.addView(r);
        }
        if (draft.isEmpty()) steps.addView(label("还没有步骤：先「取点」，再点「+点击」等按钮加进来", 0xFF9DB0CA));
        ScrollView sv = new ScrollView(this);
        sv.addView(steps);
        // Fixed at 180 dp so a long draft scrolls inside the sheet instead of growing the window.
        sheet.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
    }

    static void onDraftSheetOpen(OverlayService s, View v) {
        // Only one sheet at a time; a second open is ignored.
        if (s.sheet != null) return;
        s.sheet = new LinearLayout(s);
        s.sheet.setOrientation(LinearLayout.VERTICAL);
        s.sheet.setBackground(s.round(0xF0131A26));
        s.sheet.setPadding(s.dp(10), s.dp(8), s.dp(10), s.dp(8));
        s.renderSheet();
        // A failed add resets sheet to null, so a later tap can try again.
        try { s.wm.addView(s.sheet, s.params(ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM)); }
        catch (Exception e) { Log.err("草稿面板显示不了：" + e.getMessage()); s.sheet = null; }
    }

    static void onDraftSheetClose(OverlayService s, View v) {
        // The choice list belongs to the sheet and closes with it.
        s.removeWindow(s.choice);
        s.removeWindow(s.sheet);
        s.choice = null;
        s.sheet = null;
    }

    /** Picks points on the screen with the sheet out of the way; each point goes to got. */
    private void pickOnScreen(PickService.Callback got) {
        // Hidden so it does not cover the screen while picking; the callbacks below call afterPick
        // to show it again once a point arrives.
        if (sheet != null) sheet.setVisibility(View.GONE);
        PickService.pick(this, PickService.MODE_POINT, got);
    }

    private void afterPick() {
        if (sheet != null) sheet.setVisibility(View.VISIBLE);
        renderSheet();
    }

    static void onDraftSheetPickPoint(OverlayService s, View v) {
        s.pickOnScreen(new PickService.Callback() {
            // Points are appended, so the latest pick is always the last entry; rectangles are not
            // asked for in point mode.
            @Override public void onPoint(double x, double y) { s.picked.add(new double[]{x, y}); s.afterPick(); }
            @Override public void onRect(double l, double t, double r, double b) {}
        });
    }

    static void onDraftSheetPointRemove(OverlayService s, int id, View v) {
        // The bounds check guards against an index from a row built before the list changed.
        if (id >= 0 && id < s.picked.size()) s.picked.remove(id);
        s.renderSheet();
    }

    static void onDraftSheetClearPoints(OverlayService s, View v) {
        s.picked.clear();
        s.renderSheet();
    }

    private double[] lastPoint() {
        if (picked.isEmpty()) { toast("先「取点」"); return null; }
        // Add-tap and add-long both use the most recent point, not the whole list.
        return picked.get(picked.size() - 1);
    }

    private void addStep(Model.Action a) {
        draft.add(a);
        renderSheet();
    }

    private Model.Action pointStep(String type, double[] p, long dur) {
        Model.Action a = new Model.Action();
        a.type = type; a.x = p[0]; a.y = p[1]; a.dur = dur;
        return a;
    }

    static void onDraftSheetAddTap(OverlayService s, View v) {
        double[] p = s.lastPoint();
        if (p != null) s.addStep(s.pointStep(Model.TAP, p, s.pressMs));
    }

    static void onDraftSheetAddLong(OverlayService s, View v) {
        double[] p = s.lastPoint();
        // A long press lasts at least 600 ms: a press time of 60 gives 600, while 1000 stays 1000.
        if (p != null) s.addStep(s.pointStep(Model.LONG, p, Math.max(600, s.pressMs)));
    }

    /** A swipe from the last two picked points. */
    static void onDraftSheetAddSwipe(OverlayService s, View v) {
        if (s.picked.size() < 2) { s.toast("滑动要取两个点：起点和终点"); return; }
        // The second-to-last pick is the start and the last is the end; the duration is at least
        // 300 ms.
        double[] a = s.picked.get(s.picked.size() - 2), b = s.picked.get(s.picked.size() - 1);
        Model.Action sw = new Model.Action();
        sw.type = Model.SWIPE; sw.x1 = a[0]; sw.y1 = a[1]; sw.x2 = b[0]; sw.y2 = b[1]; sw.dur = Math.max(300, s.pressMs);
        s.addStep(sw);
    }

    private void addPoints(String type) {
        if (picked.isEmpty()) { toast("先「取点」"); return; }
        Model.Action a = new Model.Action();
        // All picked points, in pick order, share one press time.
        a.type = type; a.dur = pressMs; a.pts = ptsOf(picked);
        addStep(a);
    }

    private static String ptsOf(List<double[]> ps) {
        StringBuilder b = new StringBuilder();
        // Writes percentages with one decimal, joined by ';': points (0.5, 0.25) and (0.1, 0.9)
        // become "50.0,25.0;10.0,90.0". Locale.US keeps the decimal mark a dot, so it never
        // collides with the comma between x and y.
        for (double[] p : ps) b.append(b.length() == 0 ? "" : ";").append(String.format(Locale.US, "%.1f,%.1f", p[0] * 100, p[1] * 100));
        return b.toString();
    }

    static void onDraftSheetAddMulti(OverlayService s, View v) { s.addPoints(Model.MULTI); }
    static void onDraftSheetAddSync(OverlayService s, View v) { s.addPoints(Model.SYNC); }

    static void onDraftSheetAddWait(OverlayService s, View v) {
        Model.Action w = new Model.Action();
        w.type = Model.WAIT; w.ms = s.waitMs;
        s.addStep(w);
    }

    static void onDraftSheetClearSteps(OverlayService s, View v) {
        s.draft.clear();
        s.renderSheet();
    }

    // ── 选择列表 ────────────────────────────────────────────────
    private void choose(String title, String[] items, IntCb cb) {
        // Only one list is open at a time; a new one replaces the old.
        removeWindow(choice);
        choice = new LinearLayout(this);
        choice.setOrientation(LinearLayout.VERTICAL);
        choice.setBackground(round(0xF01A2437));
        choice.setPadding(dp(12), dp(8), dp(12), dp(8));
        choice.addView(label(title, 0xFF9DB0CA));
        for (int i = 0; i < items.length; i++) {
            TextView t = label(items[i], 0xFFE6EAF2);
            t.setPadding(dp(8), dp(8), dp(8), dp(8));
            t.setOnClickListener(new ViewIndexClickListener(cb, i, 2));
            choice.addView(t);
        }
        // If the window cannot be added, choice goes back to null and the list simply does not
        // appear.
        try { wm.addView(choice, params(ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)); }
        catch (Exception e) { choice = null; }
    }

    static void onIndexClick(IntCb cb, int index, View v) {
        OverlayService s = instance;
        // The list window closes before the callback runs, so whatever the callback renders is
        // shown without it.
        if (s != null) { s.removeWindow(s.choice); s.choice = null; }
        cb.onIndex(index);
    }

    private static String[] msLabels(long[] ms) {
        String[] out = new String[ms.length];
        // For example, 300 becomes "300 ms".
        for (int i = 0; i < ms.length; i++) out[i] = ms[i] + " ms";
        return out;
    }

    static void onDraftSheetPressTime(OverlayService s, View v) {
        // The lambda indexes the same array the labels came from, so every chosen index is in
        // range.
        s.choose("按下时长", msLabels(PRESS_MS), i -> { s.pressMs = PRESS_MS[i]; s.renderSheet(); });
    }

    static void onDraftSheetWaitTime(OverlayService s, View v) {
        s.choose("等待时长", msLabels(WAIT_MS), i -> { s.waitMs = WAIT_MS[i]; s.renderSheet(); });
    }

    static void onDraftSheetRounds(OverlayService s, int id, View v) {
        s.rounds = id;
        // Marks the choice so saveDraft writes it even when it equals the loaded value.
        s.roundsPicked = true;
        s.renderSheet();
    }

    // ── 槽位 ────────────────────────────────────────────────────
    static void onDraftSheetSlotClick(OverlayService s, int id, View v) {
        // Picking a slot reloads the draft from that script, so unsaved steps are dropped; picked
        // points are kept.
        s.slot = id;
        s.loadSlot();
        s.refreshBubble();
        s.renderSheet();
    }

    static void onDraftSheetPrev(OverlayService s, View v) {
        if (s.slotPage > 0) s.slotPage--;
        s.renderSheet();
    }

    static void onDraftSheetNext(OverlayService s, View v) {
        // Moves on only while a further page holds scripts: with 8 scripts, page 1 stays, because
        // (1 + 1) * 4 is not below 8.
        if ((s.slotPage + 1) * SLOTS_PER_PAGE < s.scripts().size()) s.slotPage++;
        s.renderSheet();
    }

    /** Writes the draft into the chosen slot (a new script for none); false when it may not. */
    private boolean saveDraft() {
        // An empty draft is never saved, so a stored script is never emptied from here.
        if (draft.isEmpty()) { toast("草稿里还没有步骤"); return false; }
        List<Model.Script> list = scripts();
        Model.Script sc = chosen();
        if (sc == null) {
            // The script-count limit applies only when a new script would be added.
            if (list.size() >= Model.Vip.maxScripts(this)) {
                toast("免费版最多 " + Model.Vip.maxScripts(this) + " 个脚本，开通 VIP 不限");
                return false;
            }
            sc = new Model.Script();
            // The name ends with the current time of day as six digits.
            sc.name = "悬浮编辑 " + new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
            list.add(sc);
            // From now on slot points at the new script, so later saves overwrite it instead of
            // adding another.
            slot = list.size() - 1;
            roundsPicked = true;   // a new script takes the rounds shown
        } else if (!sc.canEdit()) {
            toast("「" + sc.name + "」作者设成了只读，不能改");
            return false;
        }
        // The list is copied, but the Action objects are still shared with draft until loadSlot
        // below replaces the draft with fresh copies.
        sc.actions = new ArrayList<>(draft);
        if (roundsPicked) {
            sc.loopForever = rounds == 3;
            // For example, rounds index 2 saves 10 rounds with loopForever off, and index 3 leaves
            // rounds at 1 with loopForever on.
            sc.rounds = rounds == 2 ? 10 : rounds == 1 ? 3 : 1;
        }
        // The whole list is written, including any changes the app made to other scripts in the
        // shared list.
        Model.Store.save(this, list);
        Log.ok("悬浮编辑已保存「" + sc.name + "」共 " + draft.size() + " 步");
        // The reload resets roundsPicked and derives the rounds index again from what was stored.
        loadSlot();
        return true;
    }

    static void onDraftSheetSave(OverlayService s, View v) {
        if (s.saveDraft()) { s.toast("已保存"); s.renderSheet(); s.refreshBubble(); }
    }

    static void onDraftSheetSaveAndRun(OverlayService s, View v) {
        if (!s.saveDraft()) return;
        onDraftSheetClose(s, v);
        // After a successful save slot points at the saved script, so chosen() returns it here.
        String why = TapService.start(s, s.chosen());
        if (why != null) s.toast(why);
    }

    // ── 步骤行 ──────────────────────────────────────────────────
    /** Edits a row: point steps take a new point, swipes a new pair, multi / sync the picked points, waits a new time; the others are saved and opened in the editor on that step. */
    static void onStepRowEdit(OverlayService s, int id, View v) {
        // Ignores an id from a stale row.
        if (id < 0 || id >= s.draft.size()) return;
        Model.Action a = s.draft.get(id);
        switch (a.type) {
            case Model.TAP:
            case Model.LONG:
                s.pickOnScreen(new PickService.Callback() {
                    // Changes the draft's own copy in place; nothing is stored until save.
                    @Override public void onPoint(double x, double y) { a.x = x; a.y = y; s.afterPick(); }
                    @Override public void onRect(double l, double t, double r, double b) {}
                });
                break;
            case Model.SWIPE:
                s.pickOnScreen(new PickService.Callback() {
                    @Override public void onPoint(double x, double y) {
                        a.x1 = x; a.y1 = y;
                        // A second pick follows straight away for the end point; the sheet stays
                        // hidden until it arrives.
                        PickService.pick(s, PickService.MODE_POINT, new PickService.Callback() {
                            @Override public void onPoint(double x2, double y2) { a.x2 = x2; a.y2 = y2; s.afterPick(); }
                            @Override public void onRect(double l, double t, double r, double b) {}
                        });
                    }
                    @Override public void onRect(double l, double t, double r, double b) {}
                });
                break;
            case Model.MULTI:
            case Model.SYNC:
                if (s.picked.isEmpty()) { s.toast("先「取点」，再改这一步"); return; }
                // Replaces the step's points with all current picks.
                a.pts = ptsOf(s.picked);
                s.renderSheet();
                break;
            case Model.WAIT:
                s.choose("等待时长", msLabels(WAIT_MS), i -> { a.ms = WAIT_MS[i]; s.renderSheet(); });
                break;
            default:
                // Other step types are saved first so the editor opens the stored version at this
                // step; nothing opens if the save is refused.
                if (!s.saveDraft()) return;
                onDraftSheetClose(s, v);
                s.startActivity(new Intent(s, EditorActivity.class).putExtra("index", s.slot).putExtra("focus", id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    static void onStepRowDelete(OverlayService s, int id, View v) {
        if (id >= 0 && id < s.draft.size()) s.draft.remove(id);
        s.renderSheet();
    }

    static void onStepRowUp(OverlayService s, int id, View v) { s.moveStep(id, -1); }
    static void onStepRowDown(OverlayService s, int id, View v) { s.moveStep(id, 1); }

    private void moveStep(int id, int d) {
        int j = id + d;
        if (id < 0 || id >= draft.size() || j < 0 || j >= draft.size()) return;
        // Remove, then insert at the new index: steps A, B, C with id 2 and d -1 become A, C, B.
        // Moving the first step up or the last one down does nothing.
        draft.add(j, draft.remove(id));
        renderSheet();
    }

    // ── 小工具 ──────────────────────────────────────────────────
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    /**
     * Truncates toward zero: at density 2.75, dp(6) gives 16.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private GradientDrawable round(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Every rounded background uses a 12 dp corner radius.
        d.setCornerRadius(dp(12));
        return d;
    }

    private LinearLayout row(int color) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // Colour 0 means no background and no padding, which is how the sheet's inner rows are
        // made.
        if (color != 0) { r.setBackground(round(color)); r.setPadding(dp(4), dp(4), dp(4), dp(4)); }
        return r;
    }

    private TextView label(String text, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(12);
        return t;
    }

    private TextView button(String text, int color, View.OnClickListener l) {
        TextView b = label(text, 0xFFFFFFFF);
        b.setBackground(round(color));
        b.setPadding(dp(8), dp(5), dp(8), dp(5));
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives each button a 4 dp gap from the view before it in its row.
        lp.leftMargin = dp(4);
        b.setLayoutParams(lp);
        return b;
    }
}
