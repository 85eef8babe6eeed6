/*
 * Stand-in for the obfuscated library view helper: b(view) gives the insets controller of the
 * window of the activity that hosts the view, or null when there is none.
 */
package e0;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public final class s0_2 {
    private s0_2() {}

    public static k2_2 b(View v) {
        Context c = v.getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return ((Activity) c).getWindow() == null ? null : new k2_2(((Activity) c).getWindow(), v);
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
