/*
 * Step handler that ignores both the event and the callback passed to handle. It calls onTouched
 * on the TouchPinCallback given at construction.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;

public class TouchPinStep implements IOneStep<BaseAIDLCallback> {
    private final TouchPinCallback touchCallback;

    public TouchPinStep(TouchPinCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    @Override
    public void handle(String eventJson, BaseAIDLCallback callback) {
        touchCallback.onTouched();
    }

    public interface TouchPinCallback {
        void onTouched();
    }
}
