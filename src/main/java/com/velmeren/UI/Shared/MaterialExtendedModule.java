package com.velmeren.UI.Shared;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Icons named "{mdx-...}" in the R.string.ic_* strings: glyphs the bundled material font lacks
 * under their own name, each drawn with the nearest glyph of that font.
 */
public class MaterialExtendedModule implements IconFontDescriptor {

    enum MaterialExtendedIcons implements Icon {
        mdx_checkbook('\ue865'),
        mdx_compare_arrows('\ue8d4'),
        mdx_credit_card_clock_outline('\ue870'),
        mdx_golf_course('\ue153'),
        mdx_monetization_on('\ue227'),
        mdx_playlist_add_check('\ue877'),
        mdx_restaurant('\ue561'),
        mdx_room_service('\ue556'),
        mdx_square_inc('\ue3c6'),
        mdx_touch_app('\ue155'),
        mdx_update('\ue863');

        private final char mCharacter;

        MaterialExtendedIcons(char character) {
            mCharacter = character;
        }

        @Override
        public String key() {
            return name().replace('_', '-');
        }

        @Override
        public char character() {
            return mCharacter;
        }
    }

    @Override
    public String ttfFileName() {
        return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED.name;
    }

    @Override
    public Icon[] characters() {
        return MaterialExtendedIcons.values();
    }
}
