/*
 * Step handler that ignores the event JSON and calls onEnterPinStart on the PIN-block callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.GetPINBlock;

public class GetPINBlockEnterPinStep implements IOneStep<GetPINBlock.GetPINBlockCallback> {
    @Override
    public void handle(String eventJson, GetPINBlock.GetPINBlockCallback callback) {
        callback.onEnterPinStart();
    }
}
