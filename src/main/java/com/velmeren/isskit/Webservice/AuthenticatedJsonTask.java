/*
 * Adds the session key held by NetworkingManager to the inherited request headers as a SessionKey
 * header, read again for every request.
 */
package com.velmeren.isskit.Webservice;

import java.util.Map;

public class AuthenticatedJsonTask extends ICJsonTask {
    static final String SESSION_KEY_HEADER = "SessionKey";

    public AuthenticatedJsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params);
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = super.getRequestHeaders();
        String sessionKey = NetworkingManager.getInstance().getSessionKey();
        // Until a session key exists, the header is left out rather than sent empty.
        if (sessionKey != null) {
            headers.put(SESSION_KEY_HEADER, sessionKey);
        }
        return headers;
    }
}
