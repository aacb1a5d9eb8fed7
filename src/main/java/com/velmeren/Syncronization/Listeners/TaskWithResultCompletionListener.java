/*
 * Callback for a finished web task, with its outcome, a message and a typed result.
 */
package com.velmeren.Syncronization.Listeners;

import com.velmeren.isskit.Webservice.ICJsonTask;

public interface TaskWithResultCompletionListener<T> {
    void onCompleted(ICJsonTask task, boolean success, String message, T result);
}
