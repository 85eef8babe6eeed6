/*
 * Handles failed text recognition by passing the latch, the bitmap and the error to
 * OcrEngine.onLinesFailure for kind 0 or to onRegionFailure otherwise. A success listener and a
 * failure listener built with the same kind therefore reach the matching pair of OcrEngine
 * handlers.
 */
package com.selvario.tapkit;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.CountDownLatch;

public final class OcrFailureListener implements OnFailureListener {
    public final int kind;
    public final CountDownLatch latch;
    public final Bitmap bitmap;

    public OcrFailureListener(CountDownLatch latch, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.latch = latch;
        this.bitmap = bitmap;
    }

    @Override
    public void onFailure(Exception error) {
        switch (kind) {
            case 0: OcrEngine.onLinesFailure(latch, bitmap, error); break;
            default: OcrEngine.onRegionFailure(latch, bitmap, error); break;
        }
    }
}
