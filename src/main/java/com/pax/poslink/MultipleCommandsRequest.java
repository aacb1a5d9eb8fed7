package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

import java.util.ArrayList;
import java.util.List;

public class MultipleCommandsRequest {
    /**
     * Payment, manage, batch, report and custom form requests, sent to the terminal in one message.
     */
    public List<BaseRequest> requests = new ArrayList<BaseRequest>();
}
