/*
 * A settings form for a PAX pin pad. modelToForm copies stored settings into form items that the
 * parent class declares, and onSave writes them back: the connection type and line-items flag go
 * to PaxDeviceController and everything else goes to Settings. updateItemsVisibility shows each
 * item only when its connection type is selected and the device looks properly connected. It runs
 * again on resume and on every USB permission, attach or detach broadcast, each time right after
 * the connection type is re-read.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Devices.PAX.PaxDeviceController.ConnectionType;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UsbService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class PaxPinPadSettingsFragment extends PinPadSettingsFragment {

    /**
     * Form items may only be changed on the UI thread, so the work is posted there. The connection
     * type is refreshed first because updateItemsVisibility reads it back from
     * mConnectionTypeItem.
     */
    private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionType();
                    updateItemsVisibility();
                }
            });
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Uses the same observe flag as the parent's receivers, so the USB receiver is registered
        // and unregistered together with them.
        BroadcastManager.observeBroadcasts(observe, mUsbStatusReceiver,
                "android.hardware.usb.action.USB_PERMISSION_GRANTED",
                "android.hardware.usb.action.USB_DEVICE_CONNECTED",
                "android.hardware.usb.action.USB_DEVICE_DISCONNECTED"
        );
    }

    /**
     * Falls back to None when there is no current company, so callers can ask isTerminalBased()
     * without checking for null.
     */
    private DBCompany.GiftCardProvider getGiftCardProvider(){
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null ? currentCompany.getGiftCardProvider() : DBCompany.GiftCardProvider.None;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters: visibility depends on the connection type item, so that item must be
        // refreshed first.
        updateConnectionType();
        updateItemsVisibility();
    }

    private void updateConnectionType() {
        // Does nothing before the view exists or after it is gone, so the USB receiver and
        // onResume can call this at any time.
        if (getView() == null) {
            return;
        }

        // The controller's cache is reset just before the read, so a USB change that fired the
        // broadcast can show up in the value.
        PaxDeviceController.resetConnectionTypeCache();

        mConnectionTypeItem.setValue(PaxDeviceController.getConnectionType());
    }

    @Override
    protected void modelToForm() {
        updateConnectionType();
        mTimeoutNumberItem.setValue(Settings.getInt("PAX_PINPAD_TIMEOUT_KEY", 60));
        // Shown as on whenever the provider is terminal-based, even if the stored flag is false;
        // onFormItemValueChanged then stops the user from turning it off.
        mGiftCardSupportItem.setValue(Settings.getBool("GIFT_CARD_SUPPORT_KEY", false)
                || getGiftCardProvider().isTerminalBased());
        mSerialNumberItem.setValue(Settings.getString("SERIAL_NUMBER_KEY"));
        mIpAddressItem.setValue(Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));
        mMacAddressItem.setValue(Settings.getString("BT_DEVICE_MAC_ADDRESS_KEY"));
        mPortNumberItem.setValue(Settings.getInt("PAX_PINPAD_PORT_KEY", 10009));
        mAutoRecoveryIpItem.setValue(Settings.getBool("AUTO_RECOVERY_KEY", true));
        // If REQUEST_SIGNATURE_KEY was never saved, the older REQUIRE_SIGNATURE flag supplies the
        // default.
        mRequestSignatureItem.setValue(Settings.getBool("REQUEST_SIGNATURE_KEY",
                Settings.getBool("REQUIRE_SIGNATURE")));
        DBCompany currentCompany;
        // Default for tips on device. It is true only on an E-series terminal whose model is not
        // "E800", with a current company that has tipsEnabled. Short-circuiting means the company
        // is loaded only after the first two checks pass. Example: an E-series terminal of another
        // model whose company has tips on gives a default of true, but a saved TIPS_ON_DEVICE_KEY
        // still wins.
        boolean tipsEnabled = ICDevice.isPaxESeriesTerminal() && !"E800".equals(Build.MODEL)
                && (currentCompany = DBCompany.currentCompany()) != null && currentCompany.tipsEnabled;
        mTipsOnDeviceItem.setValue(Settings.getBool("TIPS_ON_DEVICE_KEY", tipsEnabled));
        final boolean enableDebitPayments = Settings.getBool("ENABLE_DEBIT_PAYMENTS_KEY", false);
        mNeedToSelectCardTypeItem.setValue(enableDebitPayments);
        mLineItemsDisplayItem.setValue(Settings.getBool("POLE_DISPLAY_KEY", false));
        mTokenizationItem.setValue(Settings.getBool("PAX_PINPAD_REQUEST_TOKEN"));
        mAutoRecoveryIpItem.setTooltipText(LocalizationManager.getString(R.string.auto_recovery_item_hint));
    }

    @Override
    protected void updateItemsVisibility() {
        if (getView() == null) {
            return;
        }

        UsbService usbService = UsbService.getCurrentService();

        // These validity results feed deviceProperlyConnected below, so an invalid IP or MAC hides
        // the dependent options.
        boolean isIpAddressValid = mIpAddressItem.validateValue();
        boolean isMacAddressValid = mMacAddressItem.validateValue();

        // 4660 / 257: vendor and product id of the PAX terminal
        boolean isUSBDeviceAttached = usbService != null && usbService.findSerialPortDevice(4660, 257) != null;
        // The item must hold a non-null ConnectionType, because isStandaloneType() is called on it
        // directly.
        ConnectionType connectionType = (ConnectionType) mConnectionTypeItem.getValue();
        boolean lanConnection = connectionType == ConnectionType.LAN;
        boolean bluetoothConnection = connectionType == ConnectionType.Bluetooth;
        boolean USBConnection = connectionType == ConnectionType.USB;
        boolean isPOSLinkEcr = connectionType.isStandaloneType();
        boolean isIntegratedTerminal = ICDevice.isPaxSmartPosTerminal();
        boolean isESeriesTerminal = ICDevice.isPaxESeriesTerminal();
        // An integrated SmartPOS terminal always counts as connected. Otherwise the chosen
        // transport must be usable: LAN needs a valid IP, Bluetooth a valid MAC, and USB the
        // attached device. For example, Bluetooth with an invalid MAC gives false on a
        // non-integrated device.
        boolean deviceProperlyConnected = isIntegratedTerminal ||
                (lanConnection && isIpAddressValid) ||
                (bluetoothConnection && isMacAddressValid) ||
                (USBConnection && isUSBDeviceAttached);

        boolean giftCardSupportEnabled = getGiftCardProvider().isTerminalBased() || getGiftCardProvider().isTerminalProcessingConfigurable();
        // Tips are offered on any non-integrated setup, and among integrated terminals only on the
        // E-series.
        boolean tipsFeatureAvailable = !isIntegratedTerminal || isESeriesTerminal;

        mConnectionTypeItem.setVisible(true);
        mTimeoutNumberItem.setVisible(true);
        // Tokenization is always hidden here, yet onSave still stores its current value.
        mTokenizationItem.setVisible(false);

        mSerialNumberItem.setVisible(lanConnection);
        mIpAddressItem.setVisible(lanConnection);
        mPortNumberItem.setVisible(lanConnection);
        mMacAddressItem.setVisible(bluetoothConnection);
        mFindBySNButton.setVisibility(lanConnection ? View.VISIBLE : View.GONE);

        // These options apply only to a connected device; the standalone-only pair below also
        // requires isStandaloneType().
        mAutoRecoveryIpItem.setVisible(deviceProperlyConnected && lanConnection);
        mNeedToSelectCardTypeItem.setVisible(deviceProperlyConnected);
        mTipsOnDeviceItem.setVisible(deviceProperlyConnected && tipsFeatureAvailable);

        mRequestSignatureItem.setVisible(deviceProperlyConnected && isPOSLinkEcr);
        mLineItemsDisplayItem.setVisible(deviceProperlyConnected && isPOSLinkEcr);
        mGiftCardSupportItem.setVisible(deviceProperlyConnected && giftCardSupportEnabled);

        mTestConnectionButton.setVisibility(View.VISIBLE);
        // The test button stays visible but can only be pressed once the connection looks usable.
        mTestConnectionButton.setEnabled(deviceProperlyConnected);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);
        // The parent handles the change first. A terminal-based provider then forces the switch
        // back on and flashes the failed-validation state for 1000.
        if( item == mGiftCardSupportItem && getGiftCardProvider().isTerminalBased() && !(Boolean) value){
            mGiftCardSupportItem.setValue(true);
            mGiftCardSupportItem.showFailedValidationState(1000);
        }
    }

    @Override
    protected boolean onSave() {
        // The parent's checks run first; if they fail, nothing is written.
        if (!super.onSave()) {
            return false;
        }

        ConnectionType connectionType = (ConnectionType)mConnectionTypeItem.getValue();
        boolean isPOSLinkEcr = connectionType.isStandaloneType();

        PaxDeviceController.setConnectionType(connectionType);
        // The controller gets the raw line-items value, while POLE_DISPLAY_KEY below is also gated
        // on the connection type.
        PaxDeviceController.setLineItemsDisplayEnabled(mLineItemsDisplayItem.getValue());

        Settings.putBool("GIFT_CARD_SUPPORT_KEY", mGiftCardSupportItem.getValue());
        Settings.putInt("PAX_PINPAD_TIMEOUT_KEY", mTimeoutNumberItem.getValue().intValue());
        Settings.putString("SERIAL_NUMBER_KEY", mSerialNumberItem.getValue());
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", mIpAddressItem.getValue());
        Settings.putString("BT_DEVICE_MAC_ADDRESS_KEY", mMacAddressItem.getValue());
        Settings.putInt("PAX_PINPAD_PORT_KEY", mPortNumberItem.getValue().intValue());
        Settings.putBool("AUTO_RECOVERY_KEY", mAutoRecoveryIpItem.getValue());
        Settings.putBool("REQUEST_SIGNATURE_KEY", mRequestSignatureItem.getValue());
        Settings.putBool("TIPS_ON_DEVICE_KEY", mTipsOnDeviceItem.getValue());
        Settings.putBool("ENABLE_DEBIT_PAYMENTS_KEY", mNeedToSelectCardTypeItem.getValue());
        // Stored as true only for a standalone type. For example, LAN that is not standalone, with
        // the switch on, saves false.
        Settings.putBool("POLE_DISPLAY_KEY", isPOSLinkEcr && mLineItemsDisplayItem.getValue());
        Settings.putBool("PAX_PINPAD_REQUEST_TOKEN", mTokenizationItem.getValue());

        return true;
    }
}
