// Stands in for the PAX terminal's platform API: the error a device manager throws, carrying the device's code.
package com.pax.api;

public class DeviceException extends RuntimeException {
    public final byte exceptionCode;

    public DeviceException(int exceptionCode, String message) {
        super(message + " (" + exceptionCode + ")");
        this.exceptionCode = (byte) exceptionCode;
    }
}
