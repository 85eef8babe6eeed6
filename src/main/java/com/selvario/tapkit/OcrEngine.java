/*
 * Reads text from a Bitmap through ML Kit's recognizer (simplified Chinese with Latin) and waits
 * for the answer on a CountDownLatch, so it must not run on the main thread. readLines gives every
 * line with its box; readRegion gives the text of one region with the box around all of it. Boxes
 * are offset by the x, y the caller passes. The engine takes the bitmap and recycles it once read.
 */
package com.selvario.tapkit;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class OcrEngine {
    private static final long WAIT_MS = 20000;
    /** Listeners run on the thread that finishes the recognition. */
    private static final Executor DIRECT = Runnable::run;
    private static TextRecognizer recognizer;

    /** One recognized line and its box. */
    public static class Line {
        public final String text;
        public final Rect box;
        Line(String text, Rect box) { this.text = text; this.box = box; }
    }

    /** The text of one region; box is null when nothing was read. */
    public static class ReadResult {
        public String text = "";
        public Rect box;
    }

    private static synchronized TextRecognizer recognizer() {
        if (recognizer == null) recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        return recognizer;
    }

    public static List<Line> readLines(Bitmap bmp, int x, int y) {
        List<Line> out = new ArrayList<>();
        read(bmp, x, y, out, 0);
        return out;
    }

    public static ReadResult readRegion(Bitmap bmp, int x, int y) {
        ReadResult out = new ReadResult();
        read(bmp, x, y, out, 1);
        return out;
    }

    /** Recognizes bmp and waits until the listeners of the kind have filled out. */
    private static void read(Bitmap bmp, int x, int y, Object out, int kind) {
        CountDownLatch latch = new CountDownLatch(1);
        recognizer().process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(DIRECT, new OcrSuccessListener(x, y, out, latch, bmp, kind))
                .addOnFailureListener(DIRECT, new OcrFailureListener(latch, bmp, kind));
        await(latch);
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(WAIT_MS, TimeUnit.MILLISECONDS)) Log.err("识字超时");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void onLinesSuccess(int x, int y, List out, CountDownLatch latch, Bitmap bmp, Text text) {
        for (Text.TextBlock b : text.getTextBlocks()) {
            for (Text.Line l : b.getLines()) {
                Rect r = new Rect(l.getBoundingBox());
                r.offset(x, y);
                out.add(new Line(l.getText(), r));
            }
        }
        done(latch, bmp);
    }

    static void onLinesFailure(CountDownLatch latch, Bitmap bmp, Exception e) {
        Log.err("识字失败：" + Safe.brief(e));
        done(latch, bmp);
    }

    static void onRegionSuccess(int x, int y, ReadResult out, CountDownLatch latch, Bitmap bmp, Text text) {
        StringBuilder sb = new StringBuilder();
        Rect box = null;
        for (Text.TextBlock b : text.getTextBlocks()) {
            for (Text.Line l : b.getLines()) {
                sb.append(l.getText());
                if (box == null) box = new Rect(l.getBoundingBox());
                else box.union(l.getBoundingBox());
            }
        }
        if (box != null) box.offset(x, y);
        out.text = sb.toString();
        out.box = box;
        done(latch, bmp);
    }

    static void onRegionFailure(CountDownLatch latch, Bitmap bmp, Exception e) {
        onLinesFailure(latch, bmp, e);
    }

    private static void done(CountDownLatch latch, Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        latch.countDown();
    }
}
