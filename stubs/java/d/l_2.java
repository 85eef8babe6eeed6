/*
 * Stand-in for the obfuscated library alert dialog. It wraps a framework AlertDialog and offers
 * the members the app calls: show, dismiss, isShowing, setOnShowListener and getButton.
 */
package d;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

public class l_2 {
    protected final AlertDialog dialog;

    public l_2(AlertDialog dialog) { this.dialog = dialog; }

    public void show() { dialog.show(); }
    public void dismiss() { dialog.dismiss(); }
    public boolean isShowing() { return dialog.isShowing(); }
    public void setOnShowListener(DialogInterface.OnShowListener l) { dialog.setOnShowListener(l); }
    /** Buttons exist only once the dialog is shown; before that this gives null. */
    public Button getButton(int which) { return dialog.getButton(which); }
}
