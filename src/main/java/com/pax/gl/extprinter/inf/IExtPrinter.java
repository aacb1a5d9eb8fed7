/*
 * Printer operations that GLExtPrinter.createEscPosPrinter returns over the caller's
 * ICommListener; print takes one ILine or a list of text, barcode or bitmap lines.
 */
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;

import java.util.List;

/**
 * An external printer.
 */
public interface IExtPrinter {
    void print(List<ILine> lines) throws CommException, PrintException;

    void print(ILine line) throws CommException, PrintException;

    /**
     * Declares only CommException, unlike the printing and paper calls.
     */
    int getStatus() throws CommException;

    /**
     * @param mode 0 or 1
     */
    void cutPaper(int mode) throws CommException, PrintException;

    void feedPaper(int dots) throws CommException, PrintException;

    void reset() throws CommException, PrintException;

    void setGrayLevel(int level) throws CommException, PrintException;
}
