/*
 * Step handler that ignores the event JSON and calls onEnterZip on the account-input callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;

public class EnterZipStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String eventJson, InputAccount.InputAccountCallback callback) {
        callback.onEnterZip();
    }
}
