/*
 * Runs a payment page on which an amount, and for some methods a code, is entered and then turned
 * into a payment. A numpad child fragment feeds amount changes into the requested amount. The
 * action button, the numpad's enter key or key input into the code field leads through validate()
 * to processPayment(), which subclasses override to build the payment differently. The State field
 * drives what invalidateView() shows: Wait and Tips lock the page, and Error keeps the message
 * visible. Errors set the state first and then write their text on the UI thread.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.FinancialNumpadFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * A payment page with an action button: the amount (and, where the method needs one, a code)
 * is entered, validated, turned into a payment and handed back to the container.
 */
public abstract class BaseProcessingPaymentFragment extends PaymentMethodPageFragment implements NumpadFragment.EventListener {
    /**
     * Wait and Tips both count as processing in invalidateView(); Error only stops the error text
     * being hidden, and Default unlocks the page.
     */
    public enum State {
        Default,
        Wait,
        Tips,
        Error
    }

    private State mState = State.Default;
    /**
     * When false, the numpad container is hidden and showNumpad() creates no numpad.
     */
    private boolean mIsInputSupported = true;

    protected TextView mErrorTextView;
    protected EditText mCodeEditText;
    protected Button mActionButton;
    protected Button mCancelButton;
    protected ProgressBar mProgressBar;
    protected View mNumpadContainer;
    protected NumpadFragment mNumpadFragment;

    protected int getLayoutResId() {
        return R.layout.fragment_base_processing_payment;
    }

    protected State getState() {
        return mState;
    }

    /**
     * The state is stored at once on the caller's thread, but the redraw is posted to the UI
     * thread, so this may be called from background callbacks. With no activity attached, the
     * state is still kept and is only drawn at the next invalidateView().
     */
    protected void setState(State state) {
        mState = state;
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    invalidateView();
                }
            }
        });
    }

    /**
     * This redraws directly, not through runOnUiThread, so it has to be called on the UI thread
     * once the view exists. Turning input on after onViewCreated only shows the container, because
     * the numpad is created only in showNumpad().
     */
    protected void setInputSupported(boolean inputSupported) {
        mIsInputSupported = inputSupported;
        if (getView() != null) {
            invalidateView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        mPaymentTitleTextView = view.findViewById(R.id.payment_title_text_view);
        mPaymentTotalTextView = view.findViewById(R.id.payment_total_text_view);
        mErrorTextView = view.findViewById(R.id.error_text_view);
        mCodeEditText = view.findViewById(R.id.code_edit_text);
        mActionButton = view.findViewById(R.id.action_button);
        mCancelButton = view.findViewById(R.id.cancel_button);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mNumpadContainer = view.findViewById(R.id.numpad_container);

        // The base hint is 0, so the code field shows only on pages whose subclass supplies a
        // hint; everything else that checks the field tests its visibility.
        if (mCodeEditText != null) {
            int hint = getHintForCodeField();
            if (hint != 0) {
                mCodeEditText.setHint(hint);
            } else {
                mCodeEditText.setVisibility(View.GONE);
            }
        }

        if (mActionButton != null) {
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionButtonPressed();
                }
            });
        }

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestToCancelPayment();
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The numpad is attached before subclass setup and before the first redraw, so both can
        // already see mNumpadFragment.
        showNumpad();
        performAdditionalSetup(view);
        invalidateView();
    }

    protected void performAdditionalSetup(View view) {
        // override point
    }

    protected void showNumpad() {
        if (mNumpadContainer == null || !mIsInputSupported) {
            return;
        }

        mNumpadFragment = new FinancialNumpadFragment();
        mNumpadFragment.setShowEnterButton(false);
        mNumpadFragment.setListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.numpad_container, mNumpadFragment).commit();
        // The numpad always shows a positive figure; onNumpadValueChanged puts the refund sign
        // back.
        mNumpadFragment.setValue(Math.abs(getRequestedPaymentAmount()));
    }

    protected void invalidateView() {
        boolean isProcessing = mState == State.Wait || mState == State.Tips;

        // The error text is never made visible here; only reportError() shows it, and any later
        // state other than Error hides it again.
        if (mErrorTextView != null && mState != State.Error) {
            mErrorTextView.setVisibility(View.INVISIBLE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isProcessing ? View.VISIBLE : View.INVISIBLE);
        }
        if (mCancelButton != null) {
            mCancelButton.setVisibility(isProcessing ? View.INVISIBLE : View.VISIBLE);
        }
        if (mActionButton != null) {
            mActionButton.setEnabled(!isProcessing);
            // The label is reset only when the page is idle, so text set while processing is left
            // in place.
            if (!isProcessing) {
                mActionButton.setText(R.string.app_general_add_payment);
            }
        }
        if (mNumpadContainer != null) {
            mNumpadContainer.setVisibility(mIsInputSupported ? View.VISIBLE : View.GONE);
            mNumpadContainer.setEnabled(!isProcessing);
        }

        updateTitle();
    }

    protected void onActionButtonPressed() {
        hideKeyboard();

        // This zero check runs before validate(), so even subclasses whose validate() ignores the
        // amount reject a zero payment with this message.
        if (getRequestedPaymentAmount() == 0) {
            reportError(R.string.zero_payments_are_not_allowed);
            return;
        }

        // A subclass validate() may already have called reportError(); the code-field error below
        // is added on top only when that field is visible.
        if (!validate()) {
            showFailedValidationState();
            return;
        }

        processPayment();
    }

    public boolean validate() {
        return getRequestedPaymentAmount() != 0;
    }

    public void processPayment() {
        onPaymentPrepared(preparePayment(getFullPaymentAmount()));
    }

    protected void onPaymentPrepared(DBPayment payment) {
        setState(State.Default);
        notifyListenerOfFinishedPayment(payment);
    }

    /**
     * The hint text is reused as the error message, so this needs getHintForCodeField() to be
     * non-zero whenever the field is visible, and onCreateView() only shows it then.
     */
    protected void showFailedValidationState() {
        if (mCodeEditText != null && mCodeEditText.getVisibility() == View.VISIBLE) {
            mCodeEditText.setError(LocalizationManager.getString(getHintForCodeField()));
            mCodeEditText.requestFocus();
        }
    }

    protected void reportError(int messageResId) {
        reportError(LocalizationManager.getString(messageResId));
    }

    /**
     * The Error state is set before the activity check, so the page still leaves Wait or Tips when
     * the fragment is detached, even though no message can be shown.
     */
    protected void reportError(final String message) {
        setState(State.Error);
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mErrorTextView != null) {
                    mErrorTextView.setText(message);
                    mErrorTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The entered code without spaces; card track data is cut down to the account number.
     */
    protected String getPureCode() {
        // Null means the page has no code field; an empty entry gives an empty string instead.
        if (mCodeEditText == null) {
            return null;
        }

        String code = mCodeEditText.getText().toString().trim();
        // For example, ";1234=5678?" loses the ';' and is cut at '=' to "1234". "%B1234
        // 5678^NAME^" loses "%B", is cut at the first '^' and has its spaces removed, giving
        // "12345678".
        if (code.startsWith("%B") || code.startsWith(";")) {
            code = code.substring(code.startsWith(";") ? 1 : 2);
            int end = code.length();
            for (char separator : new char[] {'^', '=', '?'}) {
                int index = code.indexOf(separator);
                if (index != -1 && index < end) {
                    end = index;
                }
            }
            code = code.substring(0, end);
        }

        return TextUtils.isEmpty(code) ? code : code.replace(" ", "");
    }

    protected int getHintForCodeField() {
        return 0;
    }

    protected String getIconForCodeField() {
        return null;
    }

    @Override
    protected void onKeyInputReceived(String inputText) {
        // Key input reaches the payment only when the code field is shown. This skips
        // onActionButtonPressed(), so a failed check here puts no error on the field.
        if (mCodeEditText != null && mCodeEditText.getVisibility() == View.VISIBLE) {
            mCodeEditText.setText(inputText);
            if (validate()) {
                processPayment();
            }
        }
    }

    // NumpadFragment.EventListener

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        onActionButtonPressed();
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number newValue) {
        // The amount is rounded to cents before it is stored; on a refund a numpad value of 12.50
        // is stored as -12.50.
        double amount = Money.roundToCents(newValue.doubleValue());
        setRequestedPaymentAmount(isRefund() ? -Math.abs(amount) : amount);
        updateNavigationBarTitle();
        updateTitle();
    }
}
