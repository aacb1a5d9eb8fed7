package com.velmeren.isskit.Helpers;

public abstract class Callback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(Exception exception);

    public void onProgress(Object progress) { }
}
