/*
 * Outcome of sending a transaction: a code, a message and the reply text.
 */
package com.pax.poslink;

import java.util.ArrayList;
import java.util.List;

public class ProcessTransResult {

    public enum ProcessTransResultCode {
        OK,
        TimeOut,
        ERROR
    }

    /**
     * Starts as ERROR, so a result never set reports failure.
     */
    public ProcessTransResultCode Code = ProcessTransResultCode.ERROR;
    public String Msg = "";
    public String Response = "";
    public List<String> Responses = new ArrayList<String>();
}
