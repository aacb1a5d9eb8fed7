/*
 * Shows the last page of a self checkout and turns its four buttons into calls on the host's
 * EventListener. onCreateView finds the views and makes this fragment the click handler of each
 * button the layout has. onViewCreated then sets the localized thank-you title. onClick picks its
 * path by which button was pressed. The e-mail and phone paths first clean and check the typed
 * value, then report it and disable that one button so it can't send again; nothing is reported
 * while no listener is set.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The last page of a self checkout: thanks the customer and offers the receipt by e-mail, text or print.
 */
public class FinishFragment extends ICFragment implements View.OnClickListener {

    /**
     * The host gets the e-mail already trimmed and pattern-checked, and the phone already stripped
     * to digits and plus signs and known to be non-empty.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCloseButtonPressed();
        void onEmailButtonPressedWithEmail(String email);
        void onPhoneButtonPressedWithPhone(String phone);
        void onOrderPrintButtonPressed();
    }

    protected DBSelfCheckout mSelfCheckout;
    protected DBOrder mOrder;
    protected TextView mPageTitle;

    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private View mEmailButton;
    private View mPhoneButton;
    private View mPrintButton;
    private View mCloseButton;

    /**
     * Only stores the checkout and order and touches no view, so it may be called before the view
     * exists; this class itself reads neither field.
     */
    public void init(DBSelfCheckout selfCheckout, DBOrder order) {
        mSelfCheckout = selfCheckout;
        mOrder = order;
    }

    /**
     * A subclass may return another layout; if that layout lacks page_title_text_view, the title
     * is just skipped.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_self_checkout_finish;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        mPageTitle = (TextView) view.findViewById(R.id.page_title_text_view);
        mEmailEditText = (EditText) view.findViewById(R.id.email_edit_text);
        mPhoneEditText = (EditText) view.findViewById(R.id.phone_edit_text);
        mEmailButton = view.findViewById(R.id.email_button);
        mPhoneButton = view.findViewById(R.id.phone_button);
        mPrintButton = view.findViewById(R.id.print_button);
        mCloseButton = view.findViewById(R.id.close_button);

        // A layout may lack any of these buttons; findViewById then gives null and that button
        // gets no handler.
        for (View button : new View[]{mEmailButton, mPhoneButton, mPrintButton, mCloseButton}) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidatePageTitle();
    }

    protected void invalidatePageTitle() {
        // Returns early before the view exists or when the layout has no title view, so it may be
        // called at any point and then does nothing.
        if (getView() == null || mPageTitle == null) return;

        mPageTitle.setText(LocalizationManager.getString(R.string.selfcheckout_thankyou_title));
    }

    @Override
    public EventListener getListener() {
        // Narrowing cast: a listener set on this page that does not implement this EventListener
        // makes the call throw ClassCastException.
        return (EventListener) super.getListener();
    }

    @Override
    public void onClick(View view) {
        EventListener listener = getListener();
        if (listener == null) {
            return;
        }

        // Buttons are matched by identity against the fields found in onCreateView.
        if (view == mCloseButton) {
            listener.onCloseButtonPressed();
        } else if (view == mPrintButton) {
            listener.onOrderPrintButtonPressed();
        } else if (view == mEmailButton) {
            String email = mEmailEditText.getText().toString().trim();
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ICAlertDialog.toastError(R.string.email_format_incorrect);
                return;
            }
            listener.onEmailButtonPressedWithEmail(email);
            onReceiptSent(mEmailButton);
        } else if (view == mPhoneButton) {
            // Keeps only digits and plus signs, so '(555) 123-45' becomes '55512345'; text made
            // only of other characters ends empty and is refused with a toast.
            String phone = mPhoneEditText.getText().toString().replaceAll("[^0-9+]", "");
            if (TextUtils.isEmpty(phone)) {
                ICAlertDialog.toastError(R.string.phone_format_incorrect);
                return;
            }
            listener.onPhoneButtonPressedWithPhone(phone);
            onReceiptSent(mPhoneButton);
        }
    }

    /**
     * Runs only after the listener was told: disables just the button used, hides the keyboard and
     * confirms with a toast, while the other receipt buttons stay enabled.
     */
    private void onReceiptSent(View button) {
        button.setEnabled(false);
        hideKeyboard();
        ICAlertDialog.toastMessage(R.string.customer_display_receipt_has_been_sent);
    }
}
