/*
 * Stand-in for the obfuscated library alert-dialog builder, on the framework AlertDialog.Builder,
 * whose dialogs it gives. Its theme follows the app's Theme: AppDialogDark in dark mode,
 * AppDialogLight otherwise.
 */
package state;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.selvario.tapkit.R;
import com.selvario.tapkit.Theme;

public class DialogBuilder {
    private final AlertDialog.Builder b;

    public DialogBuilder(Context c) {
        b = new AlertDialog.Builder(c, Theme.isDark() ? R.style.AppDialogDark : R.style.AppDialogLight);
    }

    public DialogBuilder setTitle(CharSequence t) { b.setTitle(t); return this; }
    public DialogBuilder setMessage(CharSequence m) { b.setMessage(m); return this; }
    public DialogBuilder setView(View v) { b.setView(v); return this; }
    public DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener l) { b.setItems(items, l); return this; }
    public DialogBuilder setPositiveButton(CharSequence t, DialogInterface.OnClickListener l) { b.setPositiveButton(t, l); return this; }
    public DialogBuilder setNegativeButton(CharSequence t, DialogInterface.OnClickListener l) { b.setNegativeButton(t, l); return this; }
    public DialogBuilder setCancelable(boolean c) { b.setCancelable(c); return this; }
    public AlertDialog create() { return b.create(); }
    public AlertDialog show() { return b.show(); }
}
