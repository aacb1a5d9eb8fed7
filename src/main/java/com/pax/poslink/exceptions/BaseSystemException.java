/*
 * Reports base-system errors as a PGeneralException with the fixed category BASESYSTEM.
 */
package com.pax.poslink.exceptions;

public class BaseSystemException extends PGeneralException {

    public BaseSystemException(EBaseSystemException ex) {
        super("BASESYSTEM", ex.getErrCodeFromBasement(), ex.getErrMsg());
    }
}
