/*
 * Stand-in for ML Kit's on-device text recognizer. ML Kit's recognizer needs Android's native
 * runtime, so recognition is handed on to Tess4J over the machine's tesseract (Debian's
 * tesseract-ocr with its eng and chi_sim data), on a worker thread; the task gets the text lines
 * with their boxes, as one block.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

public class TextRecognizer {
    private static final String[] DATA = {System.getenv("TESSDATA_PREFIX"), "/usr/share/tesseract-ocr/5/tessdata",
            "/usr/share/tesseract-ocr/4.00/tessdata", "/usr/share/tessdata"};
    private final String languages;

    TextRecognizer(String languages) { this.languages = languages; }

    public Task<Text> process(InputImage image) {
        final Task<Text> task = new Task<>();
        final Bitmap bmp = image.getBitmapInternal();
        final int w = bmp.getWidth(), h = bmp.getHeight();
        final int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        new Thread(() -> {
            try {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                img.setRGB(0, 0, w, h, px, 0, w);
                Tesseract t = new Tesseract();
                for (String d : DATA) if (d != null && new File(d).isDirectory()) { t.setDatapath(d); break; }
                t.setLanguage(languages);
                List<Text.Line> lines = new ArrayList<>();
                for (Word word : t.getWords(img, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE)) {
                    String s = word.getText().trim();
                    if (s.isEmpty()) continue;
                    Rectangle r = word.getBoundingBox();
                    lines.add(new Text.Line(s, new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
                }
                task.finish(new Text(Collections.singletonList(new Text.TextBlock(lines))), null);
            } catch (Throwable e) {
                task.finish(null, e instanceof Exception ? (Exception) e : new RuntimeException(e));
            }
        }, "tapkit-ocr").start();
        return task;
    }
}
