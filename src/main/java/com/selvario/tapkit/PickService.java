/*
 * Shows a full-screen overlay window from a started service so the user can pick a single screen
 * point or drag out a rectangle. Results go back as fractions of the real display size. pick
 * stores a static Callback and starts the service. onStartCommand builds either a crosshair
 * PickView or a RectPickView with a cancel/confirm bar, and adds it as an overlay window.
 * finishPoint and finishRect take the callback, clear it, close the overlay and then deliver the
 * result. cancelPick clears it without delivering. Only one pick is pending at a time, because the
 * callback and the service instance are static.
 */
package com.selvario.tapkit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 全屏浮层取点/框选：十字准星取点，或拖框选区域，结果通过 Callback 回调。
 */
public class PickService extends Service {
    /**
     * Any mode other than MODE_RECT, including a missing extra or a null intent, shows the point
     * picker.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_POINT = "point";
    public static final String MODE_RECT = "rect";   // 框选区域

    /**
     * Values arrive as fractions from 0 to 1 of the full display width and height, not as pixels.
     */
    public interface Callback {
        void onPoint(double xPx, double yPx);          // 归一化 0~1 的坐标
        void onRect(double l, double t, double r, double b); // 归一化 0~1 的框
    }

    /**
     * Set by pick, so a second pick before completion replaces the first caller; it is cleared
     * before delivery so a result is delivered at most once.
     */
    private static Callback callback;
    /**
     * Set in onCreate and cleared in onDestroy; the static nested views reach the service through
     * it because they hold no reference to it.
     */
    private static PickService instance;

    /**
     * Non-null exactly while an overlay has been built; onStartCommand uses it to ignore repeated
     * starts.
     */
    private WindowManager wm;
    private View view;

    public static boolean isShowing() { return instance != null && instance.view != null; }

    /**
     * The callback is stored before the service starts, so it is already in place when
     * onStartCommand shows the view.
     */
    public static void pick(Context ctx, String mode, Callback cb) {
        callback = cb;
        Intent i = new Intent(ctx, PickService.class);
        i.putExtra(EXTRA_MODE, mode);
        try {
            ctx.startService(i);
        } catch (Throwable t) {
            Log.err("框选层起不来：" + t.getMessage());
            Toast.makeText(ctx, "框选层起不来：" + t.getClass().getSimpleName(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * The callback is taken and cleared before close, so it runs after the overlay is removed, and
     * a later touch cannot deliver a second result.
     */
    private void finishPoint(double xPx, double yPx) {
        Callback cb = callback;
        callback = null;
        close();
        if (cb != null) cb.onPoint(xPx, yPx);
    }

    private void finishRect(double l, double t, double r, double b) {
        Callback cb = callback;
        callback = null;
        close();
        if (cb != null) cb.onRect(l, t, r, b);
    }

    private void onCancelPick(View v) { cancelPick(); }

    /** The rectangle picker's confirm button. */
    public static void finishRectConfirm(PickService s, RectPickView rv, View v) {
        s.onRectConfirm(rv, v);
    }

    private void onRectConfirm(RectPickView rv, View v) {
        // The argument order is left, top, right, bottom, matching Callback.onRect.
        finishRect(rv.nr1(), rv.ns1(), rv.nr2(), rv.ns2());
    }

    /**
     * Closes without invoking the callback, so the caller simply never hears back.
     */
    private void cancelPick() {
        callback = null;
        close();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while an overlay exists neither rebuilds it nor switches mode; START_NOT_STICKY
        // keeps the system from restarting the service with a null intent after it is killed.
        if (instance == null) instance = this;
        if (view == null) {
            String mode = intent != null
                    ? intent.getStringExtra(EXTRA_MODE) : MODE_POINT;
            if (mode == null) mode = MODE_POINT;
            show(mode);
        }
        return START_NOT_STICKY;
    }

    private void show(String mode) {
        // TYPE_APPLICATION_OVERLAY is required from API 26; TYPE_PHONE is used on older releases.
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        if (MODE_RECT.equals(mode)) {
            // 全屏拖框；底部「取消/用这个区域」按钮
            FrameLayout root = new FrameLayout(this);
            // The box view is added first and the bar second, so the bar draws on top and receives
            // taps on its own area.
            final RectPickView rv = new RectPickView(this);
            root.addView(rv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xE6202124);
            bg.setCornerRadius(dp(14));
            bar.setBackground(bg);
            bar.setPadding(dp(10), dp(8), dp(10), dp(8));

            TextView cancel = new TextView(this);
            cancel.setText("取消");
            cancel.setTextColor(0xFFFFFFFF);
            cancel.setTextSize(14);
            cancel.setGravity(Gravity.CENTER);
            GradientDrawable cbg = new GradientDrawable();
            cbg.setColor(0xFF55585E);
            cbg.setCornerRadius(dp(10));
            cancel.setBackground(cbg);
            cancel.setPadding(dp(18), dp(10), dp(18), dp(10));
            cancel.setOnClickListener(v -> onCancelPick(v));

            TextView ok = new TextView(this);
            ok.setText("用这个区域");
            ok.setTextColor(0xFFFFFFFF);
            ok.setTextSize(14);
            ok.setGravity(Gravity.CENTER);
            GradientDrawable obg = new GradientDrawable();
            obg.setColor(0xFF1F8F4E);
            obg.setCornerRadius(dp(10));
            ok.setBackground(obg);
            ok.setPadding(dp(18), dp(10), dp(18), dp(10));
            // Confirm reads the box as it stands when tapped, already normalized and clamped by
            // RectPickView.
            ok.setOnClickListener(new PickClickListener(this, rv, 0));

            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.rightMargin = dp(10);
            bar.addView(cancel, cp);
            bar.addView(ok, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Keeps the bar 90dp above the bottom edge, clear of the lower screen area.
            blp.bottomMargin = dp(90);
            root.addView(bar, blp);
            view = root;
        } else {
            view = new PickView(this, mode);
        }
        // Not focusable, so key input stays with the app underneath. Layout in screen and no
        // limits let the overlay cover the whole display, matching the real metrics the views
        // divide by.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        try {
            wm.addView(view, lp);
        } catch (Exception e) {
            Log.err("取点浮层无法显示，请先开「显示在其他应用上层」权限");
            stopSelf();
        }
    }

    private int dp(int v) {
        // Density-scaled and truncated, e.g. a density of 2.75 gives dp(14) = 38.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private void close() {
        // Removal errors are ignored; view is nulled so onDestroy does not try to remove it again.
        try { if (view != null) wm.removeView(view); } catch (Exception ignored) {}
        view = null;
        stopSelf();
    }

    @Override public void onDestroy() {
        try { if (view != null) wm.removeView(view); } catch (Exception ignored) {}
        view = null;
        instance = null;
        super.onDestroy();
    }

    /**
     * Crosshair picker that follows the finger and reports the point where the finger lifts.
     */
    public static class PickView extends View {
        private final String mode;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Real display size including the navigation bar, used to turn raw screen coordinates into
         * fractions.
         */
        private final int W, H;
        private float curX, curY;
        private boolean dragging;
        private float downX, downY;

        public PickView(Context c, String mode) {
            super(c);
            this.mode = mode;
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(dm); // 含导航栏的全真尺寸
            W = dm.widthPixels; H = dm.heightPixels;
            tp.setColor(Color.WHITE);
            tp.setTextSize(34);
            tp.setTextAlign(Paint.Align.CENTER);
            // Needed so onDraw runs for this plain View.
            setWillNotDraw(false);
        }

        private double clamp(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

        @Override public void onDraw(Canvas cv) {
            super.onDraw(cv);
            // 整屏淡遮罩
            p.setColor(0x22000000);
            // A light dim over the whole screen shows that the overlay is capturing touches.
            cv.drawRect(0, 0, getWidth(), getHeight(), p);

            // 十字准星跟手
            p.setColor(0xFFFFC24B);
            p.setStrokeWidth(3);
            cv.drawLine(0, curY, getWidth(), curY, p);
            cv.drawLine(curX, 0, curX, getHeight(), p);
            p.setStyle(Paint.Style.STROKE);
            cv.drawCircle(curX, curY, 60, p);
            p.setStyle(Paint.Style.FILL);

            cv.drawText("点一下要点击的位置", getWidth() / 2f, getHeight() / 2f - 60, tp);
            // Schedules another redraw about every 16 ms for as long as the view is attached.
            postInvalidateDelayed(16);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Raw coordinates are screen-absolute, consistent with normalizing by the real
                    // display size.
                    downX = curX = e.getRawX();  // DOWN 时准星跳到手指
                    downY = curY = e.getRawY();
                    dragging = false;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    curX = e.getRawX(); curY = e.getRawY();
                    if (Math.abs(curX - downX) > 30 || Math.abs(curY - downY) > 30) dragging = true;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    float fx = e.getRawX(), fy = e.getRawY();
                    PickService srv = instance;
                    if (srv == null) break;
                    // E.g. lifting at x = 540 on a 1080-pixel-wide screen reports 0.5; values off
                    // screen clamp to 0 or 1.
                    srv.finishPoint(clamp((double) fx / W), clamp((double) fy / H));
                    break;
                }
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // view.
            return true;
        }
    }

    /** 可拖动的取景框：拖边角改大小，拖中间移动，拖空白处重新画。 */
    public static class RectPickView extends View {
        /**
         * p paints both the outside dim and the frame with handles; tp draws the labels.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int W, H;
        /**
         * box is the live selection in raw screen pixels; def keeps the starting box for restoring
         * a collapsed one.
         */
        private final RectF box = new RectF();
        private final RectF def = new RectF();

        private static final int NONE = 0, MOVE = 1, TL = 2, TR = 3, BL = 4, BR = 5, NEW = 6;
        private int drag = NONE;
        /**
         * lastX/lastY give per-event deltas for moving; anchorX/anchorY fix the starting corner
         * when drawing a new box.
         */
        private float lastX, lastY, anchorX, anchorY;
        /**
         * touchSlop, 24dp, is both the corner hit range and the distance a new-box drag must
         * travel; handleR is only the drawn handle size.
         */
        private final int touchSlop, handleR;

        public RectPickView(Context c) {
            super(c);
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(dm);
            W = dm.widthPixels; H = dm.heightPixels;
            touchSlop = (int) (24 * c.getResources().getDisplayMetrics().density);
            handleR = (int) (7 * c.getResources().getDisplayMetrics().density);
            // E.g. on 1080 by 2400 the box is 756 by 432 with its top-left at (162, 984).
            float bw = W * 0.7f, bh = H * 0.18f;   // 默认框居中
            box.set((W - bw) / 2, (H - bh) / 2, (W + bw) / 2, (H + bh) / 2);
            def.set(box);
            tp.setColor(Color.WHITE);
            tp.setTextSize(30);
            tp.setTextAlign(Paint.Align.CENTER);
        }

        private double clamp(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

        // 框的归一化坐标：左、右、上、下
        public double nr1() { return clamp((double) box.left / W); }
        public double nr2() { return clamp((double) box.right / W); }
        public double ns1() { return clamp((double) box.top / H); }
        public double ns2() { return clamp((double) box.bottom / H); }

        @Override public void onDraw(Canvas cv) {
            super.onDraw(cv);
            // 暗化框外
            p.setColor(0x33000000);
            // Four strips around the box dim everything outside it and leave the box clear.
            cv.drawRect(0, 0, getWidth(), box.top, p);
            cv.drawRect(0, box.bottom, getWidth(), getHeight(), p);
            cv.drawRect(0, box.top, box.left, box.bottom, p);
            cv.drawRect(box.right, box.top, getWidth(), box.bottom, p);
            // 框线 + 四个角把手
            p.setColor(0xFFFFC24B);
            p.setStrokeWidth(5);
            p.setStyle(Paint.Style.STROKE);
            cv.drawRect(box, p);
            p.setStyle(Paint.Style.FILL);
            float[][] hs = {{box.left, box.top}, {box.right, box.top},
                    {box.left, box.bottom}, {box.right, box.bottom}};
            for (float[] h : hs) cv.drawCircle(h[0], h[1], handleR, p);
            cv.drawText("拖动中间可移动，拖四个角改大小", getWidth() / 2f, box.top - 26, tp);
            // The size label uses a smaller text size, restored to 30 so the next frame's first
            // label is unchanged.
            tp.setTextSize(26);
            cv.drawText(Math.round(box.width()) + " x " + Math.round(box.height()) + " 像素",
                    getWidth() / 2f, box.bottom + 48, tp);
            tp.setTextSize(30);
        }

        private boolean near(float x, float y, float cx, float cy) {
            // A square hit test: both axes must be within touchSlop of the corner.
            return Math.abs(x - cx) <= touchSlop && Math.abs(y - cy) <= touchSlop;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            float x = e.getRawX(), y = e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    lastX = x; lastY = y;
                    // Corners are tested before the interior, so a touch near a corner resizes
                    // rather than moves; when corners overlap on a tiny box, TL is tested first.
                    if (near(x, y, box.left, box.top)) drag = TL;
                    else if (near(x, y, box.right, box.top)) drag = TR;
                    else if (near(x, y, box.left, box.bottom)) drag = BL;
                    else if (near(x, y, box.right, box.bottom)) drag = BR;
                    else if (box.contains(x, y)) drag = MOVE;
                    else { drag = NEW; anchorX = x; anchorY = y; } // 拖空白处重新画框
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // No drag mode means no DOWN set one, so the move is ignored.
                    if (drag == NONE) break;
                    float dx = x - lastX, dy = y - lastY;
                    if (drag == MOVE) {
                        box.offset(dx, dy);
                        // After moving, the box is shifted back inside the screen without changing
                        // its size.
                        if (box.left < 0) box.offset(-box.left, 0);
                        if (box.top < 0) box.offset(0, -box.top);
                        if (box.right > W) box.offset(W - box.right, 0);
                        if (box.bottom > H) box.offset(0, H - box.bottom);
                    } else if (drag == NEW) {
                        // The old box stays until the finger moves beyond touchSlop from the
                        // anchor, so a stray tap on empty space keeps the current selection.
                        if (Math.abs(x - anchorX) > touchSlop || Math.abs(y - anchorY) > touchSlop) {
                            box.set(Math.min(anchorX, x), Math.min(anchorY, y),
                                    Math.max(anchorX, x), Math.max(anchorY, y));
                        }
                    } else {
                        // Each dragged edge stays at least 2 pixels from the opposite one, so
                        // edges cannot cross and left never exceeds right.
                        if (drag == TL || drag == BL) box.left = Math.min(x, box.right - 2);
                        if (drag == TR || drag == BR) box.right = Math.max(x, box.left + 2);
                        if (drag == TL || drag == TR) box.top = Math.min(y, box.bottom - 2);
                        if (drag == BL || drag == BR) box.bottom = Math.max(y, box.top + 2);
                        // 限在屏内
                        box.left = Math.max(0, box.left); box.top = Math.max(0, box.top);
                        box.right = Math.min(W, box.right); box.bottom = Math.min(H, box.bottom);
                    }
                    lastX = x; lastY = y;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A box under 2 pixels on either side falls back to the default instead of
                    // returning an empty region.
                    if (box.width() < 2 || box.height() < 2) box.set(def);
                    drag = NONE;
                    invalidate();
                    break;
            }
            return true;
        }
    }
}
