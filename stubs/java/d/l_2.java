/*
 * Stand-in for the obfuscated library alert dialog. It wraps a framework AlertDialog and offers
 * the members the app calls: show, dismiss, isShowing, setOnShowListener and getButton. Like the
 * library's dialog it is a KeyEvent.Callback, handing key events to the dialog.
 */
package d;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

public class l_2 implements KeyEvent.Callback {
    protected final AlertDialog dialog;

    public l_2(AlertDialog dialog) { this.dialog = dialog; }

    public void show() { dialog.show(); }
    public void dismiss() { dialog.dismiss(); }
    public boolean isShowing() { return dialog.isShowing(); }
    public void setOnShowListener(DialogInterface.OnShowListener l) { dialog.setOnShowListener(l); }
    /** Buttons exist only once the dialog is shown; before that this gives null. */
    public Button getButton(int which) { return dialog.getButton(which); }

    @Override public boolean onKeyDown(int code, KeyEvent e) { return dialog.onKeyDown(code, e); }
    @Override public boolean onKeyLongPress(int code, KeyEvent e) { return dialog.onKeyLongPress(code, e); }
    @Override public boolean onKeyUp(int code, KeyEvent e) { return dialog.onKeyUp(code, e); }
    @Override public boolean onKeyMultiple(int code, int count, KeyEvent e) { return dialog.onKeyMultiple(code, count, e); }
}
