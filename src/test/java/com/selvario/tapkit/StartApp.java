package com.selvario.tapkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as its host does it: the backend stand-in up, MainActivity launched, and what
 * the first screen shows printed and saved to target/start-screen.png. Run it with the README's
 * start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        TestBackend.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // The activity's window, then the windows over it (the first-run consent), centred.
        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        c.drawColor(Color.BLACK);
        screen.draw(c);
        for (View w : Ui.roots()) {
            if (w == screen) continue;
            int save = c.save();
            c.translate((screen.getWidth() - w.getWidth()) / 2f, (screen.getHeight() - w.getHeight()) / 2f);
            w.draw(c);
            c.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("── 第一屏 ──\n" + Ui.text() + "── 截图：target/start-screen.png ──");
    }
}
