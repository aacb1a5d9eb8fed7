package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class MultipleCommandsResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    /**
     * One response for each request, in the order of the requests; null where one failed to unpack.
     */
    public List<BaseResponse> responses = new ArrayList<BaseResponse>();
}
