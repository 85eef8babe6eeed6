/*
 * Checks that Theme.init loads the dark flag and accent from the tapkit_ui preferences, and that
 * setDark and setAccent write them back. It also checks the fixed colours Theme derives from the
 * default accent.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void initReadsTheStoredFlagAndAccentAndSettersPersist() {
        SharedPreferences sp = ctx.getSharedPreferences("tapkit_ui", Context.MODE_PRIVATE);
        // Both keys are seeded before init, so the first asserts show that stored values win over
        // the defaults.
        sp.edit().putBoolean("dark", false).putInt("accent", Theme.BLUE).commit();
        Theme.init(ctx);
        assertFalse(Theme.isDark());
        assertEquals(Theme.BLUE, Theme.accent());
        assertEquals(0xFFF4F6FA, Theme.bg());
        Theme.setDark(ctx, true);
        Theme.setAccent(ctx, Theme.PINK);
        assertTrue(sp.getBoolean("dark", false));
        assertEquals(Theme.PINK, sp.getInt("accent", 0));
        // Clearing the preferences and re-initialising shows the defaults: dark on and the GREEN
        // accent.
        sp.edit().clear().commit();
        Theme.init(ctx);
        assertTrue(Theme.isDark());
        assertEquals(Theme.GREEN, Theme.accent());
    }

    @Test public void derivedColours() {
        // The preferences are cleared so that init falls back to GREEN, the accent all the
        // expected colours below derive from.
        ctx.getSharedPreferences("tapkit_ui", Context.MODE_PRIVATE).edit().clear().commit();
        Theme.init(ctx);
        assertEquals(0xFF188D43, Theme.accentDark());
        assertEquals(0xFF6FD996, Theme.accentLight());
        assertEquals(0x3322C55E, Theme.accentSoft());
        assertEquals(Theme.accentLight(), Theme.accentOnSurface());
        assertEquals(0xFFFFFFFF, Theme.textOn(Theme.GREEN));
        assertEquals(0xFF111827, Theme.textOn(0xFFFFFFFF));
        // withAlpha keeps only the low byte of the alpha. Here 0x112 gives 0x12, which replaces
        // the top byte of 0xAB345678.
        assertEquals(0x12345678, Theme.withAlpha(0xAB345678, 0x112));
    }
}
