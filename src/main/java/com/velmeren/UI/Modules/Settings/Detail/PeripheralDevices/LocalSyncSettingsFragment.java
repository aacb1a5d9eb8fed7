/*
 * Shows the local sync settings in four form items and writes them back on save. onCreateView
 * fills the items from LocalSyncManager's static getters. onSave saves only after the base
 * validation passes, and then hands all four values together to the LocalSyncManager instance's
 * saveSettings.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;

public class LocalSyncSettingsFragment extends SettingsSubPageFragment {
    private SwitchFormItem mEnabledItem;
    private SwitchFormItem mIsServerItem;
    private TextInputFormItem mServerAddressItem;
    private NumberInputFormItem mPortItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_sync_settings, container, false);
        mEnabledItem = (SwitchFormItem) view.findViewById(R.id.local_sync_enabled_item);
        mIsServerItem = (SwitchFormItem) view.findViewById(R.id.local_sync_is_server_item);
        mServerAddressItem = (TextInputFormItem) view.findViewById(R.id.local_sync_server_address_item);
        mPortItem = (NumberInputFormItem) view.findViewById(R.id.local_sync_port_item);
        // The number item gets the fragment manager before its value is set, as in the other pages
        // that use NumberInputFormItem.
        mPortItem.setFragmentManager(getFragmentManager());

        mEnabledItem.setValue(LocalSyncManager.isLocalSyncEnabled());
        mIsServerItem.setValue(LocalSyncManager.isServer());
        mServerAddressItem.setValue(LocalSyncManager.getServerAddress());
        mPortItem.setValue(LocalSyncManager.getPort());
        return view;
    }

    @Override
    protected boolean onSave() {
        // super.onSave runs validateItemValues; if any item fails, nothing is written and false
        // keeps the caller from showing its saved toast.
        if (!super.onSave()) {
            return false;
        }
        // The port's number value is cut down to an int, so 8080.9 would be stored as 8080.
        LocalSyncManager.getInstance().saveSettings(mEnabledItem.getValue(), mIsServerItem.getValue(),
                mServerAddressItem.getValue(), mPortItem.getValue().intValue());
        return true;
    }
}
