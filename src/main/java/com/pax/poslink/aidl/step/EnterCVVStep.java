/*
 * Step handler that ignores the event JSON and calls onEnterCVV on the account-input callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;

public class EnterCVVStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String eventJson, InputAccount.InputAccountCallback callback) {
        callback.onEnterCVV();
    }
}
