/*
 * Holds the app's colour palette as static state. Each background, text and button getter picks a
 * dark or light value through isDark. A user-chosen accent colour is derived into darker, lighter
 * and translucent variants. init loads the dark flag and the accent from the tapkit_ui preferences
 * and passes the mode to NightMode. The setters update the field and persist it, calling init
 * first through ensure if needed.
 */
package com.selvario.tapkit;

import android.content.Context;
import android.content.SharedPreferences;

import delegate.NightMode;

/** 
 * 扁平低饱和配色，支持白天/黑夜两套调色盘。 
 */
public final class Theme {
	
    /**
     * Static members only; the class is never instantiated.
     */
    private Theme() {}

    /** 预设圆角。 */
    public static final int R = 12;

    // 强调色预设（低饱和）
    public static final int GREEN  = 0xFF22C55E; // 默认
    public static final int BLUE   = 0xFF3B82F6;
    public static final int PURPLE = 0xFF8B5CF6;
    public static final int ORANGE = 0xFFF59E0B;
    public static final int PINK   = 0xFFEC4899;

    // ===== 背景层级 =====
    public static int bg()      { return isDark() ? 0xFF0B0E13 : 0xFFF4F6FA; }
    public static int drawer1() { return isDark() ? 0xFF131A26 : 0xFFFFFFFF; }
    public static int drawer2() { return isDark() ? 0xFF0C1119 : 0xFFF4F6FA; }
    public static int panel1()  { return isDark() ? 0xFF1A2437 : 0xFFF7F9FC; }
    public static int panel2()  { return isDark() ? 0xFF0F1622 : 0xFFEBEFF6; }
    public static int card()    { return isDark() ? 0xFF141922 : 0xFFFFFFFF; }
    public static int card2()   { return isDark() ? 0xFF171B22 : 0xFFE9EDF5; }
    public static int card3()   { return isDark() ? 0xFF1A2130 : 0xFFDCE2EC; }
    public static int hero1()   { return isDark() ? 0xFF1B2A4A : 0xFFDCE6F9; }
    public static int hero2()   { return isDark() ? 0xFF121A2B : 0xFFC9D8F0; }
    public static int vip1()    { return isDark() ? 0xFF2A2312 : 0xFFF7E9C6; }
    public static int vip2()    { return isDark() ? 0xFF181A20 : 0xFFEDE3CF; }

    // ===== 文字 =====
    public static int text()    { return isDark() ? 0xFFEDEFF2 : 0xFF111827; }
    public static int text2()   { return isDark() ? 0xFFDCE1E8 : 0xFF243044; }
    public static int dim()     { return isDark() ? 0xFF9DB0CA : 0xFF4A5665; }
    public static int dimDeep() { return isDark() ? 0xFF7C8695 : 0xFF5E6A79; }
    public static int link()    { return isDark() ? 0xFF7FB3FF : 0xFF2563EB; }

    // ===== 分割线 =====
    public static int line()    { return isDark() ? 0xFF232C3A : 0xFFCFD6E2; }

    // ===== 功能色 =====
    public static int ok()      { return 0xFF4ADE80; }   // 翠绿
    public static int warn()    { return 0xFFFBBF24; }   // 暖橘
    public static int danger()  { return 0xFFEF4444; }   // 红
    public static int dangerBg(){ return isDark() ? 0xFF3A2426 : 0xFFFBE4E4; }
    public static int pause()   { return isDark() ? 0xFF6366F1 : 0xFF4F46E5; }

    // ===== 按钮 =====
    public static int btnNormal()     { return isDark() ? 0xFF1D2B42 : 0xFFE3ECFA; }
    public static int btnNormalText() { return isDark() ? 0xFFA8C6FF : 0xFF1D4ED8; }
    public static int cardSel()       { return isDark() ? 0xFF1D2B3D : 0xFFE3ECFA; }

    // ===== 强调色（运行时）=====
    private static int accent = GREEN;
    /**
     * Defaults to dark until init reads the stored flag.
     */
    private static boolean dark = true;
    /**
     * The application context is kept, not the caller's, so holding it statically never keeps an
     * Activity alive.
     */
    private static Context ctx;

    public static int accent()       { return accent; }
    /**
     * Each channel is scaled by 0.72. For GREEN, 34,197,94 becomes 24,141,67.
     */
    public static int accentDark()   { return shade(accent, 0.72f); }
    /**
     * Each channel is moved 35% toward 255. For GREEN this gives 111,217,150.
     */
    public static int accentLight()  { return tint(accent, 0.35f); }
    /**
     * Alpha 0x33 is 51 out of 255, which is 20% opacity. The RGB is unchanged.
     */
    public static int accentSoft()   { return withAlpha(accent, 0x33); }   // 20% 不透明度
    /** 强调色"在当前背景上的文字/描边色"：暗色下用浅色，白天用深色。 */
    public static int accentOnSurface() { return isDark() ? accentLight() : accentDark(); }
    public static int button(int fore) { 
        // A button is a darkened copy of fore, to 80% in dark mode and 90% in light mode.
        float k = isDark()?0.80f:0.90f;
        return shade(fore,k); }

    /** 在某强调色上应写白字还是黑字：按亮度选择。 */
    public static int textOn(int accentColor) {
        // Weighted brightness of the RGB channels, with alpha ignored. For GREEN, 0.299*34 +
        // 0.587*197 + 0.114*94 ≈ 136.5, which is not above 150, so white text is chosen.
        double lum = 0.299 * ((accentColor >> 16) & 0xFF)
                  + 0.587 * ((accentColor >> 8)  & 0xFF)
                  + 0.114 * (accentColor & 0xFF);
        return lum > 150.0 ? 0xFF111827 : 0xFFFFFFFF;
    }

    // ===== 本地持久化 (跟外观相关) =====
    public static void init(Context c) {
        ctx = c.getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences("tapkit_ui", Context.MODE_PRIVATE);
        // A missing preference means dark mode.
        dark = sp.getBoolean("dark", true); //默认黑夜模式
        //同步全局夜间模式
        int n =dark?2:1;
        try{NightMode.apply(n);}catch(Throwable e){}
        accent = sp.getInt("accent", GREEN);
    }
    /**
     * init runs only on the first call that finds ctx null. Later calls do nothing.
     */
    public static void ensure(Context c) { if (ctx == null) init(c); }
    public static boolean isDark() { return dark; }
    /**
     * Only the field and the preference change here. NightMode.apply is called only from init.
     */
    public static void setDark(Context c, boolean d) {
        ensure(c); dark = d;
        // apply writes asynchronously, and the static field already holds the new value for reads
        // in this process.
        ctx.getSharedPreferences("tapkit_ui", Context.MODE_PRIVATE)
                .edit().putBoolean("dark", d).apply();
    }
    public static void setAccent(Context c, int argb) {
        ensure(c); accent = argb;
        ctx.getSharedPreferences("tapkit_ui", Context.MODE_PRIVATE)
                .edit().putInt("accent", argb).apply();
    }

    // ===== Helper =====
    private static int shade(int argb, float k) {
        // Each channel is truncated after scaling, and alpha is forced to opaque.
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int g = (int) (((argb >> 8)  & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    private static int tint(int argb, float k) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Each channel is interpolated toward white by k, so k 0 keeps the colour and k 1 gives
        // white.
        r = (int) (r + (255 - r) * k);
        g = (int) (g + (255 - g) * k);
        b = (int) (b + (255 - b) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    public static int withAlpha(int argb, int alpha) {
        // The low 24 bits are kept and only the alpha byte is replaced. Masking alpha keeps values
        // above 255 from touching the colour bits.
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }
}
