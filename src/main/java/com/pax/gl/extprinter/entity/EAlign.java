/*
 * Alignment a text unit carries through ITextUnit.getAlign and setAlign.
 */
package com.pax.gl.extprinter.entity;

public enum EAlign {
    LEFT,
    CENTER,
    RIGHT,
}
