/*
 * Base for commands whose encode turns one print line into printer bytes.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.exception.PrintException;

abstract class PrintCommand {
    abstract byte[] encode() throws PrintException;
}
