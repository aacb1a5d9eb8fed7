/*
 * Builds web page addresses from the web service endpoint by keeping its scheme and authority and
 * swapping in a fixed path. Every page getter goes through getPageUrl, which reads the endpoint
 * again on each call, so a changed setting applies at once.
 */
package com.velmeren.Webservice;

import android.net.Uri;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

/**
 * Where the web service and its web pages are: the endpoint is the setting WEBSERVICE_ENDPOINT_URL
 * (default: the string resource webservice_endpoint_url); the pages are on the same host.
 */
public final class Webservice {
    private static final String ENDPOINT_URL_KEY = "WEBSERVICE_ENDPOINT_URL";

    private static final Webservice sInstance = new Webservice();

    private Webservice() { }

    public static Webservice getInstance() {
        return sInstance;
    }

    public String getEndPointUrl() {
        // Without an application context there is no default, and Settings.getString gets null as
        // its fallback.
        String defaultUrl = ActivityManagerBase.getApplicationContext() == null
                ? null : ActivityManagerBase.getApplicationContext().getString(R.string.webservice_endpoint_url);
        return Settings.getString(ENDPOINT_URL_KEY, defaultUrl);
    }

    private String getPageUrl(String path) {
        Uri endpoint = Uri.parse(getEndPointUrl());
        // encodedPath replaces the whole endpoint path and clearQuery drops any query, while a
        // fragment is kept. For example, an endpoint with path api/v1 and a query gives the same
        // scheme and host with path /account/signin and no query.
        return endpoint.buildUpon().encodedPath(path).clearQuery().build().toString();
    }

    public String getSignInURL() {
        return getPageUrl("/account/signin");
    }

    public String getSupportURL() {
        return getPageUrl("/support");
    }

    public String getReferUrl() {
        return getPageUrl("/refer");
    }

    public String getReleaseNotesUrl() {
        return getPageUrl("/release-notes");
    }

    public String getPrivacyPolicyUrl() {
        return getPageUrl("/privacy-policy");
    }

    public String getTermsOfUseUrl() {
        return getPageUrl("/terms-of-use");
    }

    public String getSelfCheckoutHelpUrl() {
        return getPageUrl("/help/self-checkout");
    }

    public String getPAXSetupManualUrl() {
        return getPageUrl("/help/pax-setup");
    }

    public String getTeeSheetURL() {
        return getPageUrl("/tee-sheet");
    }

    public String getProductEditURL() {
        return getPageUrl("/inventory/products");
    }
}
