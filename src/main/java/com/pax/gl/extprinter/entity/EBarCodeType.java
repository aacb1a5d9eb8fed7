/*
 * Barcode symbologies for the barcode lines the printer prints.
 */
package com.pax.gl.extprinter.entity;

public enum EBarCodeType {
    UPC_A,
    UPC_E,
    JAN13,
    JAN8,
    CODE39,
    ITF,
    CODABAR,
    CODE93,
    CODE128,
}
