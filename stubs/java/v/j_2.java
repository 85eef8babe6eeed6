/*
 * Stand-in for the obfuscated library context helper: getSystemService by class.
 */
package v;

import android.content.Context;

public final class j_2 {
    private j_2() {}

    public static <T> T getSystemService(Context c, Class<T> cls) { return c.getSystemService(cls); }
}
