/*
 * Caches typefaces in a static map keyed by asset path, so each asset is loaded at most once per
 * process. get is synchronized so concurrent first loads share one entry. When an asset load
 * fails, the enum's system family is used, or Typeface.DEFAULT if it has none, and that fallback
 * is cached too, so the load is not retried. overrideFont reuses the cache when the path matches
 * an enum entry, otherwise loads the asset uncached, then writes the result into a static field of
 * Typeface by reflection.
 */
package com.velmeren.UI.Shared;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font once. A font file missing from the assets falls back to its system family.
 */
public final class FontCache {

    /**
     * Each constant pairs an asset path with the system family used when that asset cannot be
     * loaded; a null family means Typeface.DEFAULT.
     */
    public enum TypeFaceName {
        FONT_ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf", "sans-serif-medium"),
        FONT_MATERIAL("iconify/android-iconify-material.ttf", null),
        FONT_MATERIAL_EXTENDED("fonts/material-extended.ttf", null);

        public final String name;
        private final String mSystemFamily;

        TypeFaceName(String name, String systemFamily) {
            this.name = name;
            mSystemFamily = systemFamily;
        }
    }

    /**
     * Keyed by the asset path (TypeFaceName.name), and it holds fallback typefaces as well as
     * loaded ones.
     */
    private static final Map<String, Typeface> sCache = new HashMap<>();

    private FontCache() {
    }

    static synchronized Typeface get(Context context, TypeFaceName typeFaceName) {
        Typeface typeface = sCache.get(typeFaceName.name);
        if (typeface != null) return typeface;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), typeFaceName.name);
        } catch (RuntimeException e) {
            typeface = typeFaceName.mSystemFamily == null ? Typeface.DEFAULT
                    : Typeface.create(typeFaceName.mSystemFamily, Typeface.NORMAL);
        }
        sCache.put(typeFaceName.name, typeface);
        return typeface;
    }

    /**
     * Replaces one of the static typefaces of {@link Typeface} (e.g. "SERIF") with the font at the asset path.
     */
    public static void overrideFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        TypeFaceName typeFaceName = null;
        for (TypeFaceName candidate : TypeFaceName.values()) {
            // No break, so the last matching constant wins; only an exact path match reaches the
            // cache.
            if (candidate.name.equals(fontAssetName)) typeFaceName = candidate;
        }

        Typeface typeface;
        if (typeFaceName != null) {
            typeface = get(context, typeFaceName);
        } else {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            } catch (RuntimeException e) {
                // A path with no enum entry that fails to load leaves the Typeface field
                // unchanged.
                return;
            }
        }

        try {
            // A name not declared on Typeface, or a refused write, lands in the catch; the font is
            // then loaded but not applied.
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
