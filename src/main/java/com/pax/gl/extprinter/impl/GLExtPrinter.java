package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;

/**
 * Entry of the external printer library.
 */
public class GLExtPrinter {

    /**
     * Create an ESC/POS printer.
     *
     * @param listener the communication channel to the printer.
     * @param printerWidth printer max width for horizontal pixels.
     */
    public static IExtPrinter createEscPosPrinter(ICommListener listener, int printerWidth) {
        return new EscPosPrinter(listener, printerWidth);
    }
}
