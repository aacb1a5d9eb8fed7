/*
 * Settings for the company's customer-facing display, with checks that combine the stored record
 * and live connections to the display server. The server's IP address is kept in app settings, not
 * in the table.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCustomerDisplay", id = "_id")
public class DBCustomerDisplay extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String deviceId;
    @Column public boolean isEnabled;
    @Column public boolean captureSignature;
    @Column public boolean promptForTips;
    @Column public String backgroundImageUrl;
    @Column public String slideImageUrl1;
    @Column public String slideImageUrl2;
    @Column public String slideImageUrl3;

    private static final String SERVER_IP_ADDRESS = "CUSTOMER_DISPLAY_SERVER_IP_ADDRESS";

    public static DBCustomerDisplay currentDisplay() {
        // The first non-deleted display row for the session's current company, or null.
        return new Select().from(DBCustomerDisplay.class)
                .where("companyId = ? AND isDeleted = 0", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }

    private static boolean isConnected() {
        DBCustomerDisplay display = currentDisplay();
        // Counts as connected only when a record exists, it is enabled and at least one device is
        // currently connected to the server.
        return display != null && display.isEnabled && !CustomerDisplayServer.getInstance().getConnectedDevices().isEmpty();
    }

    public static boolean canCaptureSignature() {
        // && short-circuits, so currentDisplay is queried a second time only after isConnected has
        // found a record.
        return isConnected() && currentDisplay().captureSignature;
    }

    public static boolean canPromptForTips() {
        return isConnected() && currentDisplay().promptForTips;
    }

    public static String getServerIPAddress() {
        // Returns null until an address has been stored under the settings key.
        return Settings.getString(SERVER_IP_ADDRESS, null);
    }

    public static void setServerIPAddress(String address) {
        Settings.putString(SERVER_IP_ADDRESS, address);
    }
}
