/*
 * Reports PICC errors as a PGeneralException with the fixed category PICC. The code and message
 * come either from an EPiccException or from a string code, which StringUtil.parseIntOrZero turns
 * into an int first.
 */
package com.pax.poslink.exceptions;

import com.pax.poslink.internal.StringUtil;

public class PiccException extends PGeneralException {

    public PiccException(EPiccException ex) {
        super("PICC", ex.getErrCodeFromBasement(), ex.getErrMsg());
    }

    public PiccException(String errCodeFromBasement, String errMsg) {
        super("PICC", StringUtil.parseIntOrZero(errCodeFromBasement), errMsg);
    }
}
