/*
 * Receives a successful ML Kit text recognition result and forwards it to OcrEngine with the
 * coordinates, the shared result holder, the latch and the source bitmap. Kind 0 treats the holder
 * as a List for onLinesSuccess; any other kind treats it as an OcrEngine.ReadResult for
 * onRegionSuccess.
 */
package com.selvario.tapkit;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class OcrSuccessListener implements OnSuccessListener {
    public final int kind;
    public final int x;
    public final int y;
    public final Object result;
    public final CountDownLatch latch;
    public final Bitmap bitmap;

    public OcrSuccessListener(int x, int y, Object result, CountDownLatch latch,
                              Bitmap bitmap, int kind) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.result = result;
        this.latch = latch;
        this.bitmap = bitmap;
    }

    /**
     * The parameter shadows the field of the same name: the bare name is the recognized Text, and
     * this.result is the holder.
     */
    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 0:
                OcrEngine.onLinesSuccess(x, y, (List) this.result,
                        latch, bitmap, (Text) result);
                break;
            default:
                OcrEngine.onRegionSuccess(x, y, (OcrEngine.ReadResult) this.result,
                        latch, bitmap, (Text) result);
                break;
        }
    }
}
