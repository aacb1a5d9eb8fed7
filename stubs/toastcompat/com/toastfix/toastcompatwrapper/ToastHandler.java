// Stands in for the toast-fix wrapper: makes toasts, and on Android 7.1 keeps a toast shown after its window token died from crashing the app.
package com.toastfix.toastcompatwrapper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

public final class ToastHandler {
    private ToastHandler() {
    }

    public static void showToast(Context context, String text, int duration) {
        getToastInstance(context, text, duration).show();
    }

    public static Toast getToastInstance(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            guardHandler(toast);
        }
        return toast;
    }

    private static void guardHandler(Toast toast) {
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            handlerField.set(tn, new SafeHandler((Handler) handlerField.get(tn)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // this platform's toast is built differently: it shows unguarded
        }
    }

    private static final class SafeHandler extends Handler {
        private final Handler mHandler;

        SafeHandler(Handler handler) {
            super(handler.getLooper());
            mHandler = handler;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                mHandler.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                // the activity's window is gone: the toast is dropped
            }
        }
    }
}
