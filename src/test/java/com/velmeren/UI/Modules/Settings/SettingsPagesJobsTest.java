/*
 * Covers two peripheral-device settings pages. Both tests log in and sync, open Settings and go to
 * a sub-page by its title string. The e-money test saves a terminal id and reads it back from the
 * current company. The local sync test runs a SocketServer with the LocalSyncProtocol as the other
 * register, links to it from the page, and then pushes a booking that must land in this register's
 * database.
 */
package com.velmeren.UI.Modules.Settings;

import com.google.gson.JsonObject;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncProtocol;
import com.velmeren.Helpers.Sockets.SocketConnection;
import com.velmeren.Helpers.Sockets.SocketServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.EMoneyPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import org.junit.Test;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings pages of the peripheral devices: the e-money pin pad's terminal id, local sync with a second register. */
public class SettingsPagesJobsTest extends AppTestBase {

    /** The seed with an e-money merchant. */
    @Override
    protected Path seedFile() throws Exception {
        // The location's merchant id is encrypted with the same AES-256 helper and key string as
        // the other job tests, here with an e-money value, so that the pin pad page opens as the
        // e-money variant.
        JsonObject seed = seed();
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("encryptedCreditCardMerchantId",
                CryptographyManager.aes256EncryptToBase64("ET:1", "YOUR_MERCHANT_ID_DECRYPTION_KEY"));
        return write(seed);
    }

    /**
     * Logs in and syncs before opening Settings, so each test starts from a synced company; the
     * title resource is resolved to text because pages are found by their titles.
     */
    private SettingsSubPageFragment openPage(int title) {
        logInAndSync();
        SettingsFragment settings = (SettingsFragment) openModule(Module.Type.SETTINGS, SettingsFragment.class);
        return openSettingsPage(settings, activity().getString(title));
    }

    @Test
    public void eMoneyPageSavesTheTerminalId() {
        SettingsSubPageFragment page = openPage(R.string.pinpad_settings);
        assertTrue(page instanceof EMoneyPinPadSettingsFragment);
        setItem(page, R.id.terminal_id_item, "T-1001");
        save(page);
        // The saved id is read back through the current company, which shows the page writes it to
        // the company record and not just to the form.
        assertEquals("T-1001", DBCompany.currentCompany().getEMoneyTerminalId());
    }

    /** The page links this register to the other register's server, whose booking then reaches this one. */
    @Test
    public void localSyncPageLinksASecondRegister() throws Exception {
        // Binding port 0 and closing at once yields a port that was free a moment ago. The other
        // register's server then binds that same port through its getPort override.
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SocketServer otherRegister = new SocketServer(new LocalSyncProtocol()) {
            @Override
            protected int getPort() {
                return port;
            }

            @Override
            public void onMessageReceived(SocketConnection connection, ICProtocolMessage message) {
            }
        };
        otherRegister.start();
        try {
            SettingsSubPageFragment page = openPage(R.string.local_sync_server_settings);
            setItem(page, R.id.local_sync_enabled_item, true);
            setItem(page, R.id.local_sync_server_address_item, "127.0.0.1");
            // The port goes to setItem as a double, the form item's numeric value.
            setItem(page, R.id.local_sync_port_item, (double) port);
            save(page);
            // Saving makes this register connect, so the test waits until the server lists a
            // connection before sending; anything sent earlier would reach no one.
            waitUntil(() -> !otherRegister.getConnections().isEmpty(), 10);

            // A minimal booking with a mobile id is sent, and the wait below looks it up by that
            // mobile id once the local sync message has been applied.
            DBBooking booking = new DBBooking();
            booking.id = 50;
            booking.mobileId = 9050L;
            booking.customerId = 2;
            booking.companyId = 1;
            otherRegister.sendToAll(LocalSyncProtocol.createMessageForEntityList(
                    Collections.<SyncableEntity>singletonList(booking)), null);
            waitUntil(() -> DBBooking.findByMobileId(DBBooking.class, 9050L) != null, 10);
        } finally {
            // Stopping in finally releases the port and threads even when a wait times out.
            otherRegister.stop();
        }
    }
}
