/*
 * Edits the listening port of a socket server and lists the devices it has linked. The server and
 * the settings key come from two overridable methods, so a subclass can point the same page at
 * another server. On save the port is written to Settings, then the server is stopped and started
 * again. The port field starts from the port the server listens on now, not from the stored
 * setting.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.SocketServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

/** The register's display server: its port, kept on Save with the server started anew on it, and the displays linked now. */
public class CustomerDisplaySettingsFragment extends SettingsSubPageFragment {
    private NumberInputFormItem mPortItem;

    protected SocketServer getServer() {
        return CustomerDisplayServer.getInstance();
    }

    protected String getPortKey() {
        return CustomerDisplayServer.PORT_KEY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_server_settings, container, false);
        mPortItem = (NumberInputFormItem) view.findViewById(R.id.display_server_port_item);
        mPortItem.setFragmentManager(getFragmentManager());
        mPortItem.setValue(getServer().getListeningPort());

        // With no devices, a localized placeholder is shown; otherwise the list has one device per
        // line.
        List<String> devices = getServer().getConnectedDevices();
        ((TextViewFormItem) view.findViewById(R.id.display_server_devices_item)).setValue(devices.isEmpty()
                ? LocalizationManager.getString(R.string.display_server_no_linked_devices) : TextUtils.join("\n", devices));
        return view;
    }

    @Override
    protected boolean onSave() {
        // The base save runs first; if it fails, nothing is stored and the server keeps running.
        if (!super.onSave()) {
            return false;
        }
        // intValue drops any fraction the entered value holds, so 8080.7 would be stored as 8080.
        Settings.putInt(getPortKey(), mPortItem.getValue().intValue());
        // The restart comes after the write, so if start reads the port setting it sees the new
        // value.
        getServer().stop();
        getServer().start();
        return true;
    }
}
