/*
 * Holds no-op result, error and progress hooks; subclasses override only the ones they need.
 */
package com.velmeren.isskit.Helpers;

public abstract class Callback<T> {
    public void onSuccess(T result) { }

    public void onError(Exception exception) { }

    public void onProgress(Object progress) { }
}
