/*
 * Describes one barcode to print as a line: its content plus symbology, module width, height and
 * alignment. Each constructor first loads the defaults and then applies only the arguments it
 * takes. Every setter except setBarcode ignores null, so a field left unset or passed as null
 * keeps its default. Setters return the same instance so calls can be chained.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ILine;

public class BarcodeLine implements ILine {
    private String barcode;
    private EBarCodeType barCodeType;
    private Integer width;
    private Integer height;
    private EAlign align;
    private Integer reserved;

    public BarcodeLine(String barcode) {
        initDefaults();
        setBarcode(barcode);
    }

    public BarcodeLine(String barcode, EBarCodeType barCodeType) {
        initDefaults();
        setBarcode(barcode);
        setBarCodeType(barCodeType);
    }

    public BarcodeLine(String barcode, EAlign align) {
        initDefaults();
        setBarcode(barcode);
        setAlign(align);
    }

    public BarcodeLine(String barcode, EBarCodeType barCodeType, EAlign align) {
        initDefaults();
        setBarcode(barcode);
        setBarCodeType(barCodeType);
        setAlign(align);
    }

    /**
     * A null argument here keeps that field's default; for example, null width with height 300
     * gives width 2 and height 300.
     */
    public BarcodeLine(String barcode, EBarCodeType barCodeType, EAlign align, Integer width, Integer height) {
        initDefaults();
        setBarcode(barcode);
        setBarCodeType(barCodeType);
        setAlign(align);
        setWidth(width);
        setHeight(height);
    }

    public String getBarcode() {
        return this.barcode;
    }

    /**
     * Unlike the other setters, this one stores null as given, so the content can be cleared.
     */
    public BarcodeLine setBarcode(String barcode) {
            this.barcode = barcode;
        return this;
    }

    public EBarCodeType getBarCodeType() {
        return this.barCodeType;
    }

    public BarcodeLine setBarCodeType(EBarCodeType barCodeType) {
        if(barCodeType != null)
            this.barCodeType = barCodeType;
        return this;
    }

    public EAlign getAlign() {
        return this.align;
    }

    public BarcodeLine setAlign(EAlign align) {
        if(align != null)
            this.align = align;
        return this;
    }

    public Integer getWidth() {
        return this.width;
    }

    public BarcodeLine setWidth(Integer width) {
        if(width != null)
            this.width = width;
        return this;
    }

    public Integer getHeight() {
        return this.height;
    }

    public BarcodeLine setHeight(Integer height) {
        if(height != null)
            this.height = height;
        return this;
    }

    /**
     * Sets the defaults: UPC_A, width 2, height 162, CENTER, no content. Each constructor runs it
     * before its setters, since running it afterwards would overwrite the values they set.
     */
    private void initDefaults() {
        this.barcode = null;
        this.barCodeType = EBarCodeType.UPC_A;
        this.width = 2;
        this.height = 162;
        this.align = EAlign.CENTER;
        this.reserved = 0;
    }
}
