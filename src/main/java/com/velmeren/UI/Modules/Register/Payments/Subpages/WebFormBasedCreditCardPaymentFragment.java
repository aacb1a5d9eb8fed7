/*
 * Base for card payments run inside a WebView, where subclasses supply the JavaScript interface,
 * the WebViewClient, page loading and finalization. A five-value State decides which views are
 * visible. setState and the text setters ignore unchanged values and otherwise redraw through
 * invalidateView. Once the view exists, the flow prompts for tips, then loads the page. After a
 * subclass calls onTransactionCompleted, the signature is taken on a customer display, taken on
 * screen or skipped, and then finalizePayment runs.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Objects;

public abstract class WebFormBasedCreditCardPaymentFragment extends BaseCreditCardPaymentFragment {

    private WebView mWebView;
    private TextView mStatusTextView;
    private TextView mProcessingStatusTextView;
    private View mSignatureContainer;
    private SignatureView mSignatureView;
    private TextView mSignatureTotalTextView;
    private Button mRetryButton;

    private String mStatusText;
    private String mProcessingStatusText;

    /**
     * Defaults to true, and when false the on-screen signature container stays hidden and
     * onTransactionCompleted finalizes without a signature.
     */
    private boolean mIsSignatureEnabled = true;

    protected void setStatusText(int text) {
        setStatusText(LocalizationManager.getString(text));
    }

    protected void setStatusText(String text) {
        // Objects.equals handles null texts, and an unchanged text skips the redraw.
        if (Objects.equals(mStatusText, text)) {
            return;
        }

        mStatusText = text;
        invalidateView();
    }

    protected void setProcessingStatusText(String processingStatusText) {
        if (Objects.equals(mProcessingStatusText, processingStatusText)) {
            return;
        }

        this.mProcessingStatusText = processingStatusText;
        invalidateView();
    }

    protected boolean isSignatureEnabled() {
        return mIsSignatureEnabled;
    }

    protected void setSignatureEnabled(boolean mIsSignatureEnabled) {
        this.mIsSignatureEnabled = mIsSignatureEnabled;
    }

    /**
     * In invalidateView, DEFAULT shows the WebView and LOADING shows the status text. PROCESSING
     * shows the WebView and processing text, SIGNATURE shows the signature container if enabled,
     * and ERROR shows the status text and retry button.
     */
    protected enum State {
        DEFAULT,
        LOADING,
        PROCESSING,
        SIGNATURE,
        ERROR
    }

    /**
     * Null until the first setState, and while it is null invalidateView hides every state-driven
     * view.
     */
    protected State mState;

    public State getState() {
        return mState;
    }

    public void setState(final State state) {
        // Repeating the current state does nothing, so the ERROR blank-page load and the redraw
        // happen once per change.
        if (mState == state) {
            return;
        }

        // The state is stored before the activity check, so getState is correct even when the
        // fragment is detached.
        mState = state;

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == State.ERROR) {
                    // Loading a blank page in ERROR clears the payment page from the hidden
                    // WebView.
                    mWebView.loadUrl("about:blank");
                }

                invalidateView();
            }
        });
    }

    protected void invalidateView() {
        // Setters can run before onCreateView, when the view fields are still null, so the redraw
        // is skipped.
        if (getView() == null) {
            return;
        }

        boolean isDefaultState = mState == State.DEFAULT;
        boolean isLoadingState = mState == State.LOADING;
        boolean isProcessingState = mState == State.PROCESSING;
        boolean isSignatureState = mState == State.SIGNATURE;
        boolean isErrorState = mState == State.ERROR;

        mStatusTextView.setVisibility(isLoadingState || isErrorState ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(isDefaultState || isProcessingState ? View.VISIBLE : View.GONE);
        mProcessingStatusTextView.setVisibility(isProcessingState ? View.VISIBLE : View.GONE);
        mRetryButton.setVisibility(isErrorState ? View.VISIBLE : View.GONE);
        mSignatureContainer.setVisibility(isSignatureState && isSignatureEnabled() ? View.VISIBLE : View.GONE);

        // The total is recomputed on every redraw, so it reflects a tip set earlier.
        mSignatureTotalTextView.setText(Money.formatCurrency(getFullPaymentAmount()));

        mStatusTextView.setText(mStatusText);
        mProcessingStatusTextView.setText(mProcessingStatusText);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webpagebased_creditcard_payment, container, false);

        mWebView = view.findViewById(R.id.web_view);

        mStatusTextView = view.findViewById(R.id.status_text_view);
        mSignatureContainer = view.findViewById(R.id.signature_container);
        mSignatureView = view.findViewById(R.id.signature_view);
        mSignatureTotalTextView = view.findViewById(R.id.signature_total_text_view);
        mProcessingStatusTextView = view.findViewById(R.id.processing_status_text_view);

        mRetryButton = view.findViewById(R.id.retry_button);
        // A retry passes false, so it reloads the page without prompting for tips again.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiatePayment(false);
            }
        });

        mSignatureView.setListener(this);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is enabled and the interface attached here, before onViewCreated loads any
        // page.
        setupJavascriptInterface(mWebView);

        mWebView.setWebViewClient(getWebViewClient());

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first attempt passes true, so tips are asked for before the page loads.
        initiatePayment(true);
    }

    private void initiatePayment(boolean requestTipsIfNeeded) {
        // When promptForTips returns true, loading waits, and onTipsReceived loads the page later.
        if (requestTipsIfNeeded && promptForTips()) {
            return;
        }

        initiateWebPageLoading(mWebView);

        // For a voided original, the page is loaded but the state is not switched to DEFAULT.
        if (getOriginalPayment() != null && getOriginalPayment().isVoid()) {
            // No further action is required for voided payments
            return;
        }

        setState(State.DEFAULT);
    }

    @Override
    protected void onSignatureReceived(String signature) {
        super.onSignatureReceived(signature);
        setState(State.DEFAULT);
        finalizePayment();
    }

    @Override
    protected void onWaitingForTips() {
        setStatusText(R.string.waiting_for_tips);
        // The text is set before the state so the LOADING redraw shows the waiting message.
        setState(State.LOADING);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        setState(State.DEFAULT);
        initiateWebPageLoading(mWebView);
    }

    protected void onTransactionCompleted() {
        // With REQUIRE_SIGNATURE on, signature enabled and a display able to capture, the display
        // is switched to SIGNATURE and this page shows LOADING with a waiting text. Without such a
        // display, the on-screen SIGNATURE state is used. With the setting off, the signature is
        // cleared and the payment is finalized immediately.
        boolean isSignatureRequired = Settings.getBool("REQUIRE_SIGNATURE") && isSignatureEnabled();
        boolean areCustomerDisplaysAvailable = isSignatureRequired && DBCustomerDisplay.canCaptureSignature();

        State nextState = State.DEFAULT;
        if (areCustomerDisplaysAvailable) {
            getCustomerDisplay().pushState(CustomerDisplayServer.State.SIGNATURE);
            nextState = State.LOADING;
            setStatusText(R.string.cc_payment_waiting_for_signature);
        } else if (isSignatureRequired) {
            nextState = State.SIGNATURE;
        }

        // Display capture requires isSignatureRequired, so this test amounts to the signature not
        // being required.
        if (!areCustomerDisplaysAvailable && !isSignatureRequired) {
            setSignature(null);
            finalizePayment();
            return;
        }

        setState(nextState);
    }

    /**
     * Returns true if tips are enabled for this web-based payment method.
     */
    protected boolean isTipsEnabled() {
        // True here, and subclasses can override it.
        return true;
    }

    protected abstract void setupJavascriptInterface(WebView webView);

    protected abstract WebViewClient getWebViewClient();

    protected abstract void initiateWebPageLoading(WebView webView);

    protected abstract void finalizePayment();
}
