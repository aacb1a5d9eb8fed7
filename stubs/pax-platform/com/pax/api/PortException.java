// Stands in for the PAX terminal's platform API: the error the port manager throws, carrying the port's code.
package com.pax.api;

public class PortException extends RuntimeException {
    public final int exceptionCode;

    public PortException(int exceptionCode, String message) {
        super(message + " (" + exceptionCode + ")");
        this.exceptionCode = exceptionCode;
    }
}
