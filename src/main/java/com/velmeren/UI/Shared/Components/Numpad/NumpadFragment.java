/*
 * Keeps the typed digits in a string buffer with a separate sign flag. getValue turns them into a
 * number by moving the decimal point left by the fractional part length, and formatValue renders
 * that number according to the style. Each button found in the layout goes through onClick to
 * pressKey. pressKey tells a KeyEventListener first, then changes the buffer, redraws through
 * invalidateView, and reports the new value to an EventListener obtained from getListener. Setters
 * may run before the view exists: invalidateView does nothing until then, and onViewCreated
 * applies the stored state.
 */
package com.velmeren.UI.Shared.Components.Numpad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.math.BigDecimal;

/**
 * A keypad that edits a number the way a register does: digits are appended to a buffer and the
 * last fractional-part-length digits are the fraction (with 2, typing 1, 2, 5 gives 1.25).
 */
public class NumpadFragment extends ICFragment implements View.OnClickListener {

    public enum Style {
        FINANCIAL,
        QUANTITY,
        CARD_NUMBER,
        PHONE_NUMBER
    }

    /**
     * DIGIT_0 to DIGIT_9 must stay first and in order, because their ordinals 0 to 9 serve as the
     * index into DIGIT_BUTTON_IDS and as the digit appended to the buffer.
     */
    public enum ButtonCode {
        DIGIT_0, DIGIT_1, DIGIT_2, DIGIT_3, DIGIT_4, DIGIT_5, DIGIT_6, DIGIT_7, DIGIT_8, DIGIT_9,
        CLEAR, BACKSPACE, PLUS_MINUS, ENTER
    }

    public interface EventListener extends ICFragment.EventListener {
        void onNumpadValueChanged(NumpadFragment numpadFragment, Number value);
        void onNumpadDidPressEnter(NumpadFragment numpadFragment);
    }

    public interface KeyEventListener {
        void onNumpadDidPressKey(NumpadFragment numpadFragment, ButtonCode buttonCode);
    }

    /**
     * Position i must hold the button for digit i, since onClick maps a matched index straight to
     * ButtonCode.values()[i].
     */
    private static final int[] DIGIT_BUTTON_IDS = {
            R.id.numpad_button_0, R.id.numpad_button_1, R.id.numpad_button_2, R.id.numpad_button_3,
            R.id.numpad_button_4, R.id.numpad_button_5, R.id.numpad_button_6, R.id.numpad_button_7,
            R.id.numpad_button_8, R.id.numpad_button_9
    };

    /**
     * A custom layout can use any subset of the button ids, because setClickListener and
     * invalidateView skip ids they do not find.
     */
    private final int mLayoutResourceId;
    private final StringBuilder mValueStringBuffer = new StringBuilder();
    private boolean mNegative;
    private int mFractionalPartLength = 2;
    /**
     * Counts buffer digits only; the sign and decimal point are not counted.
     */
    private int mValueMaxLength = 12;
    private Style mStyle = Style.FINANCIAL;
    private String mTitle;
    private String mEnterButtonTitle;
    private boolean mShowEnterButton = true;
    private boolean mShowPlusMinusButton = true;
    private boolean mEnabled = true;

    public NumpadFragment() {
        this(R.layout.fragment_numpad);
    }

    public NumpadFragment(int layoutResourceId) {
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutResourceId, container, false);

        for (int id : DIGIT_BUTTON_IDS) {
            setClickListener(view, id);
        }
        setClickListener(view, R.id.numpad_button_clear);
        setClickListener(view, R.id.numpad_button_backspace);
        setClickListener(view, R.id.numpad_button_plus_minus);
        setClickListener(view, R.id.numpad_button_enter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void setClickListener(View root, int id) {
        View button = root.findViewById(id);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        invalidateView();
    }

    public void setStyle(Style style) {
        mStyle = style;
        // Any style other than FINANCIAL forces a fraction length of 0. FinancialNumpadFragment
        // therefore sets its style before setting a length of 2.
        if (style != Style.FINANCIAL) {
            mFractionalPartLength = 0;
        }
        invalidateView();
    }

    public void setFractionalPartLength(int fractionalPartLength) {
        // A negative length is clamped to 0.
        mFractionalPartLength = Math.max(0, fractionalPartLength);
        invalidateView();
    }

    public void setValueMaxLength(int valueMaxLength) {
        mValueMaxLength = valueMaxLength;
        // Trims trailing digits, so "12345" with a maximum of 3 becomes "123". Listeners are not
        // notified.
        if (mValueStringBuffer.length() > valueMaxLength) {
            mValueStringBuffer.setLength(valueMaxLength);
        }
        invalidateView();
    }

    public void setShowEnterButton(boolean showEnterButton) {
        mShowEnterButton = showEnterButton;
        invalidateView();
    }

    public void setShowPlusMinusButton(boolean showPlusMinusButton) {
        mShowPlusMinusButton = showPlusMinusButton;
        invalidateView();
    }

    public void setEnterButtonTitle(String enterButtonTitle) {
        mEnterButtonTitle = enterButtonTitle;
        invalidateView();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        enableView(enabled);
    }

    public Number getValue() {
        // With a length of 2, the buffer "125" gives 1.25 and an empty buffer gives 0. The result
        // is a Long when the length is 0 and a Double otherwise.
        BigDecimal value = mValueStringBuffer.length() == 0
                ? BigDecimal.ZERO
                : new BigDecimal(mValueStringBuffer.toString()).movePointLeft(mFractionalPartLength);
        if (mNegative) {
            value = value.negate();
        }
        if (mFractionalPartLength == 0) {
            return value.longValue();
        }
        return value.doubleValue();
    }

    public void setValue(double value) {
        mNegative = value < 0;
        // setValue(-3.456) with a length of 2 sets the sign, shifts 3.456 to 345.6, and rounds
        // half up to 346, so the buffer is "346" and the value is −3.46. A zero value leaves the
        // buffer empty, like the initial state.
        BigDecimal digits = BigDecimal.valueOf(Math.abs(value))
                .movePointRight(mFractionalPartLength)
                .setScale(0, BigDecimal.ROUND_HALF_UP);
        mValueStringBuffer.setLength(0);
        if (digits.signum() != 0) {
            mValueStringBuffer.append(digits.toPlainString());
        }
        invalidateView();
        notifyValueChanged();
    }

    public String getValueStringBuffer() {
        return mValueStringBuffer.toString();
    }

    public void setValueStringBuffer(String valueStringBuffer) {
        mValueStringBuffer.setLength(0);
        if (valueStringBuffer != null) {
            // Keeps digits only, so "12.5" becomes "125". The sign is left as it was and listeners
            // are not notified.
            mValueStringBuffer.append(valueStringBuffer.replaceAll("[^0-9]", ""));
        }
        invalidateView();
    }

    @Override
    public void onClick(View view) {
        // While disabled, every button press is ignored.
        if (!mEnabled) return;

        int id = view.getId();
        ButtonCode code = null;
        for (int digit = 0; digit < DIGIT_BUTTON_IDS.length; digit++) {
            if (DIGIT_BUTTON_IDS[digit] == id) {
                code = ButtonCode.values()[digit];
                break;
            }
        }
        if (id == R.id.numpad_button_clear) code = ButtonCode.CLEAR;
        else if (id == R.id.numpad_button_backspace) code = ButtonCode.BACKSPACE;
        else if (id == R.id.numpad_button_plus_minus) code = ButtonCode.PLUS_MINUS;
        else if (id == R.id.numpad_button_enter) code = ButtonCode.ENTER;
        if (code == null) return;

        pressKey(code);
    }

    private void pressKey(ButtonCode code) {
        // The key listener hears every press before any change, including presses later ignored
        // for length, a leading zero or an empty backspace.
        if (getListener() instanceof KeyEventListener) {
            ((KeyEventListener) getListener()).onNumpadDidPressKey(this, code);
        }

        switch (code) {
            case ENTER:
                if (getListener() instanceof EventListener) {
                    ((EventListener) getListener()).onNumpadDidPressEnter(this);
                }
                // Enter leaves the value alone and returns without redrawing or reporting a
                // change.
                return;
            case CLEAR:
                mValueStringBuffer.setLength(0);
                mNegative = false;
                break;
            case BACKSPACE:
                // Backspace on an empty buffer changes nothing, so it sends no notification.
                if (mValueStringBuffer.length() == 0) return;
                mValueStringBuffer.setLength(mValueStringBuffer.length() - 1);
                break;
            case PLUS_MINUS:
                mNegative = !mNegative;
                break;
            default:
                // Once the buffer holds mValueMaxLength digits, further digits are dropped.
                if (mValueStringBuffer.length() >= mValueMaxLength) return;
                // Leading zeros carry no value, except in a card or table number
                if (mValueStringBuffer.length() == 0 && code == ButtonCode.DIGIT_0 && mStyle != Style.CARD_NUMBER) return;
                // The ordinal of DIGIT_n is n, so this appends the digit character itself.
                mValueStringBuffer.append(code.ordinal());
                break;
        }

        invalidateView();
        notifyValueChanged();
    }

    private void notifyValueChanged() {
        // Passes getValue, so listeners receive a Long or a Double depending on the fraction
        // length.
        if (getListener() instanceof EventListener) {
            ((EventListener) getListener()).onNumpadValueChanged(this, getValue());
        }
    }

    protected String formatValue() {
        switch (mStyle) {
            case CARD_NUMBER:
                // Shows the raw buffer, so leading zeros typed in this style stay visible.
                return mValueStringBuffer.toString();
            case PHONE_NUMBER:
                return LocalizationManager.formatPhoneNumber(mValueStringBuffer.toString());
            case QUANTITY:
                return String.valueOf(getValue());
            default:
                // A length of 2 goes through Money.formatCurrency. Other lengths pad to that
                // scale: a length of 3 with buffer "1250" gives 1.25, shown as "1.250".
                return mFractionalPartLength == 2
                        ? Money.formatCurrency(getValue().doubleValue())
                        : new BigDecimal(getValue().toString()).setScale(mFractionalPartLength, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
    }

    protected void invalidateView() {
        View view = getView();
        // Returns early before the view is created or after it is destroyed. onViewCreated calls
        // this again once the view is ready.
        if (view == null) return;

        TextView valueTextView = (TextView) view.findViewById(R.id.numpad_value_text_view);
        if (valueTextView != null) {
            valueTextView.setText(formatValue());
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.numpad_title_text_view);
        if (titleTextView != null) {
            titleTextView.setText(mTitle);
            titleTextView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }

        View enterButton = view.findViewById(R.id.numpad_button_enter);
        if (enterButton != null) {
            // INVISIBLE rather than GONE keeps the button's slot, so the other keys do not shift.
            enterButton.setVisibility(mShowEnterButton ? View.VISIBLE : View.INVISIBLE);
            if (enterButton instanceof TextView && mEnterButtonTitle != null) {
                ((TextView) enterButton).setText(mEnterButtonTitle);
            }
        }

        View plusMinusButton = view.findViewById(R.id.numpad_button_plus_minus);
        if (plusMinusButton != null) {
            plusMinusButton.setVisibility(mShowPlusMinusButton ? View.VISIBLE : View.INVISIBLE);
        }

        // Reapplies the enabled state each time the view is refreshed.
        enableView(mEnabled);
    }
}
