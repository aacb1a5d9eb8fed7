/*
 * Reports hardware scanner errors as a PGeneralException with the fixed category SCANNER_HW.
 */
package com.pax.poslink.exceptions;

public class PaxScannerHwException extends PGeneralException {

    public PaxScannerHwException(EScannerHwException ex) {
        super("SCANNER_HW", ex.getErrCodeFromBasement(), ex.getErrMsg());
    }
}
