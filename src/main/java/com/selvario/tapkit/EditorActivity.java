/*
 * Edits one script taken from MainActivity.scripts, chosen by the "index" extra, with the whole
 * screen built in code. The action list is redrawn by refreshRows, and each row's buttons change
 * sc.actions in place. The per-type parameter dialog registers its inputs in the fields map by
 * key, screen picks from PickService write percentages into those same inputs, and applyFields
 * copies them back into the action on 确定. Name, note, rounds, delay and time limit are read only
 * in saveAll, which stores the whole shared list and closes the page. Scripts published by someone
 * else with allowEdit off are locked to viewing.
 */
package com.selvario.tapkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import state.DialogBuilder;

import java.util.HashMap;
import java.util.Map;

// ═════════════════════════════════════════════════════════════════
//  编辑页：把白话步骤变成真正能跑的动作流
// ═════════════════════════════════════════════════════════════════
public class EditorActivity extends Activity {
    /**
     * The script object held in the shared MainActivity.scripts list, so action edits show up
     * there at once; only saveAll writes anything to storage.
     */
    private Model.Script sc;
    /**
     * Header inputs, read back only by saveAll; the dialog inputs live in fields instead.
     */
    private EditText nameEt, noteEt, roundsEt, delayEt, minutesEt;
    private android.widget.CheckBox foreverCb;
    private LinearLayout listBox, colBox;
    private ScrollView rootSv;
    private TextView saveBtn, addBtn;
    /**
     * Assigned by applyLimits, which build calls, so it is settled before refreshRows first draws
     * the rows.
     */
    private boolean readOnly = false;   // 别人脚本 allowEdit=false：不能改动作/轮数
    /**
     * Zero-based step index from the "focus" extra; -1 means none. The matching row is
     * highlighted, and onCreate scrolls to it.
     */
    private int focusIdx = -1;
    // 当前动作弹窗里的字段（提交时读回）
    private final Map<String, EditText> fields = new HashMap<String, EditText>();
    private String multiPts = "";

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.init(this);
        getWindow().setStatusBarColor(Theme.bg());
        getWindow().setNavigationBarColor(Theme.bg());
        // Light bar flags are set only for a light theme; the navigation-bar flag needs API 26.
        if (!Theme.isDark()) {
            int f = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (android.os.Build.VERSION.SDK_INT >= 26)
                f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(f);
        }
        // A missing extra means index 0; an out-of-range index or a null list closes the page
        // before sc is used.
        int idx = getIntent().getIntExtra("index", 0);
        if (MainActivity.scripts == null || idx < 0 || idx >= MainActivity.scripts.size()) { finish(); return; }
        sc = MainActivity.scripts.get(idx);
        // A script whose canEdit() is false is turned away before any view is built.
        if (sc != null && !sc.canEdit()) {
            Toast.makeText(this, "「" + sc.name + "」作者设成了只读，不能改动作和轮数", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        focusIdx = getIntent().getIntExtra("focus", -1);
        // The order matters: build creates listBox, and refreshRows returns early while listBox is
        // still null.
        boolean ok = Safe.ok("编辑页打开", new EditorRunnable(this, 3));
        // A false from Safe.ok, or rootSv never being assigned, means the page cannot be shown, so
        // it closes.
        if (!ok || rootSv == null) {
            Toast.makeText(this, "脚本内容异常，已自动修复显示", Toast.LENGTH_SHORT).show();
            finish(); return;
        }
        // Posting defers the scroll until after layout, when the row positions that scrollToStep
        // reads have been measured.
        if (focusIdx >= 0)
            rootSv.post(new EditorIndexRunnable(this, focusIdx, 0));
    }

    static void initContentAndRefresh(EditorActivity e) {
        e.setContentView(e.build());
        e.applySystemBars();
        e.refreshRows();
    }

    static void scrollToStepSafely(EditorActivity e, int idx) { e.scrollToStep(idx); }

    // ── 整体 UI ─────────────────────────────────────────────────
    private View build() {
        ScrollView sv = new ScrollView(this);
        // Stored for onCreate's null check and for scrollToStep.
        rootSv = sv;
        sv.setBackgroundColor(Theme.bg());
        colBox = new LinearLayout(this);
        colBox.setOrientation(LinearLayout.VERTICAL);
        colBox.setPadding(dp(14), dp(18), dp(14), dp(30));
        sv.addView(colBox);
        LinearLayout col = colBox;

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(top);
        // A zero width with weight 1 lets the title take the free space, which pushes the help and
        // save buttons to the right edge.
        top.addView(tv("编辑脚本", Theme.text(), 20), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button helpB = btn("? 说明", Theme.card3(), new EditorClickListener(this, 0));
        top.addView(helpB);
        saveBtn = btn("保存", Theme.accentDark(), new EditorClickListener(this, 1));
        top.addView(saveBtn);

        nameEt = new EditText(this);
        nameEt.setText(sc.name);
        nameEt.setTextColor(Theme.text());
        nameEt.setHint("脚本名");
        nameEt.setHintTextColor(Theme.dimDeep());
        nameEt.setTextSize(14);
        nameEt.setBackground(bg(Theme.card2(), 10));
        nameEt.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams pN = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pN.topMargin = dp(12);
        col.addView(nameEt, pN);

        noteEt = new EditText(this);
        noteEt.setText(sc.note);
        noteEt.setTextColor(Theme.text2());
        noteEt.setHint("这个脚本是干什么的？（会显示在首页，方便自己认）");
        noteEt.setHintTextColor(Theme.dimDeep());
        noteEt.setTextSize(12);
        noteEt.setMaxLines(3);
        noteEt.setBackground(bg(Theme.card2(), 10));
        noteEt.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams pNt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pNt.topMargin = dp(8);
        col.addView(noteEt, pNt);

        // 整份脚本跑几轮（最多 50）；勾一直循环就一直跑
        LinearLayout loopRow = new LinearLayout(this);
        loopRow.setGravity(Gravity.CENTER_VERTICAL);
        loopRow.setPadding(0, dp(10), 0, 0);
        col.addView(loopRow);
        loopRow.addView(tv("整份脚本跑", Theme.dim(), 12));
        roundsEt = new EditText(this);
        roundsEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Shows rounds clamped to 1..50, or 1 when looping forever. For example, stored 0 shows
        // "1" and stored 80 shows "50".
        roundsEt.setText(String.valueOf(sc.loopForever ? 1 : Math.min(50, Math.max(1, sc.rounds))));
        roundsEt.setTextColor(Theme.text());
        roundsEt.setTextSize(13);
        roundsEt.setBackground(bg(Theme.card2(), 8));
        roundsEt.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams prd = new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT);
        prd.leftMargin = dp(8);
        loopRow.addView(roundsEt, prd);
        loopRow.addView(tv("轮（最多 50）", Theme.dim(), 12));
        foreverCb = new android.widget.CheckBox(this);
        foreverCb.setText("一直循环");
        foreverCb.setTextColor(Theme.dim());
        foreverCb.setTextSize(12);
        foreverCb.setChecked(sc.loopForever);
        LinearLayout.LayoutParams pfv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pfv.leftMargin = dp(10);
        loopRow.addView(foreverCb, pfv);
        // 开跑前倒计时 + 限时自动停
        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        timeRow.setPadding(0, dp(10), 0, 0);
        col.addView(timeRow);
        timeRow.addView(tv("延迟启动", Theme.dim(), 12));
        delayEt = new EditText(this);
        delayEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        delayEt.setText(String.valueOf(sc.startDelaySec));
        delayEt.setTextColor(Theme.text());
        delayEt.setTextSize(13);
        delayEt.setBackground(bg(Theme.card2(), 8));
        delayEt.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams pdl = new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.WRAP_CONTENT);
        pdl.leftMargin = dp(8);
        timeRow.addView(delayEt, pdl);
        timeRow.addView(tv("秒   ", Theme.dim(), 12));
        timeRow.addView(tv("限时运行", Theme.dim(), 12));
        minutesEt = new EditText(this);
        minutesEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Per the label beside it, 0 here means no time limit.
        minutesEt.setText(String.valueOf(sc.runMinutes));
        minutesEt.setTextColor(Theme.text());
        minutesEt.setTextSize(13);
        minutesEt.setBackground(bg(Theme.card2(), 8));
        minutesEt.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams pmn = new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.WRAP_CONTENT);
        pmn.leftMargin = dp(8);
        timeRow.addView(minutesEt, pmn);
        timeRow.addView(tv("分钟(0=不限)", Theme.dim(), 11));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ph = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ph.topMargin = dp(18);
        col.addView(head, ph);
        head.addView(tv("动作", Theme.text(), 16), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addBtn = btn("+ 添加动作", Theme.card3(), new EditorClickListener(this, 2));
        head.addView(addBtn);

        // Holds one child per drawn action row and is rebuilt by refreshRowsInner.
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams plb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plb.topMargin = dp(10);
        col.addView(listBox, plb);

        TextView hint = tv("坐标都用百分比，换分辨率不影响；识别区域可以现场框选。", Theme.dimDeep(), 11);
        hint.setPadding(0, dp(12), 0, 0);
        col.addView(hint);

        // Runs after every input and button above exists, so it can disable or hide them. Its
        // banner is inserted at child index 3, just after the title row, the name and the note.
        applyLimits();   // 别人不让编辑：锁住按钮、给横幅
        return sv;
    }

    // ── 行列表 ──────────────────────────────────────────────────
    private void refreshRows() {
        // Guards against being called before build or without a script.
        if (listBox == null || sc == null) return;
        Safe.run("刷新步骤列表", new EditorRunnable(this, 2));
    }
    static void refreshRowsNow(EditorActivity e) { e.refreshRowsInner(); }
    private void refreshRowsInner() {
        // Every row is rebuilt from scratch. The click handlers capture idx, so any change to the
        // list must call refreshRows again, or the buttons would act on old positions.
        listBox.removeAllViews();
        for (int i = 0; i < sc.actions.size(); i++) {
            final Model.Action a = sc.actions.get(i);
            // Null entries are skipped, but i still advances, so the numbers of later rows keep
            // counting that slot. A missing type is written back into the action as "tap".
            if (a == null) continue;
            if (a.type == null) a.type = "tap";
            final int idx = i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // The focused row gets the selected card colour plus a 2dp link-coloured outline.
            GradientDrawable rb = bg(focusIdx == idx ? Theme.cardSel() : Theme.card2(), 10);
            if (focusIdx == idx) rb.setStroke(dp(2), Theme.link());
            row.setBackground(rb);
            row.setPadding(dp(10), dp(8), dp(10), dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            listBox.addView(row, lp);

            LinearLayout r1 = new LinearLayout(this);
            r1.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(r1);
            // The displayed number is 1-based (i + 1) ahead of the action's own summary text.
            r1.addView(tv((i + 1) + ". " + a.summary(), focusIdx == idx ? 0xFF7FD1FF : Theme.text2(), 13),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout r2 = new LinearLayout(this);
            r2.setPadding(0, dp(6), 0, 0);
            row.addView(r2);
            // Read-only scripts show a label instead of the edit, copy, move and delete buttons.
            if (readOnly) {
                TextView ro = tv("只读", Theme.dimDeep(), 11);
                ro.setPadding(dp(8), 0, 0, 0);
                r2.addView(ro);
            } else {
                r2.addView(btn("编辑", Theme.card3(), new EditorActionListener(this, a, 0)));
                r2.addView(btn("复制", Theme.card3(), new ScriptPositionClickListener(this, a, idx, 2)));
                r2.addView(btn("↑", Theme.card3(), new EditorIndexListener(this, idx, 0)));
                r2.addView(btn("↓", Theme.card3(), new EditorIndexListener(this, idx, 1)));
                r2.addView(btn("删除", Theme.dangerBg(), new EditorIndexListener(this, idx, 2)));
            }
        }
        if (sc.actions.isEmpty()) {
            listBox.addView(tv(readOnly ? "作者没放动作" : "还没有动作，点「+ 添加动作」", Theme.dim(), 12));
        }
    }
    static void onEditRowClick(EditorActivity e, Model.Action a, View v) { e.editAction(a); }
    static void duplicateRow(EditorActivity e, Model.Action a, int idx, View v) {
        // The JSON round trip produces a separate action object, which is inserted
        // right after the original at idx + 1.
        Model.Action b = Model.actionFromJson(Model.actionToJsonSafe(a));
        e.sc.actions.add(idx + 1, b); e.refreshRows();
    }
    static void moveRowUp(EditorActivity e, int idx, View v) { e.move(idx, -1); }
    static void moveRowDown(EditorActivity e, int idx, View v) { e.move(idx, 1); }
    // Removes by the position captured when the row was drawn, then redraws so the
    // remaining rows get fresh indices.
    static void onDeleteRowClick(EditorActivity e, int idx, View v) { e.sc.actions.remove(idx); e.refreshRows(); }
    /**
     * d is -1 for up and +1 for down. A target outside the list does nothing; for example, moving
     * the first item up gives j = -1. For [A,B,C], move(1,1) removes B to leave [A,C], then
     * inserts it at 2 to give [A,C,B].
     */
    private void move(int idx, int d) {
        if (readOnly) { Toast.makeText(this, "作者不允许修改这个脚本", Toast.LENGTH_SHORT).show(); return; }
        int j = idx + d;
        if (j < 0 || j >= sc.actions.size()) return;
        Model.Action a = sc.actions.remove(idx);
        sc.actions.add(j, a);
        refreshRows();
    }
    private void scrollToStep(final int idx) {
        Safe.run("滚动到指定步骤", new EditorIndexRunnable(this, idx, 1));
    }
    static void scrollToStepNow(EditorActivity e, int idx) {
        View v = e.listBox.getChildAt(idx);
        // A row's getTop is relative to listBox, so listBox's own offset inside the column is
        // added to get the scroll position.
        if (v != null) e.rootSv.smoothScrollTo(0, v.getTop() + e.listBox.getTop());
    }
    // 别人不让改的脚本：锁住保存/加动作/轮数/各步骤按钮，只能看和运行
    private void applyLimits() {
        try {
        // Only scripts with a non-empty srcId and allowEdit off are locked; scripts with a null or
        // empty srcId always stay editable here.
        readOnly = sc != null && sc.srcId != null && !sc.srcId.isEmpty() && !sc.allowEdit;
        if (readOnly) {
            if (saveBtn != null) saveBtn.setVisibility(View.GONE);
            if (addBtn != null) addBtn.setVisibility(View.GONE);
            EditText[] lockFields = { nameEt, noteEt, roundsEt, delayEt, minutesEt };
            for (int i = 0; i < lockFields.length; i++) {
                if (lockFields[i] != null) lockFields[i].setEnabled(false);
            }
            if (foreverCb != null) foreverCb.setEnabled(false);
            TextView ro = tv("由「" + (sc.author == null ? "" : sc.author)
                + "」发布，作者不允许修改：可以直接运行，步骤只能查看。", Theme.dim(), 11);
            ro.setPadding(0, dp(10), 0, 0);
            // Inserted at index 3, or at the end if the column has fewer children.
            if (colBox != null) colBox.addView(ro, Math.min(3, colBox.getChildCount()));
        }
        // 过期的脚本给个提示
        if (sc != null && sc.expired())
            Toast.makeText(this, "这个脚本已过作者给的使用期，只能查看不能运行", Toast.LENGTH_LONG).show();
        } catch (Throwable t) { Log.err("限制没应用上：" + t.getMessage()); }
    }
    private void saveAll() {
        if (readOnly) {
            Toast.makeText(this, "作者不允许修改这个脚本，只能查看和运行", Toast.LENGTH_SHORT).show();
            return;
        }
        // When Safe.ok reports failure, the page stays open and the user is asked to press save
        // again.
        if (!Safe.ok("保存脚本", new EditorRunnable(this, 0))) Toast.makeText(this, "保存时出错，已保住原数据，再点一次保存即可", Toast.LENGTH_LONG).show();
    }
    static void saveScriptNow(EditorActivity e) {
        if (e.sc == null) { e.finish(); return; }
        // A missing view keeps the old value; a blank name becomes "未命名脚本".
        e.sc.name = e.nameEt == null ? e.sc.name : e.nameEt.getText().toString().trim();
        if (e.sc.name == null || e.sc.name.isEmpty()) e.sc.name = "未命名脚本";
        e.sc.note = e.noteEt == null ? e.sc.note : e.noteEt.getText().toString().trim();
        if (e.foreverCb != null) e.sc.loopForever = e.foreverCb.isChecked();
        // Unparsable text gives 1, and the value is then clamped to 1..50. For example, "0"
        // becomes 1, "120" becomes 50 and "abc" becomes 1. The rounds are stored even when
        // looping forever is checked.
        try { e.sc.rounds = Integer.parseInt(e.roundsEt.getText().toString().trim()); } catch (Exception ex) { e.sc.rounds = 1; }
        if (e.sc.rounds < 1) e.sc.rounds = 1;
        if (e.sc.rounds > 50) e.sc.rounds = 50; // 硬上限 50 轮
        // Negative values are raised to 0, and unparsable text gives 0; the same rule is used
        // for runMinutes.
        try { e.sc.startDelaySec = Math.max(0, Integer.parseInt(e.delayEt.getText().toString().trim())); } catch (Exception ex) { e.sc.startDelaySec = 0; }
        try { e.sc.runMinutes = Math.max(0, Integer.parseInt(e.minutesEt.getText().toString().trim())); } catch (Exception ex) { e.sc.runMinutes = 0; }
        // Writes the entire shared script list, not just this script.
        Model.Store.save(e, MainActivity.scripts);
        Toast.makeText(e, "已保存", Toast.LENGTH_SHORT).show();
        e.finish();
    }

    // ── 编辑动作弹窗 ────────────────────────────────────────────
    private void editAction(final Model.Action a) {
        if (readOnly) { Toast.makeText(this, "作者不允许修改这个脚本", Toast.LENGTH_SHORT).show(); return; }
        // On confirm, the existing action has already been changed in place, so the list only
        // needs redrawing.
        editAction(a, new EditorRunnable(this, 1));
    }
    static void refreshRowsLater(EditorActivity e) { e.refreshRows(); }
    /**
     * Carries no read-only check of its own, so pickTypeAndAdd checks before reaching it. saved
     * runs only after a successful 确定.
     */
    private void editAction(final Model.Action a, final Runnable saved) {
        if (a == null) return;
        // If building the dialog fails, the step is skipped with a notice and the list is left as
        // it was.
        boolean opened = Safe.ok("动作参数弹窗", new EditorScrollRunnable(this, a, saved, 0));
        if (!opened) Toast.makeText(this, "这个步骤的参数读不出来，已跳过", Toast.LENGTH_SHORT).show();
    }

    static void startDoEditAction(EditorActivity e, Model.Action a, Runnable saved) { e.doEditAction(a, saved); }

    private void doEditAction(final Model.Action a, final Runnable saved) {
        // Clears the previous dialog's inputs so that applyFields reads only this dialog's keys.
        fields.clear();
        ScrollView sv = new ScrollView(this);
        LinearLayout d = new LinearLayout(this);
        d.setOrientation(LinearLayout.VERTICAL);
        d.setPadding(dp(16), dp(8), dp(16), dp(8));
        sv.addView(d);
        String type = a.type;
        // 识别类动作（找文字/识图/找色）才有成功/失败跳步
        boolean addIt = false;
        // Switching on a null String throws, but every listed action had its null type replaced
        // with "tap" by refreshRowsInner, and new actions always get a type.
        switch (type) {
            case "tap":
                d.addView(tv("点击位置（百分比，0~100）", Theme.dim(), 11));
                hintBox(d, "在这个位置上点一下。连击 2 = 双击、3 = 三连；随机偏移让每次落点抖几像素，更像真人手动点。");
                // Coordinates are stored as fractions and edited as percentages, so 0.5 is shown
                // as 50.0.
                addNum(d, "x", "X%", a.x * 100);
                addNum(d, "y", "Y%", a.y * 100);
                addNum(d, "dur", "按下时长(ms)", a.dur);
                addNum(d, "repeat", "连点几次（可自己填）", a.repeat);
                addNum(d, "gap", "点与点间隔(ms)", a.gap);
                addNum(d, "jitterPx", "随机偏移(像素)", a.jitterPx);
                d.addView(btn("📍 去屏幕上取点", Theme.card3(), new EditorClickListener(this, 4)));
                break;
            case "long":
                d.addView(tv("长按位置（百分比）", Theme.dim(), 11));
                hintBox(d, "按住不放 dur 毫秒再松手。适合长按菜单、持续压枪、拖动前先按住。");
                addNum(d, "x", "X%", a.x * 100);
                addNum(d, "y", "Y%", a.y * 100);
                addNum(d, "dur", "长按时长(ms)", a.dur);
                d.addView(btn("📍 去屏幕上取点", Theme.card3(), new EditorClickListener(this, 5)));
                break;
            case "swipe":
                hintBox(d, "从起点拖到终点；勾上曲线会走弧线，更像真人滑动，适合刷列表、摇杆拖动。");
                addNum(d, "x1", "起点 X%", a.x1 * 100);
                addNum(d, "y1", "起点 Y%", a.y1 * 100);
                addNum(d, "x2", "终点 X%", a.x2 * 100);
                addNum(d, "y2", "终点 Y%", a.y2 * 100);
                addNum(d, "dur", "滑动时长(ms)", a.dur);
                // The curve setting is written to the action as soon as it is toggled, not when 确定
                // is pressed.
                final android.widget.CheckBox curveCb = new android.widget.CheckBox(this);
                curveCb.setText("曲线滑动（走弧线，更像真人）");
                curveCb.setTextColor(Theme.dim());
                curveCb.setTextSize(12);
                curveCb.setChecked(a.curve);
                d.addView(curveCb);
                curveCb.setOnCheckedChangeListener(new EditorCheckedChangeListener(a, 1));
                d.addView(btn("📍 取起点", Theme.card3(), new EditorClickListener(this, 6)));
                d.addView(btn("📍 取终点", Theme.card3(), new EditorClickListener(this, 7)));
                break;
            case "wait":
                hintBox(d, "等一会再执行下一步；随机抖动 % 会让每次等待在设定值上下浮动，避免太机械。");
                addNum(d, "ms", "等待(ms)", a.ms);
                addNum(d, "jitter", "随机抖动(%)", a.jitter);
                break;
            case "text": addIt = true;
                hintBox(d, "先到主页点一次「识别授权」。屏幕上出现这段文字时，自动点它的位置。完全=一字不差；包含=含这几个字；相似=按相似度算。");
                addText(d, "text", "要找的文字", a.text);
                addNum(d, "mode", "匹配方式(0完全/1包含/2相似)", a.mode);
                addNum(d, "sim", "相似度阈值(%)", a.sim);
                addNum(d, "timeout", "超时(ms)", a.timeout);
                addNum(d, "retry", "重试间隔(ms)", a.retry);
                addRegionRow(d, a);
                break;
            case "img": addIt = true;
                hintBox(d, "先框选一块画面当模板（比如某个按钮、图标），屏幕上再出现同样的画面就点它。相似度越低越松。");
                // The text reflects whether tpl was set when the dialog opened.
                TextView tplTip = tv(a.tpl == null || a.tpl.isEmpty() ? "模板：还没框选" : "模板：已框好（可重框）", Theme.dim(), 11);
                d.addView(tplTip);
                d.addView(btn("🖼 在屏幕上框选模板", Theme.card3(), new EditorActionListener(this, a, 1)));
                addNum(d, "sim", "相似度阈值(%)", a.sim);
                addNum(d, "timeout", "超时(ms)", a.timeout);
                addNum(d, "retry", "重试间隔(ms)", a.retry);
                addRegionRow(d, a);
                break;
            case "color": addIt = true;
                hintBox(d, "屏幕上出现这个颜色就点它。容差越大越宽松（相近颜色也算命中）。");
                addText(d, "hex", "颜色(#RRGGBB)", a.hex);
                addNum(d, "tol", "颜色容差(0~255)", a.tol);
                addNum(d, "timeout", "超时(ms)", a.timeout);
                addNum(d, "retry", "重试间隔(ms)", a.retry);
                addRegionRow(d, a);
                break;
            case "multi":
            case "sync":
                hintBox(d, a.type.equals("multi") ? "按顺序逐个点这些点，每个点之间可以有自己的间隔。" : "这些点同一瞬间多指一起按下，适合双开、同时点两处。");
                // Points are written as "x,y" pairs in percent, separated by ";".
                addText(d, "pts", "点列表（百分比 x,y; x,y）", a.pts);
                d.addView(btn("➕ 加一个点（去屏幕上点）", Theme.card3(), new EditorClickListener(this, 8)));
                d.addView(btn("清空", Theme.dangerBg(), new EditorClickListener(this, 9)));
                addNum(d, "dur", "每点按下时长(ms)", a.dur);
                break;
            case "loopstart":
                // Apart from the shared delay, the count is the only input for a loop start; per
                // its label, 0 means endless.
                addNum(d, "count", "循环次数(0=无限)", a.count);
                break;
            case "loopend":
                hintBox(d, "与它前面最近的「循环开始」配对，标记这段动作重复到这里结束。");
                break;
            case "stop":
                hintBox(d, "执行到这一步直接停下整个脚本，常用于「找到目标就停」或跑完一轮收尾。");
                break;
            default:
                break;
        }
        // Only the recognition types get step jumps; per the labels, 0 means the default next step
        // or the failure setting.
        if (addIt) {
            hintBox(d, "成功/失败后都能跳步：填 0 表示不跳（成功就接着下一步，失败按下面的设置）。");
            addNum(d, "okStep", "成功后跳到第几步(0=下一步)", a.okStep);
            addNum(d, "failStep", "失败后跳到第几步(0=按失败设置)", a.failStep);
        }
        // Every type, even loopend and stop, gets the pre-run delay.
        addNum(d, "delay", "执行前等待(ms，0=立刻)", a.delay);
        String title = typeName(a.type);

        DialogBuilder db = new DialogBuilder(this);
        db.setTitle(title);
        db.setView(sv);
        // The null listener is replaced in onShow, so that an invalid entry keeps the dialog open.
        db.setPositiveButton("确定", null);
        db.setNegativeButton("取消", null);
        final AlertDialog dlg = db.create();
        // 「确定」自己接管：参数不合法时不关弹窗
        dlg.setOnShowListener(new EditorShowListener(dlg, this, a, saved));
        dlg.show();
    }
    static void onEditDialogShown(EditorActivity e, AlertDialog dlg, Model.Action a, Runnable saved, DialogInterface di) {
        // getButton is read inside OnShowListener because the dialog's buttons exist only
        // once it is shown.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EditorActionClickListener(dlg, e, a, saved));
    }
    static void onEditConfirmClick(EditorActivity e, Model.Action a, AlertDialog dlg, Runnable saved, View v) {
        if (!e.applyFields(a)) return;
        dlg.dismiss();
        // Redraws the list for an existing action, or appends a new one.
        // Cancelling a new action means it is never added.
        saved.run();
    }
    static void onGuideClick(EditorActivity e, View v) { e.showEditorGuide(); }
    static void onSaveClick(EditorActivity e, View v) { e.saveAll(); }
    static void onAddActionClick(EditorActivity e, View v) { e.pickTypeAndAdd(); }
    static void onPickRegionClick(EditorActivity e, View v) { e.pickRegion(); }
    static void onPickTapPointClick(EditorActivity e, View v) { e.pickPoint(); }
    static void onPickLongPointClick(EditorActivity e, View v) { e.pickPoint(); }
    static void onPickStartPointClick(EditorActivity e, View v) { e.pickPoint("x1", "y1"); }
    static void onPickEndPointClick(EditorActivity e, View v) { e.pickPoint("x2", "y2"); }
    static void onAddPointClick(EditorActivity e, View v) { e.addPointToDialog(); }
    // Empties the point list; applyFields then refuses 确定 until a point is added.
    static void onClearPointsClick(EditorActivity e, View v) { e.setField("pts", ""); }
    static void onPickTemplateClick(EditorActivity e, Model.Action a, View v) { e.pickTemplate(a); }
    static void onCurveChecked(Model.Action a, android.widget.CompoundButton b, boolean on) { a.curve = on; }
    static void onUseRegionChecked(Model.Action a, android.widget.CompoundButton b, boolean on) { a.useRegion = on; }

    /**
     * Returns the raw, untrimmed text, or def when this dialog has no input with that key.
     */
    private String str(String k, String def) { EditText e = fields.get(k); return e != null ? e.getText().toString() : def; }
    /**
     * A missing key or unparsable text gives def. For example, "abc" in the "x" input keeps the
     * current x (the default passed in is a.x * 100).
     */
    private double num(String k, double def) {
        EditText e = fields.get(k); if (e == null) return def;
        try { return Double.parseDouble(e.getText().toString().trim()); } catch (Exception ex) { return def; }
    }
    /**
     * Long.parseLong rejects decimals, so "600.5" typed into a duration keeps the old value rather
     * than rounding it.
     */
    private long lng(String k, long def) {
        EditText e = fields.get(k); if (e == null) return def;
        try { return Long.parseLong(e.getText().toString().trim()); } catch (Exception ex) { return def; }
    }
    /**
     * Returns false to keep the dialog open. Percentages are divided back to fractions, so "25"
     * becomes 0.25.
     */
    private boolean applyFields(Model.Action a) {
        switch (a.type) {
            case "tap":
            // The long dialog shares the tap branch but has no repeat, gap or jitterPx inputs, so
            // lng returns the current values unchanged. repeat is floored at 1 and gap at 0.
            case "long":  a.x = num("x", a.x * 100) / 100; a.y = num("y", a.y * 100) / 100; a.dur = lng("dur", a.dur);
                a.jitterPx = (int) lng("jitterPx", a.jitterPx); a.repeat = (int) Math.max(1, lng("repeat", a.repeat));
                a.gap = (int) Math.max(0, lng("gap", a.gap)); break;
            case "swipe": a.x1 = num("x1", a.x1 * 100) / 100; a.y1 = num("y1", a.y1 * 100) / 100; a.x2 = num("x2", a.x2 * 100) / 100; a.y2 = num("y2", a.y2 * 100) / 100; a.dur = lng("dur", a.dur); break;
            case "wait":  a.ms = lng("ms", a.ms); a.jitter = (int) lng("jitter", a.jitter); break;
            case "text":  a.text = str("text", a.text); a.mode = (int) lng("mode", a.mode); a.sim = (int) lng("sim", a.sim);
                a.timeout = lng("timeout", a.timeout); a.retry = lng("retry", a.retry); parseRegion(a); break;
            case "img":   a.sim = (int) lng("sim", a.sim); a.timeout = lng("timeout", a.timeout); a.retry = lng("retry", a.retry); parseRegion(a); break;
            case "color": a.hex = str("hex", a.hex).trim(); a.tol = (int) lng("tol", a.tol); a.timeout = lng("timeout", a.timeout); a.retry = lng("retry", a.retry); parseRegion(a); break;
            case "sync":
            // Full-width comma and semicolon are converted to ASCII before pointCount parses the
            // list.
            case "multi": a.pts = str("pts", a.pts).replace('，', ',').replace("；", ";").trim(); a.dur = lng("dur", a.dur);
                // An empty point list is rejected, and the dialog stays open.
                if (a.pointCount() == 0) { Toast.makeText(this, "还没有点，先「加一个点」", Toast.LENGTH_SHORT).show(); return false; } break;
            case "loopstart": a.count = (int) lng("count", a.count); break;
            default: break;
        }
        // Applied to every type; a negative entry becomes 0.
        a.delay = Math.max(0, lng("delay", a.delay));
        // Only the find dialogs hold these two; the others keep the stored values.
        a.okStep = (int) lng("okStep", a.okStep); a.failStep = (int) lng("failStep", a.failStep);
        return true;
    }

    /**
     * Tap and long store their point in the "x"/"y" inputs.
     */
    private void pickPoint() { pickPoint("x", "y"); }
    // 屏幕上取一个点，百分比写进 kx / ky 两个字段
    private void pickPoint(final String kx, final String ky) {
        // Picking uses an overlay, so the overlay permission is checked first.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "需先开启「显示在其他应用上层」", Toast.LENGTH_SHORT).show();
            return;
        }
        PickService.pick(this, "point", new PickService.Callback() {
            @Override public void onPoint(final double x, final double y) {
                // Results are moved onto the UI thread through runOnUiThread before any input is
                // changed.
                runOnUiThread(new Runnable() { public void run() {
                    // One decimal percent; for example, x = 0.4567 is written as "45.7".
                    setField(kx, String.format("%.1f", x * 100));
                    setField(ky, String.format("%.1f", y * 100));
                    Toast.makeText(EditorActivity.this, "已取点", Toast.LENGTH_SHORT).show();
                }});
            }
            @Override public void onRect(double x1, double y1, double x2, double y2) {}
        });
    }

    // 点列表里直接加一个点：手指在屏幕上点，百分比追加进去，多次点就连续记点
    private void addPointToDialog() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "需先开启「显示在其他应用上层」", Toast.LENGTH_SHORT).show();
            return;
        }
        PickService.pick(this, "point", new PickService.Callback() {
            @Override public void onPoint(final double x, final double y) {
                runOnUiThread(new Runnable() { public void run() {
                    EditText e = fields.get("pts");
                    // Does nothing if the current dialog has no point list.
                    if (e == null) return;
                    String cur = e.getText().toString().trim();
                    String next = String.format("%.1f,%.1f", x * 100, y * 100);
                    // Adds a separator only when needed. For example, "10.0,20.0" plus a pick at
                    // (0.3, 0.4) becomes "10.0,20.0;30.0,40.0".
                    if (!cur.isEmpty() && !cur.endsWith(";")) cur = cur + ";";
                    cur = cur + next;
                    e.setText(cur);
                    Toast.makeText(EditorActivity.this, "已加入第 " + countPts(e.getText().toString()) + " 个点", Toast.LENGTH_SHORT).show();
                }});
            }
            @Override public void onRect(double x1, double y1, double x2, double y2) {}
        });
    }
    /**
     * Counts segments containing a comma. For example, "1,2;3,4;" gives 2, and an empty string
     * gives 0.
     */
    private int countPts(String raw) {
        int n = 0;
        for (String p : raw.split(";")) if (p.contains(",")) n++;
        return n;
    }

    // 识别动作通用：限定区域 + 框选区域
    private void addRegionRow(LinearLayout d, final Model.Action a) {
        // Like the curve box, this is written to the action as soon as it is toggled.
        final android.widget.CheckBox useRegion = new android.widget.CheckBox(this);
        useRegion.setText("限定识别区域（关=整屏）");
        useRegion.setTextColor(Theme.dim());
        useRegion.setTextSize(12);
        useRegion.setChecked(a.useRegion);
        d.addView(useRegion);
        useRegion.setOnCheckedChangeListener(new EditorCheckedChangeListener(a, 0));
        // Shows the region rounded to whole percents; for example, r1 = 0.123 shows as "12".
        addText(d, "region", "区域(百分比 x1,y1,x2,y2)",
            String.format("%.0f,%.0f,%.0f,%.0f", a.r1 * 100, a.s1 * 100, a.r2 * 100, a.s2 * 100));
        d.addView(btn("🔲 框选识别区域", Theme.card3(), new EditorClickListener(this, 3)));
    }

    /**
     * Needs exactly four comma-separated numbers; any other count leaves the stored region
     * untouched.
     */
    private void parseRegion(Model.Action a) {
        EditText e = fields.get("region");
        if (e == null) return;
        String[] p = e.getText().toString().replace('，', ',').split(",");
        if (p.length != 4) return;
        try {
            double r1 = Double.parseDouble(p[0].trim()) / 100, s1 = Double.parseDouble(p[1].trim()) / 100;
            double r2 = Double.parseDouble(p[2].trim()) / 100, s2 = Double.parseDouble(p[3].trim()) / 100;
            a.r1 = r1; a.s1 = s1; a.r2 = r2; a.s2 = s2;
            // The corners are put in order, so "80,10,20,90" stores r1 = 0.2, r2 = 0.8, s1 = 0.1
            // and s2 = 0.9.
            if (a.r2 < a.r1) { double t = a.r1; a.r1 = a.r2; a.r2 = t; }
            if (a.s2 < a.s1) { double t = a.s1; a.s1 = a.s2; a.s2 = t; }
        } catch (Exception ign) {}
    }

    // ── 识图：在屏幕上框模板存进动作（base64，随脚本自带）──────
    private void pickTemplate(final Model.Action a) {
        // A template is cut from a live screen capture, so capture must be running first.
        if (!ScreenCapService.ready()) {
            Toast.makeText(this, "先点「识别授权」打开屏幕捕获，再框模板", Toast.LENGTH_LONG).show();
            return;
        }
        PickService.pick(this, "rect", new PickService.Callback() {
            @Override public void onPoint(double x, double y) {}
            @Override public void onRect(final double x1, final double y1, final double x2, final double y2) {
                runOnUiThread(new Runnable() { public void run() {
                    ScreenCapService svc = ScreenCapService.getInstance();
                    // A null result, from a missing service or from clipTemplateBase64, is
                    // reported as an area too small to use.
                    String[] r = svc == null ? null : svc.clipTemplateBase64((float) x1, (float) y1, (float) x2, (float) y2);
                    if (r == null) { Toast.makeText(EditorActivity.this, "这块太小，重新框大一点", Toast.LENGTH_SHORT).show(); return; }
                    // Written straight into the action: the template stays even if the dialog is
                    // then cancelled. Unparsable size values are stored as 0.
                    a.tpl = r[0];
                    try { a.tplSW = Integer.parseInt(r[1]); } catch (Exception ex) { a.tplSW = 0; }
                    try { a.tplWsrc = Integer.parseInt(r[2]); } catch (Exception ex) { a.tplWsrc = 0; }
                    Toast.makeText(EditorActivity.this, "模板已保存，点「确定」生效", Toast.LENGTH_SHORT).show();
                }});
            }
        });
    }

    // 屏幕上框选识别区域（百分比）
    private void pickRegion() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "需先开启「显示在其他应用上层」", Toast.LENGTH_SHORT).show();
            return;
        }
        PickService.pick(this, "rect", new PickService.Callback() {
            @Override public void onPoint(double x, double y) {}
            @Override public void onRect(final double x1, final double y1, final double x2, final double y2) {
                runOnUiThread(new Runnable() { public void run() {
                    // Fills the dialog's "region" input in whole percents; parseRegion reads it
                    // back on 确定.
                    setField("region", String.format("%.0f,%.0f,%.0f,%.0f", x1 * 100, y1 * 100, x2 * 100, y2 * 100));
                    Toast.makeText(EditorActivity.this, "区域已框好", Toast.LENGTH_SHORT).show();
                }});
            }
        });
    }

    /**
     * Does nothing when the current dialog lacks that key.
     */
    private void setField(String k, String v) { EditText e = fields.get(k); if (e != null) e.setText(v); }

    // ── 「？ 说明」弹窗：编辑页用法 ──────────────────────────────
    private void showEditorGuide() {
        // A static help text with a single dismiss button.
        DialogBuilder db = new DialogBuilder(this);
        db.setTitle("编辑页怎么用");
        db.setMessage(
            "· 动作按从上到下的顺序执行；想重复就套一层「循环开始 / 循环结束」。\n" +
            "· 每个动作都可以点「编辑」改全部参数，改完点「确定」生效。\n" +
            "· 取点：点「📍 去屏幕上取点」，然后点你想要的位置，坐标自动按比例记下。\n" +
            "· 多点动作：逐个「加一个点」，顺序就是执行顺序。\n" +
            "· 找文字/找色：先到主页做一次「识别授权」，否则识别不可用。\n" +
            "· 改完点右上「保存」写回，返回首页就能跑。");
        db.setPositiveButton("明白了", null);
        db.show();
    }

    // 选动作类型 → 建默认值 → 立刻进编辑框调参数（取消=不添加）
    private void pickTypeAndAdd() {
        // The read-only check lives here because the two-argument editAction skips it.
        if (readOnly) { Toast.makeText(this, "作者不允许修改这个脚本", Toast.LENGTH_SHORT).show(); return; }
        final String[] labels = {
            "① 点击一点（可双击/连点）", "② 长按一点", "③ 两点滑动（可走曲线）",
            "④ 等待（可随机抖动）", "⑤ 找文字并点击", "⑥ 找颜色并点击",
            "⑦ 多点轮点", "⑧ 多点同步（多指同时）",
            "⑨ 循环开始", "⑩ 循环结束", "⑪ 停止脚本", "⑫ 识图（比对图片）"
        };
        // Indexed in step with labels by the same which, so both arrays must keep the same length
        // and order.
        final String[] types = { "tap", "long", "swipe", "wait", "text", "color", "multi", "sync", "loopstart", "loopend", "stop", "img" };
        DialogBuilder db = new DialogBuilder(this);
        db.setTitle("添加什么动作");
        db.setItems(labels, new DialogChoiceClickListener(this, types, 0));
        db.show();
    }
    static void onActionTypePicked(EditorActivity e, String[] types, DialogInterface d, int which) {
        // Default values per type; the dialog opens at once with them. Types with no entry
        // here keep whatever the Action constructor sets.
        final Model.Action a = new Model.Action();
        a.type = types[which];
        if (a.type.equals("text")) { a.text = "确定"; a.timeout = 3000; }
        if (a.type.equals("loopstart")) a.count = 3;
        if (a.type.equals("wait")) a.ms = 500;
        if (a.type.equals("img")) { a.sim = 85; a.timeout = 3000; }
        if (a.type.equals("tap") || a.type.equals("long")) { a.x = 0.5; a.y = 0.5; }
        if (a.type.equals("long")) a.dur = 600;
        if (a.type.equals("multi") || a.type.equals("sync")) a.pts = "";
        // The action joins the script only if 确定 passes applyFields.
        e.editAction(a, new DispatchRunnable(0, e, a));
    }
    static void addActionToScript(EditorActivity e, Model.Action a) {
        // Appended at the end of the list, then redrawn.
        e.sc.actions.add(a);
        e.refreshRows();
    }

    // ── 小工具 ──────────────────────────────────────────────────
    private EditText addText(LinearLayout d, String key, String label, String value) {
        TextView l = tv(label, Theme.dim(), 11);
        l.setPadding(0, dp(8), 0, 0);
        d.addView(l);
        EditText e = new EditText(this);
        e.setText(value);
        e.setTextColor(Theme.text());
        e.setTextSize(13);
        e.setBackground(bg(Theme.card2(), 8));
        e.setPadding(dp(8), dp(4), dp(8), dp(4));
        e.setSingleLine(true);
        d.addView(e, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fields.put(key, e);
        return e;
    }
    /**
     * The value is shown through String.valueOf, so a double shows as "50.0" and a long as "600".
     * The keyboard allows digits and a decimal point.
     */
    private EditText addNum(LinearLayout d, String key, String label, Object value) {
        EditText e = addText(d, key, label, String.valueOf(value));
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return e;
    }
    /**
     * Every hint is prefixed with "用法：" and drawn on a rounded card.
     */
    private void hintBox(LinearLayout d, String msg) {
        TextView h = tv("用法：" + msg, Theme.dim(), 11);
        h.setLineSpacing(dp(2), 1);
        h.setBackground(bg(Theme.card3(), 10));
        h.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        lp.bottomMargin = dp(10);
        d.addView(h, lp);
    }
    private TextView tv(String s, int color, float size) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(size);
        return t;
    }
    private GradientDrawable bg(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }
    /**
     * The colour picks a style family. Danger colours get the danger palette, and the accent
     * colours or pause get a themed fill with matching text. Any other colour, such as
     * Theme.card3(), falls back to the normal button colours.
     */
    private Button btn(String s, int color, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        boolean dangerColor = color == Theme.dangerBg() || color == Theme.danger();
        boolean accentColor = color == Theme.accentDark() || color == Theme.accent() || color == Theme.accentLight() || color == Theme.pause();
        int bgColor = dangerColor ? Theme.button(Theme.dangerBg()) : (accentColor ? Theme.button(color) : Theme.btnNormal());
        int textColor = dangerColor ? Theme.danger() : (accentColor ? Theme.textOn(bgColor) : Theme.btnNormalText());
        b.setTextColor(textColor);
        b.setTextSize(12);
        b.setBackground(bg(bgColor, 8));
        // Zeroing both minimum heights lets the horizontal padding and text size alone set the
        // button size.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(8), 0, dp(8), 0);
        b.setOnClickListener(l);
        return b;
    }
    /**
     * Truncates toward zero. For example, at density 1.5, dp(14) gives 21 and dp(15) gives 22.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density); }
    /**
     * Run after setContentView. Unlike onCreate, this also clears the light flags (f = 0) under a
     * dark theme.
     */
    private void applySystemBars() {
        getWindow().setStatusBarColor(Theme.bg());
        getWindow().setNavigationBarColor(Theme.bg());
        int f = Theme.isDark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26 && !Theme.isDark())
            f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(f);
    }
    /**
     * Dialog titles per type; an unknown type is shown as its raw string.
     */
    private String typeName(String t) {
        switch (t) {
            case "img": return "识图并点击";
            case "tap": return "点击";
            case "long": return "长按";
            case "stop": return "停止脚本";
            case "sync": return "多点同步";
            case "text": return "找文字并点击";
            case "wait": return "等待";
            case "color": return "找颜色并点击";
            case "multi": return "多点轮点";
            case "swipe": return "滑动";
            case "loopend": return "循环结束";
            case "loopstart": return "循环开始";
            default: return t;
        }
    }
}
