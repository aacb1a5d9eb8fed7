/*
 * Collects a phone number, or a longer account or card number, from an embedded numpad and mirrors
 * the numpad value into a clearable edit text, formatted for display. When enter is pressed, the
 * digits are checked with a length validator if DBLoyaltyProgram.isSynergy() is true and with the
 * phone validator otherwise; valid input clears the screen and goes to the listener. The setters
 * store their value in a field and apply it only when the view exists, and onViewCreated replays
 * every stored value, so they can be called at any point in the lifecycle. Locking disables the
 * numpad and detaches the edit text's clear listener.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayPhoneNumberInputFragment extends ICFragment implements NumpadFragment.EventListener,
        NumpadFragment.KeyEventListener, ClearableEditText.Listener {

    /**
     * Digit counts above this switch the display to card formatting; it is also the lower bound of
     * the length validator.
     */
    public static final int MIN_PHONE_NUMBER_LENGTH = 10;
    /**
     * Caps how many digits the numpad accepts and is the upper bound of the length validator.
     */
    public static final int MAX_PHONE_NUMBER_LENGTH = 16;

    private ImageView mLogoImageView;
    private TextView mEnterPhoneTextView;
    private ClearableEditText mPhoneNumberEditText;
    /**
     * One numpad instance lives as long as this fragment and is placed into each newly created
     * view in onCreateView.
     */
    private NumpadFragment mPhoneNumpadFragment = new NumpadFragment(R.layout.fragment_customer_display_phone_numpad);
    private int mLogoRes;
    private int mEnterPhoneMessageRes = R.string.empty;
    private boolean mLocked;
    private View mCloseButton;
    private boolean mShowCloseButton;

    private Validator<String> mPhoneValidator = new PhoneNumberValidator(true);
    private Validator<String> mLengthValidator = new StringLengthValidator(true, MIN_PHONE_NUMBER_LENGTH, MAX_PHONE_NUMBER_LENGTH);

    /**
     * onPhoneEntering fires on every numpad key, onPhoneEntered only with digits that passed
     * validation, and onClosePhoneNumberInput when the close button is tapped.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onPhoneEntered(String phoneNumber);
        void onPhoneEntering();
        void onClosePhoneNumberInput();
    }

    /**
     * Kept in a field so onViewCreated can apply it when this is called before the view exists.
     */
    public void setLogoRes(int res) {
        mLogoRes = res;
        if (mLogoImageView != null) {
            mLogoImageView.setImageResource(mLogoRes);
        }
    }

    public void setEnterPhoneMessageRes(int res) {
        mEnterPhoneMessageRes = res;
        if (mEnterPhoneTextView != null) {
            mEnterPhoneTextView.setText(mEnterPhoneMessageRes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_phone_input, container, false);

        mLogoImageView = (ImageView) view.findViewById(R.id.logo_image_view);
        mEnterPhoneTextView = (TextView) view.findViewById(R.id.enter_phone_message_text_view);
        mPhoneNumberEditText = (ClearableEditText) view.findViewById(R.id.phone_input_edit_text);
        mCloseButton = view.findViewById(R.id.close_button);

        // Registering this fragment makes the clear icon call didClearText, which resets the
        // numpad so the next key starts from an empty number.
        mPhoneNumberEditText.setShowClearIconWhenNotInFocus(true);
        mPhoneNumberEditText.setListener(this);

        mPhoneNumpadFragment.setListener(this);
        mPhoneNumpadFragment.setStyle(NumpadFragment.Style.PHONE_NUMBER);
        mPhoneNumpadFragment.setValueMaxLength(MAX_PHONE_NUMBER_LENGTH);
        // Replacing the container's content attaches the shared numpad to the view that was just
        // inflated.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.phone_numpad_container, mPhoneNumpadFragment)
                .commit();

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onClosePhoneNumberInput();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLogoRes(mLogoRes);
        setEnterPhoneMessageRes(mEnterPhoneMessageRes);
        setLocked(mLocked);
        // INVISIBLE rather than GONE keeps the close button's space in the layout when it is
        // hidden.
        mCloseButton.setVisibility(mShowCloseButton ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void didClearText() {
        // Keeps the numpad value in step with the emptied text field.
        mPhoneNumpadFragment.setValue(0);
    }

    /**
     * Returns early when there is no view; otherwise it empties both the field and the numpad
     * value.
     */
    public void clear() {
        if (getView() == null) return;
        mPhoneNumberEditText.getText().clear();
        mPhoneNumpadFragment.setValue(0.0f);
    }

    /**
     * The flag is stored first so onViewCreated can reapply it once the view exists.
     */
    public void setLocked(boolean locked) {
        mLocked = locked;

        if(getView() == null) return;

        mPhoneNumpadFragment.setEnabled(!mLocked);
        // Removing the listener while locked stops the clear icon from resetting the numpad.
        mPhoneNumberEditText.setListener(mLocked ? null : this);
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // The numpad holds the digits as a number, and zero stands for no input, so it becomes an
        // empty string.
        String phoneDigits = String.valueOf(value.longValue());
        if (phoneDigits.equals("0")) {
            phoneDigits = "";
        }

        // Eleven digits, such as 12345678901, get card formatting and a card icon; ten or fewer
        // get phone formatting and a phone icon.
        if (phoneDigits.length() > MIN_PHONE_NUMBER_LENGTH) {
            mPhoneNumberEditText.setText(LocalizationManager.formatCardNumber(phoneDigits));
            mPhoneNumberEditText.setIconString("ic_credit_card");
        } else {
            mPhoneNumberEditText.setText(LocalizationManager.formatPhoneNumber(phoneDigits));
            mPhoneNumberEditText.setIconString("ic_phone_android");
        }
    }

    @Override
    public void onNumpadDidPressKey(NumpadFragment numpadFragment, NumpadFragment.ButtonCode buttonCode) {
        if (getListener() != null) {
            getListener().onPhoneEntering();
        }
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        if (getListener() == null) {
            return;
        }
        // Digits come from the numpad value rather than the edit text, so display formatting never
        // reaches the validators; an empty numpad yields "0".
        String phoneDigits = String.valueOf(numpadFragment.getValue().longValue());
        Integer errorTextResource = null;
        boolean isSynergyEnabled = DBLoyaltyProgram.isSynergy();
        int animationId = R.anim.default_shake;
        if (isSynergyEnabled && !mLengthValidator.validate(phoneDigits)) {
            errorTextResource = R.string.rewards_account_format_incorrect;
        } else if(!isSynergyEnabled && !mPhoneValidator.validate(phoneDigits)) {
            errorTextResource = R.string.phone_format_incorrect;
        }
        // Invalid input shows an error toast, shakes the field and leaves the entry in place for
        // correction.
        if (null != errorTextResource) {
            ICAlertDialog.toastError(LocalizationManager.getString(errorTextResource));
            Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);
            mPhoneNumberEditText.startAnimation(animation);
        } else {
            // The input is cleared before the listener is told, so the screen is empty when the
            // listener reacts.
            clear();
            getListener().onPhoneEntered(phoneDigits);
        }
    }

    @Override
    public DisplayPhoneNumberInputFragment.EventListener getListener() {
        return (DisplayPhoneNumberInputFragment.EventListener) super.getListener();
    }

    /**
     * Applied right away if the button exists; otherwise onViewCreated applies the stored flag.
     */
    public void setShowCloseButton(boolean showCloseButton) {
        mShowCloseButton = showCloseButton;
        if(mCloseButton != null) {
            mCloseButton.setVisibility(mShowCloseButton ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
