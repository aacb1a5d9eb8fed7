/*
 * Base checked exception that carries a module name, a numeric code and a short message, and
 * builds its exception message as MODULE#code(msg), appending [detail] when a detail is given. For
 * example, module PRINT, code -5, message "printer out of paper" and detail "x" give
 * PRINT#-5(printer out of paper)[x]. The four constructors differ only in whether they take a
 * detail and a cause.
 */
package com.pax.gl.extprinter.exception;

public class ModuleException extends Exception {
    private String errModule = "";
    /**
     * Protected so subclasses can read it directly in their own getErrCode.
     */
    protected int errCode;
    private String errMsg = "";

    public ModuleException(String errModule, int errCode, String errMsg) {
        super(errModule + "#" + errCode + "(" + errMsg + ")");
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * The detail goes only into the message text; no field keeps it.
     */
    public ModuleException(String errModule, int errCode, String errMsg, String detail) {
        super(errModule + "#" + errCode + "(" + errMsg + ")[" + detail + "]");
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ModuleException(String errModule, int errCode, String errMsg, String detail, Throwable cause) {
        super(errModule + "#" + errCode + "(" + errMsg + ")[" + detail + "]", cause);
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ModuleException(String errModule, int errCode, String errMsg, Throwable cause) {
        super(errModule + "#" + errCode + "(" + errMsg + ")", cause);
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrModule() {
        return this.errModule;
    }

    public int getErrCode() {
        return this.errCode;
    }

    public String getErrMsg() {
        return this.errMsg;
    }
}
