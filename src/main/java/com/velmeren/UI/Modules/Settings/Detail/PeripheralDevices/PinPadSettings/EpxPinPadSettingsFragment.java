/*
 * Narrows the pin pad settings form to one stored IP address. The form loads the address from
 * Settings and always shows the address field and the test button. The test button is enabled only
 * while the address validates. Saving stores the address and then resets EpxDeviceController's
 * connection settings.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.view.View;

import com.velmeren.Devices.EPX.EpxDeviceController;
import com.velmeren.Helpers.Settings;

public class EpxPinPadSettingsFragment extends PinPadSettingsFragment {

    @Override
    protected void modelToForm() {
        mIpAddressItem.setValue(Settings.getString("EPX_PINPAD_IP_ADDRESS_KEY"));
    }

    @Override
    protected void updateItemsVisibility() {
        boolean isValid = mIpAddressItem.validateValue();

        mIpAddressItem.setVisible(true);
        mTestConnectionButton.setVisibility(View.VISIBLE);
        mTestConnectionButton.setEnabled(isValid);
    }

    @Override
    protected boolean onSave() {
        // The parent's save runs first, and if it fails nothing is stored and the controller is
        // not reset.
        if (!super.onSave()) return false;

        Settings.putString("EPX_PINPAD_IP_ADDRESS_KEY", mIpAddressItem.getValue());
        EpxDeviceController.resetConnectionSettings();

        return true;
    }
}
