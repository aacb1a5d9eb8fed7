/*
 * Wraps a callback so that a progress view is shown from construction until the first result or
 * error. The view is then hidden before the wrapped callback runs.
 */
package com.velmeren.Helpers;

import android.view.View;

import com.velmeren.isskit.Helpers.Callback;

/** Shows a progress view while a request runs and hands its result on to the wrapped callback. */
public class ProgressCallback<T> extends Callback<T> {
    private final Callback<T> mCallback;
    private final View mProgressView;

    public ProgressCallback(Callback<T> callback, View progressView) {
        mCallback = callback;
        mProgressView = progressView;
        // The view becomes visible as soon as the wrapper is built, not when the request starts.
        setProgressVisible(true);
    }

    private void setProgressVisible(boolean visible) {
        // The view and the wrapped callback may each be null; each is then simply skipped.
        if (mProgressView != null) {
            mProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSuccess(T result) {
        setProgressVisible(false);
        if (mCallback != null) {
            mCallback.onSuccess(result);
        }
    }

    @Override
    public void onError(Exception exception) {
        setProgressVisible(false);
        if (mCallback != null) {
            mCallback.onError(exception);
        }
    }
}
