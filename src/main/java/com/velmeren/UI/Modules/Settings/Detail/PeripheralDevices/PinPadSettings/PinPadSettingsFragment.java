/*
 * Base page for pin pad terminals. onCreateView inflates the shared layout, binds every item and
 * button, and sets the connection type options, the address validators and the test button.
 * onViewCreated then asks the subclass to copy its model into the form and set which items show,
 * before applying the read-only state. After that, every value change runs the visibility rule
 * again. Testing the connection saves first through the virtual onSave, so a subclass's own saving
 * runs before the device reconnects.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.Validator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The pin pad's connection settings; each terminal's page fills, shows and stores the items it uses.
 */
public abstract class PinPadSettingsFragment extends SettingsSubPageFragment {
    /**
     * Its options are every value of PaxDeviceController.ConnectionType, in declaration order.
     */
    protected OptionFormItem mConnectionTypeItem;
    protected NumberInputFormItem mTimeoutNumberItem;
    protected TextInputFormItem mSerialNumberItem;
    protected TextInputFormItem mIpAddressItem;
    protected NumberInputFormItem mPortNumberItem;
    protected TextInputFormItem mMacAddressItem;
    protected SwitchFormItem mAutoRecoveryIpItem;
    protected SwitchFormItem mGiftCardSupportItem;
    protected SwitchFormItem mRequestSignatureItem;
    protected SwitchFormItem mTipsOnDeviceItem;
    protected SwitchFormItem mNeedToSelectCardTypeItem;
    protected SwitchFormItem mLineItemsDisplayItem;
    protected SwitchFormItem mTokenizationItem;
    /**
     * Of the two buttons, only the test button gets a listener in this class.
     */
    protected Button mFindBySNButton;
    protected Button mTestConnectionButton;

    /**
     * Called once from onViewCreated, after the form is set and before updateItemsVisibility, so
     * the visibility rule sees the loaded values.
     */
    protected abstract void modelToForm();

    /**
     * Called after modelToForm and again after every form item change.
     */
    protected abstract void updateItemsVisibility();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_pad_settings, container, false);

        mConnectionTypeItem = (OptionFormItem) view.findViewById(R.id.connection_type_item);
        mTimeoutNumberItem = (NumberInputFormItem) view.findViewById(R.id.timeout_item);
        mSerialNumberItem = (TextInputFormItem) view.findViewById(R.id.serial_number_item);
        mIpAddressItem = (TextInputFormItem) view.findViewById(R.id.ip_address_item);
        mPortNumberItem = (NumberInputFormItem) view.findViewById(R.id.port_number_item);
        mMacAddressItem = (TextInputFormItem) view.findViewById(R.id.mac_address_item);
        mAutoRecoveryIpItem = (SwitchFormItem) view.findViewById(R.id.auto_recovery_item);
        mGiftCardSupportItem = (SwitchFormItem) view.findViewById(R.id.gift_card_support_item);
        mRequestSignatureItem = (SwitchFormItem) view.findViewById(R.id.request_signature_item);
        mTipsOnDeviceItem = (SwitchFormItem) view.findViewById(R.id.tips_on_device_item);
        mNeedToSelectCardTypeItem = (SwitchFormItem) view.findViewById(R.id.select_card_type_item);
        mLineItemsDisplayItem = (SwitchFormItem) view.findViewById(R.id.line_items_display_item);
        mTokenizationItem = (SwitchFormItem) view.findViewById(R.id.tokenization_item);
        mFindBySNButton = (Button) view.findViewById(R.id.find_by_serial_number_button);
        mTestConnectionButton = (Button) view.findViewById(R.id.test_connection_button);

        // The cast to Object[] makes Arrays.asList take the enum array's elements as its varargs,
        // not the array as one element.
        mConnectionTypeItem.setOptionsModels(new ArrayList<>(Arrays.asList((Object[]) PaxDeviceController.ConnectionType.values())));
        mTimeoutNumberItem.setFragmentManager(getFragmentManager());
        mPortNumberItem.setFragmentManager(getFragmentManager());

        mIpAddressItem.addValidator(new Validator<String>() {
            @Override
            public boolean validate(String value) {
                return value != null && Patterns.IP_ADDRESS.matcher(value.trim()).matches();
            }
        });
        mMacAddressItem.addValidator(new Validator<String>() {
            @Override
            public boolean validate(String value) {
                // Accepts six hex pairs joined by ':' or '-', such as 00:1A:2B:3C:4D:5E. Each
                // separator is matched on its own, so mixed separators also pass, while
                // 001A2B3C4D5E fails.
                return value != null && value.trim().matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");
            }
        });

        mTestConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test reuses the save path: if validation or the subclass's save fails, the
                // device is left as it is.
                if (!onSave()) {
                    return;
                }
                // Disconnecting and then connecting reopens the default payment device after the
                // save. With no default device, the click only saves.
                PaymentDevice device = DeviceManager.getDefaultPaymentDevice();
                if (device != null) {
                    device.disconnect();
                    device.connect();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base call sets the form from R.id.form, which modelToForm and invalidateView below
        // rely on.
        super.onViewCreated(view, savedInstanceState);

        modelToForm();
        updateItemsVisibility();
        // Read-only state is applied last, after the items hold their loaded values and
        // visibility.
        invalidateView();
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);
        // Visibility follows every edit, not only the values loaded when the page opened.
        updateItemsVisibility();
    }
}
