/*
 * Callback for a finished web task, with its outcome and a reason text.
 */
package com.velmeren.Syncronization.Listeners;

import com.velmeren.isskit.Webservice.ICJsonTask;

public interface TaskCompletionListener {
    void onCompleted(ICJsonTask task, boolean isSuccess, String reason);
}
