/*
 * Checks whether the running app is signed by a certificate with one fixed SHA-256 fingerprint. ok
 * reads the signatures for the app's own package through the API for the current platform level,
 * hashes each certificate with sha256, and returns true at the first match. Any error yields
 * false.
 */
package com.selvario.tapkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

/** 签名自检：签名的 SHA-256 与预期不符时返回 false。 */
public class SignGuard {

    /**
     * Compared by exact string equality, so it must stay 64 lowercase hex characters.
     */
    private static final String EXPECTED =
            "b777e11b1eda4d1f3556953e9a19d8fed82934967b95f4cc3c23524e0beb67ad";

    public static boolean ok(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // With several signers only the current signers are checked. With one signer the
                // whole rotation history is checked, so an earlier certificate in that lineage
                // also matches.
                Signature[] sigs = pi.signingInfo == null ? null
                        : (pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners()
                        : pi.signingInfo.getSigningCertificateHistory());
                if (sigs != null && sigs.length > 0) {
                    for (Signature s : sigs) {
                        String hash = sha256(s.toByteArray());
                        if (EXPECTED.equals(hash)) return true;
                    }
                }
                return false;
            } else {
                PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (pi.signatures == null) return false;
                for (Signature s : pi.signatures) {
                    String hash = sha256(s.toByteArray());
                    if (EXPECTED.equals(hash)) return true;
                }
                return false;
            }
        } catch (Throwable t) {
            // Throwable is caught, so a missing package or an unexpected platform error makes ok
            // return false instead of crashing.
            return false;
        }
    }

    private static String sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(data);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, with its sign masked away by the format.
            // Locale.US keeps the digits ASCII, so the result matches EXPECTED.
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
}
