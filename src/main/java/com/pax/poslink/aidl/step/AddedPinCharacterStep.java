/*
 * Step handler that ignores both the event JSON and the callback passed to handle. It calls
 * onAddedPinCharacter on the PIN-entry callback given at construction, once per event.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;

public class AddedPinCharacterStep implements IOneStep<BaseAIDLCallback> {
    private final FullIntegrationBase.BaseEnterPinCallback pinCallback;

    public AddedPinCharacterStep(FullIntegrationBase.BaseEnterPinCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @Override
    public void handle(String eventJson, BaseAIDLCallback callback) {
        pinCallback.onAddedPinCharacter();
    }
}
