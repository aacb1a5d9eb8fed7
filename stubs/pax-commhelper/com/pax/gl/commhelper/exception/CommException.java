// Stand-in for PAX's comm helper library: the error of a failed connect, send or receive.
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }

    public CommException(String message, Throwable cause) {
        super(message, cause);
    }
}
