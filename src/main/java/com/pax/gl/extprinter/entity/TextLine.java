/*
 * Builds one printed text line from an ordered list of text units, each carrying its own text,
 * font sizes, alignment, style, scaling, spacing and weight. Each addUnit overload except
 * addUnit(ITextUnit) creates a fresh TextUnit, applies only the attributes it takes through the
 * unit's null-ignoring setters, and appends the unit. Attributes an overload omits therefore keep
 * the TextUnit defaults. The line spacing, 30 by default, applies to the whole line, and every
 * mutator returns this so a line can be built in one chained expression.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine;

import java.util.ArrayList;
import java.util.List;

public class TextLine implements ITextLine {
    private Integer lineSpacing;
    /**
     * Holds units in the order they were added.
     */
    private List<ITextUnit> unitList;

    public TextLine() {
        initDefaults();
        this.unitList = new ArrayList<>();
    }

    /**
     * A null lineSpacing keeps the default of 30, because setLineSpacing ignores null.
     */
    public TextLine(Integer lineSpacing) {
        initDefaults();
        this.setLineSpacing(lineSpacing);
        this.unitList = new ArrayList<>();
    }

    /**
     * Returns a unit with default values without adding it to this line; the caller must pass it
     * to addUnit(ITextUnit) for it to be printed.
     */
    public ITextUnit createUnit() {
        return new TextUnit();
    }

    /**
     * A null unit is dropped without error, so this overload never adds null.
     */
    public ITextLine addUnit(ITextUnit unit) {
        if(unit != null) {
            this.unitList.add(unit);
        }

        return this;
    }

    /**
     * Always appends a new unit; a null text leaves it as the empty string and a null weight
     * leaves it at 1.
     */
    public ITextLine addUnit(String text, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setWeight(weight);
        this.unitList.add(unit);
        return this;
    }

    public ITextLine addUnit(String text, EAsciiFontSize asciiSize, EChineseFontSize chineseSize, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setWeight(weight);
        this.unitList.add(unit);
        return this;
    }

    public ITextLine addUnit(String text, EAlign align, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setWeight(weight);
        this.unitList.add(unit);
        return this;
    }

    public ITextLine addUnit(String text, EAlign align, Integer style, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setStyle(style);
        unit.setWeight(weight);
        this.unitList.add(unit);
        return this;
    }

    public ITextLine addUnit(String text, EAsciiFontSize asciiSize, EChineseFontSize chineseSize, EAlign align, Integer style, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setAlign(align);
        unit.setWeight(weight);
        unit.setStyle(style);
        this.unitList.add(unit);
        return this;
    }

    /**
     * Scale arguments left null stay at 1; for example, scaleWidth 2 with scaleHeight null gives a
     * width scale of 2 and a height scale of 1.
     */
    public ITextLine addUnit(String text, EAlign align, Integer style, Integer scaleWidth, Integer scaleHeight, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setStyle(style);
        unit.setWeight(weight);
        unit.setScaleHeight(scaleHeight);
        unit.setScaleWidth(scaleWidth);
        this.unitList.add(unit);
        return this;
    }

    public ITextLine addUnit(String text, EAsciiFontSize asciiSize, EChineseFontSize chineseSize, EAlign align, Integer style, Integer scaleWidth, Integer scaleHeight, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setAlign(align);
        unit.setStyle(style);
        unit.setWeight(weight);
        unit.setScaleHeight(scaleHeight);
        unit.setScaleWidth(scaleWidth);
        this.unitList.add(unit);
        return this;
    }

    /**
     * This is the only overload that sets charSpacing; units from the others keep a spacing of 0.
     */
    public ITextLine addUnit(String text, EAsciiFontSize asciiSize, EChineseFontSize chineseSize, EAlign align, Integer style, Integer scaleWidth, Integer scaleHeight, Integer charSpacing, Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setAlign(align);
        unit.setStyle(style);
        unit.setWeight(weight);
        unit.setScaleHeight(scaleHeight);
        unit.setScaleWidth(scaleWidth);
        unit.setCharSpacing(charSpacing);
        this.unitList.add(unit);
        return this;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change this line.
     */
    public List<ITextUnit> getUnitList() {
        return this.unitList;
    }

    public Integer getLineSpacing() {
        return this.lineSpacing;
    }

    /**
     * Null is ignored, keeping the current spacing.
     */
    public ITextLine setLineSpacing(Integer lineSpacing) {
        if(lineSpacing != null)
            this.lineSpacing = lineSpacing;

        return this;
    }

    /**
     * Sets only the spacing default; the constructors create the unit list separately.
     */
    private void initDefaults() {
        this.lineSpacing = 30;
    }
}
