/*
 * Shows a web page inside the module, starting from the web service's sign-in URL, and makes sure
 * every page it navigates to carries the platform query parameters. When a URL lacks them, the URL
 * is rewritten and reloaded instead. Page start and finish events go to the fragment's listener
 * only when that listener implements the nested EventListener.
 */
package com.velmeren.UI.Modules.BackOffice;

import android.webkit.WebView;

import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class BackOfficeFragment extends WebViewBasedModuleDetailFragment {
    public static final String PLATFORM = "?platform=4&device=iPad";

    public interface EventListener extends ICFragment.EventListener {
        void onWebPageWillLoad(BackOfficeFragment fragment, String url);
        void onWebPageDidLoad(BackOfficeFragment fragment, String url);
    }

    @Override
    protected void onPageStarted(WebView view, String url) {
        super.onPageStarted(view, url);
        if (getListener() instanceof EventListener) {
            ((EventListener) getListener()).onWebPageWillLoad(this, url);
        }
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (getListener() instanceof EventListener) {
            ((EventListener) getListener()).onWebPageDidLoad(this, url);
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.contains(PLATFORM.substring(1))) {
            int hash = url.indexOf('#');
            String base = hash < 0 ? url : url.substring(0, hash);
            String fragment = hash < 0 ? "" : url.substring(hash);
            String separator = base.indexOf('?') < 0 ? "?" : "&";
            loadUrl(base + separator + PLATFORM.substring(1) + fragment);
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
