package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.SocketServer;

/** The register's kitchen display server, on a page like the customer display server's. */
public class KitchenDevicesFragment extends CustomerDisplaySettingsFragment {

    @Override
    protected SocketServer getServer() {
        return KitchenDisplayServer.getInstance();
    }

    @Override
    protected String getPortKey() {
        return KitchenDisplayServer.PORT_KEY;
    }
}
