package com.velmeren.UI.Modules.BackOffice;

import android.webkit.WebView;

import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;

public class BackOfficeFragment extends WebViewBasedModuleDetailFragment {
    public static final String PLATFORM = "?platform=4&device=iPad";

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.endsWith(PLATFORM)) {
            loadUrl(url + PLATFORM);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected String getDefaultUrl() {
        return Webservice.getInstance().getSignInURL();
    }
}
