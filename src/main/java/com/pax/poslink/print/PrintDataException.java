/*
 * Print data that can't be turned into a receipt image: a bad escape, field or barcode.
 */
package com.pax.poslink.print;

public class PrintDataException extends Exception {

    public PrintDataException(String message) {
        super(message);
    }
}
