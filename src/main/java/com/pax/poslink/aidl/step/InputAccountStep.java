package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.fullIntegration.InputAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * INPUT_ACCOUNT: the event that opens the step starts account input on the app; later events of
 * the step carry a cardStatus and go to the card event listener.
 */
public class InputAccountStep implements IOneStep<InputAccount.InputAccountCallback> {
    private final InputAccount.CardEventListener cardEventListener;

    public InputAccountStep(InputAccount.CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    @Override
    public void handle(String eventJson, InputAccount.InputAccountCallback callback) {
        String cardStatus = "";
        try {
            cardStatus = new JSONObject(eventJson).optString(MessageConstant.JSON_KEY_CARD_STATUS);
        } catch (JSONException e) {
            // no card status: the step starts
        }
        if (cardStatus.isEmpty()) {
            callback.onInputAccountStart();
        } else {
            cardEventListener.onEvent(cardStatus);
        }
    }
}
