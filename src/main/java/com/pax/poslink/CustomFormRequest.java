package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

public class CustomFormRequest extends BaseRequest<CustomFormRequest> {
    /**
     * One of "GET FORM LIST", "GET VAR LIST", "SET VAR LIST" and "RUN FORM".
     */
    public String TransType = "";
    public String FormType = "";
    public String VarNameList = "";
    public String VarList = "";
    public String FormName = "";
    public String TimeOut = "";
    public String ContinuousScreen = "";

    @Override
    protected CustomFormRequest pack() {
        return this;
    }
}
