package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;

/**
 * A line of text units that share the printer width by weight.
 */
public interface ITextLine extends ILine {

    /**
     * A piece of text with its own font, alignment, scale, style and spacing.
     */
    interface ITextUnit {
        String getText();

        ITextUnit setText(String text);

        EAsciiFontSize getAsciiSize();

        ITextUnit setAsciiSize(EAsciiFontSize asciiSize);

        EChineseFontSize getChineseSize();

        ITextUnit setChineseSize(EChineseFontSize chineseSize);

        EAlign getAlign();

        ITextUnit setAlign(EAlign align);

        /**
         * Bits: 0x01 bold, 0x02 white on black, 0x04 underline.
         */
        Integer getStyle();

        ITextUnit setStyle(Integer style);

        Integer getCharSpacing();

        ITextUnit setCharSpacing(Integer charSpacing);

        Integer getScaleHeight();

        ITextUnit setScaleHeight(Integer scaleHeight);

        Integer getScaleWidth();

        ITextUnit setScaleWidth(Integer scaleWidth);

        Integer getWeight();

        ITextUnit setWeight(Integer weight);
    }
}
