package com.pax.gl.extprinter.inf;

/**
 * A printable line: a text, barcode or bitmap line.
 */
public interface ILine {
}
