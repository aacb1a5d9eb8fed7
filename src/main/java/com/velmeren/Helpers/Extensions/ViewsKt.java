/*
 * Gives an EditText focus and asks for the soft keyboard; a null view does nothing.
 */
package com.velmeren.Helpers.Extensions;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class ViewsKt {
    private ViewsKt() { }

    public static void focusAndShowKeyboard(final EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        // The keyboard request is posted to the view's message queue to run after requestFocus,
        // and is skipped when no InputMethodManager comes back.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }
}
