/*
 * Reply to a CustomFormRequest: result code and text plus the form list, variable list or run
 * result.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

public class CustomFormResponse extends BaseResponse<CustomFormResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String FormList = "";
    public String VarList = "";
    public String RunFormResult = "";

    @Override
    protected void unpack(CustomFormResponse response) {
    }
}
