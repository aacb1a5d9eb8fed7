/*
 * Edits the current company's e-money terminal id in one text item. The item is filled from
 * DBCompany.currentCompany() when the view is created, and onSave writes it back there after
 * validation passes.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;

public class EMoneyPinPadSettingsFragment extends SettingsSubPageFragment {
    private TextInputFormItem mTerminalIdItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoney_pin_pad_settings, container, false);
        mTerminalIdItem = (TextInputFormItem) view.findViewById(R.id.terminal_id_item);
        mTerminalIdItem.setValue(DBCompany.currentCompany().getEMoneyTerminalId());
        return view;
    }

    @Override
    protected boolean onSave() {
        if (!super.onSave()) {
            return false;
        }
        // currentCompany() is looked up again at save time instead of being kept from
        // onCreateView, so the value goes to whichever company is current when the user saves.
        DBCompany.currentCompany().setEMoneyTerminalId(mTerminalIdItem.getValue());
        return true;
    }
}
