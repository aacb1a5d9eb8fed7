package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * A frame that collects typed characters (a card reader or scanner acting as a keyboard) into a
 * line: each key goes to the listener with the line so far, and Enter hands the whole line over.
 * While it does not handle key events, they go to its children as usual.
 */
public class KeyInputReadyFrameLayout extends FrameLayout {

    public interface KeyInputListener {
        void onKeyInputCompleted(String inputText);

        /**
         * Returns true when the key was consumed and must not be added to the line.
         */
        boolean onKeyEvent(KeyEvent keyEvent, String currentInput);
    }

    private final StringBuilder mInput = new StringBuilder();
    private boolean mHandleKeyEvents = true;
    private KeyInputListener mKeyInputListener;

    public KeyInputReadyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setHandleKeyEvents(boolean handleKeyEvents) {
        mHandleKeyEvents = handleKeyEvents;
        mInput.setLength(0);
    }

    public void setKeyInputListener(KeyInputListener keyInputListener) {
        mKeyInputListener = keyInputListener;
        mInput.setLength(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!mHandleKeyEvents || mKeyInputListener == null) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        if (mKeyInputListener.onKeyEvent(event, mInput.toString())) {
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            String input = mInput.toString();
            mInput.setLength(0);
            mKeyInputListener.onKeyInputCompleted(input);
            return true;
        }

        int character = event.getUnicodeChar();
        if (character != 0) {
            mInput.append((char) character);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
