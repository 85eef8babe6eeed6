/*
 * Asks the user's consent to capture the screen, which the find steps (text, colour, image) read.
 * A granted consent starts ScreenCapService in the foreground with the extras it reads,
 * "resultCode" and "data"; a refusal is told to the user and the page closes.
 */
package com.selvario.tapkit;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CapPermActivity extends Activity {
    private static final int REQ_CAPTURE = 7;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The system consent screen opens once this page is up.
        new Handler(Looper.getMainLooper()).post(new DeferredRunnable(this, 2));
    }

    static void runDeferred(CapPermActivity a) {
        MediaProjectionManager m = (MediaProjectionManager) a.getSystemService(MEDIA_PROJECTION_SERVICE);
        a.startActivityForResult(m.createScreenCaptureIntent(), REQ_CAPTURE);
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (req != REQ_CAPTURE) return;
        if (code == RESULT_OK && data != null) {
            Intent i = new Intent(this, ScreenCapService.class).putExtra("resultCode", code).putExtra("data", data);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
            Log.ok("识别授权已开启，找文字 / 找颜色 / 识图可以用了");
            Toast.makeText(this, "识别授权已开启", Toast.LENGTH_SHORT).show();
        } else {
            Log.err("没有允许屏幕捕获，找文字 / 找颜色 / 识图用不了");
            Toast.makeText(this, "没有允许屏幕捕获，识别类动作用不了", Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
