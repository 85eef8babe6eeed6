/*
 * Stateless Net.Cb whose done sends the result to Net.onScriptUninstalled for kind 0 and to
 * Net.onInstallPinged for any other kind.
 */
package com.selvario.tapkit;

import org.json.JSONObject;

public final class NetDoneCallback implements Net.Cb {
    public final int kind;

    public NetDoneCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void done(boolean ok, JSONObject data, String error) {
        switch (kind) {
            case 0: Net.onScriptUninstalled(ok, data, error); break;
            default: Net.onInstallPinged(ok, data, error); break;
        }
    }
}
