/*
 * Subclasses fill resultCode and resultTxt in unpack from a value of type T; both start as empty
 * strings. The ProcessTransResult is set only through its setter and stays null until then.
 */
package com.pax.poslink.base;

import com.pax.poslink.ProcessTransResult;

public abstract class BaseResponse<T> {
    protected String resultCode = "";
    protected String resultTxt = "";
    private ProcessTransResult processTransResult;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    public ProcessTransResult getProcessTransResult() {
        return processTransResult;
    }

    public void setProcessTransResult(ProcessTransResult processTransResult) {
        this.processTransResult = processTransResult;
    }

    protected abstract void unpack(T type);
}
