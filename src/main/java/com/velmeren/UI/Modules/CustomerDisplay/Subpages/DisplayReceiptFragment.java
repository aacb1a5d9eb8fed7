/*
 * Runs the receipt step after payment: it shows the total paid and lets the customer choose no
 * receipt, a printed receipt, an emailed receipt or an SMS receipt. Each choice builds a
 * CustomerDisplayReceiptOptions, sends it with the order through the CustomerDisplayClient
 * singleton, and then tells the listener the order is complete. Tapping the phone field swaps the
 * receipt buttons for a numpad. mCustomerPhone holds the raw digits, while the field shows a
 * redacted or formatted version. When the company has loyalty enabled and a phone is known, every
 * send also carries that phone with a loyalty sign-up.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayReceiptFragment extends ICFragment implements NumpadFragment.EventListener  {
    private TextView mTotalTextView;
    private OrderInfo mOrderInfo;
    private EditText mPhoneInputEditText, mEmailInputEditText;
    private Button mEmailButton, mPhoneButton, mNoReceiptButton, mPrintReceiptButton;
    private View mPhoneInputContainer, mEmailInputContainer, mReceiptButtonsContainer, mNumpadContainer;
    /**
     * Raw digits taken from the customer info or typed on the numpad; null when no customer phone
     * is known.
     */
    private String mCustomerPhone;
    private NumpadFragment mNumpadFragment;
    /**
     * Recomputed by invalidateView and read by dismissNumberPad to decide whether to bring back
     * the email row.
     */
    private boolean mCustomerHasEmail;
    private Validator<String> mPhoneValidator = new PhoneNumberValidator(true);

    public interface EventListener extends ICFragment.EventListener {
        void onOrderComplete();
    }

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    /**
     * orderInfo must not be null because its customer info is read right away; this also replaces
     * any phone already typed with the customer's stored cell phone.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        CustomerInfo customerInfo = mOrderInfo.getCustomerInfo();
        mCustomerPhone = customerInfo != null ? customerInfo.getCustomerCellPhone() : null;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_receipt_fragment, container, false);
        mTotalTextView = (TextView) view.findViewById(R.id.total_text_view);
        mPhoneInputEditText = (EditText) view.findViewById(R.id.phone_input_edit_text);
        mEmailInputEditText = (EditText) view.findViewById(R.id.email_input_edit_text);
        mEmailButton = (Button) view.findViewById(R.id.email_button);
        mPhoneButton = (Button) view.findViewById(R.id.phone_button);
        mPhoneInputContainer = view.findViewById(R.id.phone_input_container);
        mEmailInputContainer = view.findViewById(R.id.email_input_container);
        mReceiptButtonsContainer = view.findViewById(R.id.receipt_buttons_container);
        mNoReceiptButton = (Button)view.findViewById(R.id.no_receipt_button);
        mPrintReceiptButton = (Button)view.findViewById(R.id.print_receipt_button);
        mNumpadContainer = view.findViewById(R.id.numpadContainer);

        mEmailButton.setOnClickListener(onEmailButtonClickListener);
        mPhoneButton.setOnClickListener(onPhoneButtonClickListener);
        mNoReceiptButton.setOnClickListener(mNoReceiptButtonClickListener);
        mPrintReceiptButton.setOnClickListener(mPrintReceiptButtonClickListener);

        mPhoneInputEditText.setTypeface(Typeface.DEFAULT);
        // The transformation returns the text unchanged, so the field shows exactly the string
        // passed to setText.
        mPhoneInputEditText.setTransformationMethod(new TransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence charSequence, View view) {
                return charSequence;
            }
            @Override
            public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {
            }
        });

        mPhoneInputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhoneNumberFieldClicked();
            }
        });
        return view;
    }

    private void onPhoneNumberFieldClicked(){
        // An input type of 0 is TYPE_NULL, which onPhoneButtonPressed sets after an SMS receipt is
        // sent, so the sent number cannot be reopened for editing.
        if(mPhoneInputEditText.getInputType() == 0) {
            return;
        }

        mReceiptButtonsContainer.setVisibility(View.GONE);
        mEmailInputContainer.setVisibility(View.GONE);
        mNumpadContainer.setVisibility(View.VISIBLE);

        // The stored or redacted number is discarded so entry starts from empty.
        mCustomerPhone = null;
        mPhoneInputEditText.getText().clear();

        // A fresh numpad is built on each open, and its enter button, titled as a close action,
        // dismisses it through onNumpadDidPressEnter.
        mNumpadFragment = new NumpadFragment(R.layout.fragment_customer_display_receipt_numpad_phone);
        mNumpadFragment.setShowEnterButton(true);
        mNumpadFragment.setEnterButtonTitle(LocaleHelper.CLOSE);
        mNumpadFragment.setStyle(NumpadFragment.Style.PHONE_NUMBER);
        mNumpadFragment.setListener(this);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.numpadContainer, mNumpadFragment)
                .commit();
    }

    /**
     * Brings back the receipt buttons, shows the email row only for customers with an email, and
     * removes the numpad so the next tap builds a new one.
     */
    private void dismissNumberPad(){
        mReceiptButtonsContainer.setVisibility(View.VISIBLE);
        mEmailInputContainer.setVisibility(!mCustomerHasEmail ? View.GONE : View.VISIBLE);
        mNumpadContainer.setVisibility(View.GONE);
        if (mNumpadFragment != null && getFragmentManager() != null){
            getChildFragmentManager().beginTransaction().remove(mNumpadFragment).commit();
            mNumpadFragment = null;
        }
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // A numpad value of 5551234567 stores "5551234567" raw and shows the formatted version; a
        // value of 0 stores an empty string.
        String phoneDigits = String.valueOf(value.longValue());
        if (phoneDigits.equals("0")) {
            phoneDigits = "";
        }
        mCustomerPhone = phoneDigits;
        mPhoneInputEditText.setText(LocalizationManager.formatPhoneNumber(phoneDigits));
        // Moves the cursor to the end of the newly set text.
        mPhoneInputEditText.setSelection(mPhoneInputEditText.getText().length());
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        dismissNumberPad();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Redraws here because setOrderInfo may have run before the view existed, when
        // invalidateView had nothing to fill.
        invalidateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    private void sendReceiptOptionsToServer(CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions){
        DBCompany company = DBCompany.currentCompany();
        if(company != null && company.isLoyaltyProgramEnabled()
                && !TextUtils.isEmpty(mCustomerPhone) && !TextUtils.isEmpty(mCustomerPhone)) {
            receiptOptions.phone = mCustomerPhone;
            receiptOptions.signUpForLoyalty = true;
        }
        CustomerDisplayClient.getInstance().sendReceiptOptions(mOrderInfo, receiptOptions);
    }

    private View.OnClickListener mNoReceiptButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
            // Marks the choice as no receipt, sends it and completes the order in one tap.
            receiptOptions.noReceipt = true;
            sendReceiptOptionsToServer(receiptOptions);
            notifyAboutOrderComplete();
        }
    };

    private View.OnClickListener mPrintReceiptButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
            receiptOptions.printReceipt = true;
            sendReceiptOptionsToServer(receiptOptions);
            notifyAboutOrderComplete();
        }
    };

    /**
     * Rebuilds the screen from the current company settings and order: the SMS row appears only
     * when SMS receipts are enabled, and the email row only when the customer has an email, which
     * is prefilled.
     */
    public void invalidateView(){
        final OrderInfo orderInfo = this.getOrderInfo();
        if (this.getView() != null && orderInfo != null) {
            final DBCompany company = DBCompany.currentCompany();
            final CustomerInfo customerInfo = orderInfo.getCustomerInfo();

            final boolean canReceiveSms = company != null && company.isSmsReceiptsEnabled();
            mCustomerHasEmail = customerInfo != null && !TextUtils.isEmpty(customerInfo.getCustomerEmail());

            if(mCustomerHasEmail) {
                mEmailInputEditText.setText(customerInfo.getCustomerEmail());
            }
            // The field shows a redacted phone while mCustomerPhone keeps the raw digits used for
            // sending.
            mPhoneInputEditText.setText(LocalizationManager.redactPhoneNumber(mCustomerPhone));
            mPhoneInputContainer.setVisibility(canReceiveSms ? View.VISIBLE : View.GONE);
            mEmailInputContainer.setVisibility(mCustomerHasEmail ? View.VISIBLE : View.GONE);

            // The total paid is the order total plus the tip.
            mTotalTextView.setText(getString(R.string.customer_display_total_paid, Money.formatCurrency(orderInfo.getTotal() + orderInfo.getTipAmount())));
            // Hides the print choice when the order prints its receipt automatically.
            mPrintReceiptButton.setVisibility(orderInfo.isAutoPrintReceiptEnabled() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sends the phone and the email together, with the email set to null when it fails validation;
     * pressing the phone button therefore also sends a valid prefilled email.
     */
    private void sendValidContactDetails(){
        String email = mEmailInputEditText.getText().toString();
        email = !LocalizationManager.validateEmail(email) ? null : email;
        CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
        receiptOptions.phone = mCustomerPhone;
        receiptOptions.email = email;
        sendReceiptOptionsToServer(receiptOptions);
        notifyAboutOrderComplete();
    }

    private View.OnClickListener onEmailButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onEmailButtonPressed();
        }
    };

    private View.OnClickListener onPhoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPhoneButtonPressed();
        }
    };

    /**
     * An invalid email shakes the row, shows a toast and sends nothing; a valid one sends and
     * completes the order first, then shows a disabled check button and a sent message in the
     * field.
     */
    private void onEmailButtonPressed(){
        if (!LocalizationManager.validateEmail(mEmailInputEditText.getText().toString())) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
            mEmailInputContainer.startAnimation(animation);
            ICAlertDialog.toastError(R.string.email_format_incorrect);
            return;
        }
        sendValidContactDetails();

        mEmailButton.setText(R.string.ic_check);
        mEmailButton.setTextSize(30);
        mEmailButton.setEnabled(false);
        mEmailInputEditText.setText(R.string.customer_display_receipt_has_been_sent);

        hideKeyboard();
    }

    private void onPhoneButtonPressed(){
        // Validation runs on the raw digits in mCustomerPhone, not on the formatted or redacted
        // text shown in the field.
        if (!mPhoneValidator.validate(mCustomerPhone)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.phone_format_incorrect));
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
            mPhoneInputContainer.startAnimation(animation);
            return;
        }
        sendValidContactDetails();

        mPhoneButton.setText(R.string.ic_check);
        mPhoneButton.setTextSize(50);
        mPhoneButton.setEnabled(false);
        mPhoneInputEditText.setText(R.string.customer_display_receipt_has_been_sent);
        // TYPE_NULL makes onPhoneNumberFieldClicked return early from now on.
        mPhoneInputEditText.setInputType(InputType.TYPE_NULL);

        dismissNumberPad();
    }

    /**
     * The order completion callback is skipped when no listener is attached.
     */
    private void notifyAboutOrderComplete(){
        if (getListener() != null) {
            getListener().onOrderComplete();
        }
    }
    @Override
    public DisplayReceiptFragment.EventListener getListener() {
        return (DisplayReceiptFragment.EventListener) super.getListener();
    }
}
