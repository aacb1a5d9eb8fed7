package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that reports every touch and key of the user to its listener (e.g. to restart an
 * inactivity timer) and passes them on unchanged.
 */
public class UserInterceptFrameLayout extends FrameLayout {

    public interface UserActionListener {
        void onUserAction();
    }

    private UserActionListener mUserActionListener;

    public UserInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserActionListener(UserActionListener userActionListener) {
        mUserActionListener = userActionListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mUserActionListener != null) {
            mUserActionListener.onUserAction();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && mUserActionListener != null) {
            mUserActionListener.onUserAction();
        }
        return super.dispatchKeyEvent(event);
    }
}
