/*
 * Module detail screen made of one WebView created in code. onCreateView builds it with JavaScript
 * and DOM storage on. It forwards the client's URL interception and page start and finish events
 * to overridable hooks. onViewCreated loads getDefaultUrl, and onDestroyView destroys the view.
 * Every navigation helper checks for a live view first, so they do nothing before onCreateView or
 * after onDestroyView.
 */
package com.velmeren.UI.Shared.Components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmeren.UI.Modules.ModuleDetailFragment;

/**
 * A module page that is a web page: it opens its default URL and keeps navigation inside itself.
 */
public abstract class WebViewBasedModuleDetailFragment extends ModuleDetailFragment {

    private WebView mWebView;

    protected abstract String getDefaultUrl();

    /**
     * Returning false lets the WebView load each link itself, so navigation stays inside it;
     * subclasses return true for URLs they handle.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    protected void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    protected void onPageStarted(WebView view, String url) {
    }

    protected void onPageFinished(WebView view, String url) {
    }

    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView != null && mWebView.canGoForward();
    }

    public void goBack() {
        // canGoBack includes the null check, so mWebView is set whenever goBack runs here.
        if (canGoBack()) mWebView.goBack();
    }

    public void goForward() {
        if (canGoForward()) mWebView.goForward();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        // The lint warning about enabling JavaScript is silenced by the annotation above; DOM
        // storage lets pages keep local data.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebViewBasedModuleDetailFragment.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebViewBasedModuleDetailFragment.this.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewBasedModuleDetailFragment.this.onPageFinished(view, url);
            }
        });
        return mWebView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getDefaultUrl();
        // A null default URL leaves the page blank until a subclass calls loadUrl.
        if (url != null) {
            loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Nulling the field after destroy makes canGoBack and canGoForward return false and
            // loadUrl do nothing until a new view is made.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
