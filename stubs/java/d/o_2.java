/*
 * Stand-in for the obfuscated library activity base that MainActivity and EditorActivity extend
 * (both are cast to it). Nothing of its own is called, so it is a plain android.app.Activity.
 */
package d;

import android.app.Activity;

public class o_2 extends Activity {
}
