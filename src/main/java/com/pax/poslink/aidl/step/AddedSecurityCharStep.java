/*
 * Step handler that ignores both the event JSON and the callback passed to handle. It calls
 * onAddedSecurityCharacter on the security-entry callback given at construction, once per event.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;

public class AddedSecurityCharStep implements IOneStep<BaseAIDLCallback> {
    private final FullIntegrationBase.BaseEnterSecurityCallback securityCallback;

    public AddedSecurityCharStep(FullIntegrationBase.BaseEnterSecurityCallback securityCallback) {
        this.securityCallback = securityCallback;
    }

    @Override
    public void handle(String eventJson, BaseAIDLCallback callback) {
        securityCallback.onAddedSecurityCharacter();
    }
}
