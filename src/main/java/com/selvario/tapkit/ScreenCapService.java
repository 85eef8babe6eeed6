/*
 * Keeps a screen-capture session alive as a foreground service and holds the newest frame of the
 * default display as a Bitmap. A MediaProjection mirrors the screen into a VirtualDisplay whose
 * surface belongs to an ImageReader. Frames arrive on one background HandlerThread, are copied at
 * most once every 250 ms into reused Bitmaps under frameLock, and are published as latestBitmap.
 * Other code reaches the single live instance through getInstance or ready and cuts regions with
 * clipTemplateBase64 or cropRegionScaled. The required order is onCreate, then onStartCommand with
 * the consent result, which calls start, then startCapture and the rotation listener; display size
 * changes go through restartCapture, and onDestroy releases everything.
 */
package com.selvario.tapkit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.widget.m1_2;

import notification.ForegroundServiceStarter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 前台服务：保持 MediaProjection 常驻。
 */
public class ScreenCapService extends Service {

    /**
     * Capture objects are replaced together by start, restartCapture and releaseCaptureResources.
     * Their callbacks all run on the handler thread.
     */
    MediaProjection mp;
    private VirtualDisplay vd;
    ImageReader ir;
    private HandlerThread ht;
    Handler handler;

    /** 最近一帧截屏画面。 */
    private volatile Bitmap latestBitmap;
    /**
     * Held while a frame is written into the reused bitmaps and while callers copy pixels out of
     * latestBitmap. Without it a reader could copy a half-written frame.
     */
    public final Object frameLock = new Object();
    /**
     * Read and written only inside the image listener, which runs on the handler thread.
     */
    private long lastCopyTs = 0;
    /**
     * The current capture size. The rotation check compares against it to skip restarts when the
     * size has not changed.
     */
    int screenW, screenH, densityDpi;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
     */
    private static ScreenCapService instance;
    public static ScreenCapService getInstance() { return instance; }

    public static boolean ready() {
        // The static field and the frame are each read into a local once, so an onDestroy or a
        // rotation restart running at the same time cannot null them between the checks.
        ScreenCapService s = instance;
        Bitmap b = s == null ? null : s.latestBitmap;
        return b != null && !b.isRecycled();
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // The thread must be started before getLooper. The handler then carries the image
        // callbacks, the projection callback, the display listener and the delayed size checks.
        ht = new HandlerThread("screencap"); ht.start();
        handler = new Handler(ht.getLooper());
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later the channel must exist before startForeground can post its
        // notification. The id 11 is reused in start, so the same notification is replaced.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(ForegroundServiceStarter.createChannel());
        startForeground(11, ForegroundServiceStarter.builder(this)
                .setContentTitle("一点通连点器 · 识别服务").setSmallIcon(android.R.drawable.ic_menu_view).build());
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int id) {
        try {
            // The result code and the data intent are expected as extras from the capture-consent
            // result. A null intent, as after a sticky restart, or missing extras leave the
            // service running without capture.
            if (i != null && i.hasExtra("resultCode")) {
                int code = i.getIntExtra("resultCode", 0);
                Intent d = i.getParcelableExtra("data");
                if (d != null) {
                    MediaProjectionManager m = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    start(m.getMediaProjection(code, d));
                }
            }
        } catch (Exception e) { Log.err("录屏启动失败: " + e.getMessage()); }
        // The system may recreate the service after it is killed, and then passes a null intent.
        // The null check above handles that.
        return START_STICKY;
    }

    public void start(final MediaProjection projection) {
        try {
            // Stops any earlier projection, display and reader first, so calling start again never
            // leaves two sessions or two display listeners running.
            releaseCaptureResources();
            mp = projection;

            // 注册回调前重新以前台服务身份启动
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    androidx.activity.g_2.m();
                    Notification upgraded = ForegroundServiceStarter.builder(this)
                            .setContentTitle("一点通连点器 · 识别服务")
                            .setSmallIcon(android.R.drawable.ic_menu_view).build();
                    // API 34 and later goes through m1_2.q. Older levels call startForeground
                    // again with the same id 11.
                    if (Build.VERSION.SDK_INT >= 34) {
                        m1_2.q(this, upgraded);
                    } else {
                        startForeground(11, upgraded);
                    }
                } catch (Exception ignored) {}
            }

            // The stop callback only logs. It releases nothing, so latestBitmap keeps its last
            // frame until the next start or onDestroy.
            mp.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() { Log.err("系统停掉了录屏授权，识别类动作不可用"); }
            }, handler);

            // The listener is registered after startCapture, so ir and mp already exist when it
            // first fires.
            startCapture();
            registerRotationListener();
        } catch (Exception e) { Log.err("录屏初始化失败: " + e.getMessage()); }
    }
    /**
     * Registered anew on every start. releaseCaptureResources unregisters the previous listener
     * first.
     */
    private void registerRotationListener() {
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        displayListener = new ScreenCapDisplayListener(this);
        displayManager.registerDisplayListener(displayListener, handler);
    }

    /**
     * The listener is removed first so no delayed restart runs against released objects. The
     * display is released before the reader whose surface it draws into, and the projection is
     * stopped last. Each step has its own try, so one failure does not skip the rest. The bitmaps
     * are only dropped, not recycled.
     */
    private void releaseCaptureResources() {
        try {
            if (displayManager != null && displayListener != null) {
                try { displayManager.unregisterDisplayListener(displayListener); }
                catch (Exception ignore) {}
                displayListener = null;
            }
            if (vd != null) {
                try { vd.release(); } catch (Exception ignore) {}
                vd = null;
            }
            if (ir != null) {
                try { ir.close(); } catch (Exception ignore) {}
                ir = null;
            }
            if (mp != null) {
                try { mp.stop(); } catch (Exception ignore) {}
                mp = null;
            }
            latestBitmap = null;
            reuseBmp = null;
            reusePadded = null;
            reuseCrop = null;
        } catch (Exception ignore) {}
    }

    /**
     * The VirtualDisplay is resized in place and keeps the same projection. Only the reader is
     * replaced.
     */
    final void restartCapture(int nw, int nh, int nd) {
        try {
            // VirtualDisplay 只 resize，ImageReader 按新尺寸重建
            if (vd != null) vd.resize(nw, nh, nd);
            ImageReader nir = ImageReader.newInstance(nw, nh,
                    android.graphics.PixelFormat.RGBA_8888, 2);
            // The listener is attached before the new surface goes live, so the first frame at the
            // new size is not missed. The listener captures nw and nh.
            attachListener(nir, nw, nh);
            if (vd != null) vd.setSurface(nir.getSurface());
            ImageReader old = ir;
            ir = nir;
            if (old != null) {
                // The old listener is detached before close, so no callback runs on a closed
                // reader.
                try { old.setOnImageAvailableListener(null, null); } catch (Exception ignore) {}
                try { old.close(); } catch (Exception ignore) {}
            }
            latestBitmap = null;
            reuseBmp = null;
            // Sizes are stored only after success. If an exception is thrown they keep their old
            // values, and the next display change retries.
            screenW = nw; screenH = nh; densityDpi = nd;
            Log.info("截屏尺寸已切换到 " + nw + "x" + nh);
        } catch (Exception e) { Log.err("截屏尺寸切换失败: " + e.getMessage()); }
    }

    /**
     * Exceptions thrown here reach the catch in start and are logged there.
     */
    private void startCapture() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        screenW = m.widthPixels;
        screenH = m.heightPixels;
        densityDpi = m.densityDpi;

        // maxImages 2 is enough because the listener always takes the latest image and closes it.
        ir = ImageReader.newInstance(screenW, screenH, android.graphics.PixelFormat.RGBA_8888, 2);
        attachListener(ir, screenW, screenH);

        // AUTO_MIRROR makes the virtual display show the contents of the default display, scaled
        // to screenW by screenH.
        vd = mp.createVirtualDisplay("tapkit", screenW, screenH, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                ir.getSurface(), null, handler);

        Log.info("截屏已启动 " + screenW + "x" + screenH);
    }

    /** 复用 Bitmap：
     *  ①行距 == 一行像素时直接 copyPixelsFromBuffer；
     *  ②行距含 padding 时先 copy 到带 padding 的宿主 Bitmap，再 drawBitmap 裁成 width。 */
    private Bitmap reuseBmp;
    private Bitmap reusePadded;   // padding 宿主
    private Bitmap reuseCrop;     // 裁切目标
    /**
     * width and height are fixed per reader. After restartCapture the new reader's listener uses
     * the new size.
     */
    private void attachListener(ImageReader reader, final int width, final int height) {
        reader.setOnImageAvailableListener(r -> {
            Image img = null;
            try {
                img = r.acquireLatestImage();
                // acquireLatestImage returns null when no new frame is queued.
                if (img == null) return;
                long now = System.currentTimeMillis();
                // Skipped frames are still acquired and closed in finally, so the two-image queue
                // never fills. For example, with frames at 0, 16 and 260 ms, only the frames at 0
                // and 260 are copied.
                if (now - lastCopyTs < 250) return;   // 4fps 降采样
                lastCopyTs = now;

                Image.Plane[] planes = img.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // For example, width 1080 with pixelStride 4 needs 4320 bytes per row. A rowStride
                // of 4352 leaves 32 bytes of padding, which gives paddedW = 1080 + 32 / 4 = 1088.
                int rowPadding = rowStride - pixelStride * width;

                synchronized (frameLock) {
                    Bitmap target;
                    if (rowPadding == 0) {
                        if (reuseBmp == null || reuseBmp.getWidth() != width || reuseBmp.getHeight() != height) {
                            reuseBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }
                        // The buffer is laid out exactly width times height times 4 bytes,
                        // matching the ARGB_8888 bitmap memory, so the pixels are copied byte for
                        // byte.
                        reuseBmp.copyPixelsFromBuffer(buffer);
                        target = reuseBmp;
                    } else {
                        // 带 padding：先 copy 到宽宿主，再 drawBitmap 裁掉 padding 列
                        int paddedW = width + rowPadding / pixelStride;
                        if (reusePadded == null || reusePadded.getWidth() != paddedW
                                || reusePadded.getHeight() != height) {
                            reusePadded = Bitmap.createBitmap(paddedW, height, Bitmap.Config.ARGB_8888);
                        }
                        // The padded host has one pixel per padding slot, so the whole buffer,
                        // including padding, fits the bitmap row for row.
                        reusePadded.copyPixelsFromBuffer(buffer);
                        if (reuseCrop == null || reuseCrop.getWidth() != width
                                || reuseCrop.getHeight() != height) {
                            reuseCrop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }
                        Canvas c = new Canvas(reuseCrop);
                        // Drawing at 0,0 into a bitmap only width pixels wide drops the rightmost
                        // padding columns.
                        c.drawBitmap(reusePadded, 0, 0, null);  // 源 1:1 裁切
                        target = reuseCrop;
                    }
                    // latestBitmap points at a reused bitmap that the next frame overwrites.
                    // Callers must copy it while holding frameLock.
                    latestBitmap = target;
                }
            } catch (Exception e) {
                // 零日志
            } finally {
                // Always closed, including on early returns, so the reader gets its buffer back.
                if (img != null) try { img.close(); } catch (Exception ignore) {}
            }
        }, handler);
    }

    /**
     * 截模板原图为 base64 PNG，宽度限 320 px。
     * fx0~fy1 为归一化坐标 [0,1]。返回 String[]{base64, origW, cropW}。
     */
    public String[] clipTemplateBase64(float fx0, float fy0, float fx1, float fy1) {
        // A single snapshot of the reference is used. Bounds are computed from it outside the
        // lock, and the pixels are copied inside the lock.
        Bitmap src = latestBitmap;
        if (src == null || src.isRecycled()) return null;
        final int MAXW = 320;
        try {
            int w = src.getWidth(), h = src.getHeight();
            // Fractions are turned into pixels by truncation and clamped to the frame. For
            // example, fx0 0.25 on a 1080-wide frame gives x0 270, and an fx1 above 1 is clamped
            // to w.
            int x0 = Math.max(0, (int)(fx0 * w));
            int y0 = Math.max(0, (int)(fy0 * h));
            int x1 = Math.min(w, (int)(fx1 * w));
            int y1 = Math.min(h, (int)(fy1 * h));
            int cw = x1 - x0, ch = y1 - y0;
            // Regions narrower or shorter than 8 pixels yield null. This also covers the case
            // where fx1 is less than fx0.
            if (cw < 8 || ch < 8) return null;

            Bitmap out;
            synchronized (frameLock) {
                if (src.isRecycled()) return null;
                out = Bitmap.createBitmap(src, x0, y0, cw, ch);
            }
            if (cw > MAXW) {
                // Aspect ratio is kept. For example, a 540x200 crop scales to 320 by (int) 118.5 =
                // 118, with a floor of 8.
                int targetH = Math.max(8, (int)((double) MAXW / cw * ch));
                Bitmap scaled = Bitmap.createScaledBitmap(out, MAXW, targetH, true);
                // createScaledBitmap can return its input, so the source is recycled only when a
                // new bitmap came back.
                if (scaled != out) out.recycle();
                out = scaled;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.PNG, 100, baos);
            try { if (!out.isRecycled()) out.recycle(); } catch (Exception ignore) {}
            // Returns the full frame width and the crop width before scaling, so the caller can
            // relate the 320-pixel template back to screen pixels.
            return new String[] { Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP),
                    String.valueOf(w), String.valueOf(cw) };
        } catch (Throwable e) {
            Log.err("截模板失败: " + e.getMessage());
            return null;
        }
    }

    /** 按归一化坐标截图局部，返回 bitmap，生命由调用方 recycle */
    public Bitmap cropRegionScaled(float[] frac) {
        // A null frac means the whole frame. Otherwise frac holds x0, y0, x1, y1 as fractions.
        Bitmap src = latestBitmap;
        if (src == null) return null;
        synchronized (frameLock) {
            if (src.isRecycled()) return null;
            int w = src.getWidth(), h = src.getHeight();
            int x0 = 0, y0 = 0, x1 = w, y1 = h;
            if (frac != null) {
                x0 = Math.max(0, (int)(frac[0] * w));
                y0 = Math.max(0, (int)(frac[1] * h));
                x1 = Math.min(w, (int)(frac[2] * w));
                y1 = Math.min(h, (int)(frac[3] * h));
            }
            int cw = x1 - x0, ch = y1 - y0;
            // Any side of 10 pixels or less yields null.
            if (cw <= 10 || ch <= 10) return null;
            Bitmap out = Bitmap.createBitmap(src, x0, y0, cw, ch);
            // A crop larger than a quarter of the frame is returned as is, and smaller crops are
            // doubled. For example, on 1080x2400 the limit is 648000, so a 400x300 crop (120000)
            // comes back as 800x600.
            int scale = (cw * ch) > (w * h / 4) ? 1 : 2;
            if (scale == 1) return out;
            Bitmap scaled = Bitmap.createScaledBitmap(out, cw * scale, ch * scale, true);
            if (scaled != out) out.recycle();
            return scaled;
        }
    }

    /**
     * Returns the live reused bitmap, which the next frame overwrites in place.
     */
    public Bitmap getLastBitmap() { return latestBitmap; }

    @Override public void onDestroy() {
        releaseCaptureResources();
        // Capture is released before the thread quits, because the listeners post to its looper.
        if (ht != null) ht.quitSafely();
        instance = null;
        super.onDestroy();
    }
}
