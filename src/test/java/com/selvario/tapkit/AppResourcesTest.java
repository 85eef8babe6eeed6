/*
 * Checks the built package without the AppTest harness. The manifest, strings, styles, theme
 * attributes, accessibility XML and icons must all resolve through the generated R ids, and
 * SignGuard.ok must reject a package whose signing info has been replaced.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void manifestAndResourcesLoadThroughRNumbers() throws Exception {
        assertEquals("com.selvario.tapkit", app.getPackageName());
        assertEquals("一点通连点器", app.getString(R.string.app_name));
        assertEquals("style", app.getResources().getResourceTypeName(R.style.AppDialogDark));
        assertEquals("AppDialogLight", app.getResources().getResourceEntryName(R.style.AppDialogLight));
        app.setTheme(R.style.AppTheme);
        // The attribute is read with a default of true, so a false result can only come from
        // AppTheme itself.
        TypedArray t = app.obtainStyledAttributes(new int[]{android.R.attr.windowActionBar});
        assertFalse(t.getBoolean(0, true));
        t.recycle();
        XmlResourceParser x = app.getResources().getXml(R.xml.accessibility_config);
        while (x.getEventType() != XmlResourceParser.START_TAG) x.next();
        assertTrue(x.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "canPerformGestures", false));
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher));
        assertNotNull(app.getDrawable(R.drawable.ic_launcher_full));
    }

    @Test public void signGuardRefusesAForeignSignature() {
        // The shadow package manager's mutable package info is changed in place, so the package
        // now reports a made-up four-byte signature as its signer and history.
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pi.signingInfo = new SigningInfo(3, Collections.singletonList(new Signature(new byte[]{1, 2, 3, 4})),
                Collections.emptyList(), Collections.singletonList(new Signature(new byte[]{1, 2, 3, 4})));
        assertFalse(SignGuard.ok(app));
    }
}
