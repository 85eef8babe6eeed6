/*
 * Stand-in for the obfuscated library alert dialog under its second name. DialogBuilder.create
 * gives one; it is a d.l_2, so it can be handed wherever the app takes that type.
 */
package state;

import android.app.AlertDialog;

public class ActionCallback extends d.l_2 {
    public ActionCallback(AlertDialog dialog) { super(dialog); }
}
