/*
 * Holds the formatting of one span of text within a text line: text, separate font sizes for ASCII
 * and Chinese characters, alignment, style, scale factors, character spacing and weight. Every
 * field starts with a default and each setter ignores null. A value set through the setters can
 * therefore be replaced but never cleared to null. Setters return this for chaining.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine.ITextUnit;

public class TextUnit implements ITextUnit {
    /**
     * Starts as the empty string, so getText returns a non-null value unless the field is
     * otherwise assigned.
     */
    private String text = "";
    private EAsciiFontSize asciiSize;
    private EChineseFontSize chineseSize;
    private EAlign align;
    private Integer scaleHeight;
    private Integer scaleWidth;
    private Integer style;
    private Integer charSpacing;
    /**
     * Package-private, unlike the other fields, so classes in this package can read or assign it
     * directly, bypassing the null check in setWeight.
     */
    Integer weight;

    /**
     * Protected, so code outside this package and its subclasses gets units from
     * TextLine.createUnit or the addUnit overloads. Defaults are NORMAL sizes, LEFT alignment,
     * weight 1, scale 1 by 1, style 0 and spacing 0.
     */
    protected TextUnit() {
        this.asciiSize = EAsciiFontSize.NORMAL;
        this.chineseSize = EChineseFontSize.NORMAL;
        this.align = EAlign.LEFT;
        this.weight = 1;
        this.scaleHeight = 1;
        this.scaleWidth = 1;
        this.style = 0;
        this.charSpacing = 0;
    }

    public String getText() {
        return this.text;
    }

    public ITextUnit setText(String text) {
        if(text != null)
            this.text = text;

        return this;
    }

    public EAsciiFontSize getAsciiSize() {
        return this.asciiSize;
    }

    public ITextUnit setAsciiSize(EAsciiFontSize asciiSize) {
        if(asciiSize != null)
            this.asciiSize = asciiSize;
        return this;
    }

    public EChineseFontSize getChineseSize() {
        return this.chineseSize;
    }

    public ITextUnit setChineseSize(EChineseFontSize chineseSize) {
        if(chineseSize != null)
            this.chineseSize = chineseSize;
        return this;
    }

    public EAlign getAlign() {
        return this.align;
    }

    public ITextUnit setAlign(EAlign align) {
        if(align != null)
            this.align = align;
        return this;
    }

    public Integer getStyle() {
        return this.style;
    }

    /**
     * Any non-null integer is stored; no range is checked here.
     */
    public ITextUnit setStyle(Integer style) {
        if(style != null)
            this.style = style;
        return this;
    }

    public Integer getCharSpacing() {
        return this.charSpacing;
    }

    public ITextUnit setCharSpacing(Integer charSpacing) {
        if(charSpacing != null)
            this.charSpacing = charSpacing;
        return this;
    }

    public Integer getScaleHeight() {
        return this.scaleHeight;
    }

    public ITextUnit setScaleHeight(Integer scaleHeight) {
        if(scaleHeight != null)
            this.scaleHeight = scaleHeight;
        return this;
    }

    public Integer getScaleWidth() {
        return this.scaleWidth;
    }

    public ITextUnit setScaleWidth(Integer scaleWidth) {
        if(scaleWidth != null)
            this.scaleWidth = scaleWidth;

        return this;
    }

    public Integer getWeight() {
        return this.weight;
    }

    public ITextUnit setWeight(Integer weight) {
        if(weight != null)
            this.weight = weight;

        return this;
    }
}
