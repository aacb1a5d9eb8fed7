package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

/**
 * A tee sheet request about one check-in: the request object is sent as JSON; an error ends it unsuccessfully.
 */
abstract class CheckInRequestTask extends AuthenticatedJsonTask {
    private final Object mRequest;

    CheckInRequestTask(String resourceUrl, Object request) {
        super(1, resourceUrl, null);
        mRequest = request;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        onFailed(error.getMessage());
    }

    protected abstract void onFailed(String errorMessage);
}
