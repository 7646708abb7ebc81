/*
 * Keeps the app's light, dark or follow-system theme choice in private shared preferences and
 * applies it as AppCompat's default night mode. applyStored re-applies the saved choice; setMode
 * normalises, saves and applies a new one; label gives its display text.
 */
package com.melrotec.mobile;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeManager {
    private static final String PREFS = "dsh_mobile";
    private static final String KEY = "themeMode";

    private ThemeManager() {}

    public static String mode(Context context) {
        // A missing key reads as "light", while any stored value other than "light" or "dark" is
        // reported as "system".
        String value = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "light");
        if ("light".equals(value) || "dark".equals(value)) return value;
        return "system";
    }

    public static void applyStored(Context context) {
        AppCompatDelegate.setDefaultNightMode(toNightMode(mode(context)));
    }

    public static void setMode(Context context, String mode) {
        // Any unknown mode, including null, is stored as "system".
        String safe = "light".equals(mode) || "dark".equals(mode) ? mode : "system";
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, safe)
            .apply();
        AppCompatDelegate.setDefaultNightMode(toNightMode(safe));
    }

    public static String label(String mode) {
        if ("light".equals(mode)) return "浅色";
        if ("dark".equals(mode)) return "深色";
        return "跟随系统";
    }

    private static int toNightMode(String mode) {
        if ("light".equals(mode)) return AppCompatDelegate.MODE_NIGHT_NO;
        if ("dark".equals(mode)) return AppCompatDelegate.MODE_NIGHT_YES;
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
