/*
 * Hosts a WebView that loads a URL or, when the URL is empty, an HTML string, and hides a
 * please-wait label once a page finishes. The URL or HTML must be set before onCreateView, because
 * loading happens only there; reload refreshes the WebView once it exists.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class InfoWebViewFragment extends ICFragment {
    private String mUrl;
    private String mHtml;
    private WebView mWebView;
    private TextView mWaitTextView;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setHtml(String html) {
        mHtml = html;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        mWebView = rootView.findViewById(R.id.support_web_view);
        mWaitTextView = rootView.findViewById(R.id.please_wait_text_view);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // Every finished load, including reloads, hides the wait text, and nothing here shows it
        // again.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWaitTextView.setVisibility(View.GONE);
            }
        });

        // A null or empty URL falls back to mHtml; if that is also unset, loadData receives null.
        if(!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
        else {
            mWebView.loadData(mHtml, "text/html", "UTF-8");
        }

        return rootView;
    }

    public void reload() {
        if(mWebView == null) {
            return;
        }

        mWebView.reload();
    }
}
