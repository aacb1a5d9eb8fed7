/*
 * Font size a text unit carries for its ASCII characters.
 */
package com.pax.gl.extprinter.entity;

public enum EAsciiFontSize {
    NORMAL,
    SMALL,
}
