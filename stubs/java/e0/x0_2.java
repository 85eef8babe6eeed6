/*
 * Stand-in for the obfuscated library view-tag table: a weak map from views to their tags.
 */
package e0;

import java.util.WeakHashMap;

public final class x0_2 {
    private x0_2() {}

    public static final WeakHashMap a = new WeakHashMap();
}
