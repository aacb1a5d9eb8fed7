package com.velmeren.isskit.Helpers;

public class AppearanceManager {
    private static final String HAIR_SPACE = "\u200A";

    public static String hexColorFromResource(int colorResId) {
        int color = ActivityManagerBase.getApplicationContext().getResources().getColor(colorResId);
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static String stringAdaptedForClumsyAndroidRendering(String text) {
        // A trailing hair space keeps the last glyph of italic or condensed fonts from being clipped
        return text == null ? null : text + HAIR_SPACE;
    }
}
