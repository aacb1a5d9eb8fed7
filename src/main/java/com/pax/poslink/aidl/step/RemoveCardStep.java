/*
 * Step handler that ignores the event JSON and calls onWarnRemoveCard on the remove-card callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.RemoveCard;

public class RemoveCardStep implements IOneStep<RemoveCard.RemoveCardCallback> {
    @Override
    public void handle(String eventJson, RemoveCard.RemoveCardCallback callback) {
        callback.onWarnRemoveCard();
    }
}
