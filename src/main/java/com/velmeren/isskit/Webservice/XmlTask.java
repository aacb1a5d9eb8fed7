/*
 * Web task with no parameters that labels its request as XML; it inherits the empty body.
 */
package com.velmeren.isskit.Webservice;

import java.util.Map;

public class XmlTask extends WebTask {
    public XmlTask(int method, String resource) {
        super(method, resource, null);
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = super.getRequestHeaders();
        headers.put("Content-Type", "application/xml");
        return headers;
    }
}
