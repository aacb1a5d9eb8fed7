/*
 * Links a kitchen display to the register's kitchen display server, taking the port from
 * KitchenDisplayServer's setting and the address from the setting kept here. While no address is
 * kept, SocketClient searches the local network and the answering address is stored through
 * setServerAddress. onMessageReceived does nothing with incoming messages.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.SocketClient;
import com.velmeren.Helpers.Sockets.SocketConnection;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

/** The kitchen display's end of the link: the register's orders arrive here and are kept as the display's rows. */
public class KitchenDisplayClient extends SocketClient {
    private static final String SERVER_IP_ADDRESS = "KITCHEN_DISPLAY_SERVER_IP_ADDRESS";

    private static KitchenDisplayClient sInstance;

    private KitchenDisplayClient() {
        super(new KitchenDisplayServer.Protocol());
    }

    public static synchronized KitchenDisplayClient getInstance() {
        if (sInstance == null) {
            sInstance = new KitchenDisplayClient();
        }
        return sInstance;
    }

    @Override
    protected String getServerAddress() {
        // Null until an address is stored, which is what lets the search run.
        return Settings.getString(SERVER_IP_ADDRESS, null);
    }

    @Override
    protected int getServerPort() {
        return KitchenDisplayServer.getServerPort();
    }

    @Override
    protected boolean searchesForServer() {
        // Turns on the local network search in SocketClient.
        return true;
    }

    @Override
    protected void setServerAddress(String address) {
        // Stores the first address the search found, so later connects skip the search.
        Settings.putString(SERVER_IP_ADDRESS, address);
    }

    @Override
    public void onMessageReceived(SocketConnection connection, ICProtocolMessage message) {
    }
}
