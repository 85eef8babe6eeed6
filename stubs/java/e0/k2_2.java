/*
 * Stand-in for the obfuscated library window-insets controller: built on a window and a view, its
 * field a shows the soft keyboard through s().
 */
package e0;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

public final class k2_2 {
    public final Ime a;

    public k2_2(Window window, View view) { a = new Ime(window, view); }

    public static final class Ime {
        private final Window window;
        private final View view;

        Ime(Window window, View view) { this.window = window; this.view = view; }

        /** Shows the soft keyboard for the view. */
        public void s() {
            if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null) {
                window.getInsetsController().show(WindowInsets.Type.ime());
            } else {
                view.requestFocus();
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 0);
            }
        }
    }
}
