package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.AuthorizeCard;

/**
 * ENTER_PIN of AUTHORIZECARD: hands the event to the PIN-try callback, then tells the app that PIN
 * entry starts.
 */
public class EnterPinStep implements IOneStep<AuthorizeCard.AuthorizeCallback> {
    private final EnterPinStepCallback pinCallback;

    public EnterPinStep(EnterPinStepCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @Override
    public void handle(String eventJson, AuthorizeCard.AuthorizeCallback callback) {
        pinCallback.callback(eventJson);
        callback.onEnterPinStart();
    }

    public interface EnterPinStepCallback {
        void callback(String pin);
    }
}
