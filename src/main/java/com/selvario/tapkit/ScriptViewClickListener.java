/*
 * Binds a click to one Model.Script row in MainActivity, forwarding the activity, that script and
 * the clicked view to the static handler chosen by kind.
 */
package com.selvario.tapkit;

import android.view.View;

public final class ScriptViewClickListener implements View.OnClickListener {
    /**
     * 0 goes to scriptRunTap, 1 to onScriptMenuClick, and any other value to
     * onScriptRowClick.
     */
    public final int kind;
    public final MainActivity activity;
    public final Model.Script script;

    public ScriptViewClickListener(MainActivity activity, Model.Script script, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.script = script;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.scriptRunTap(activity, script, v); break;
            case 1: MainActivity.onScriptMenuClick(activity, script, v); break;
            default: MainActivity.onScriptRowClick(activity, script, v); break;
        }
    }
}
