package com.velmeren.Helpers.Sockets;

import com.velmeren.AppTestBase;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;

/** Two registers on loopback: a change made on one reaches the other through LocalSyncProtocol, both ways. */
public class LocalSyncTest extends AppTestBase {
    private LocalSyncManager mServer;
    private LocalSyncManager mClient;

    @After
    public void stop() {
        Settings.putBool("LOCAL_SYNC_ENABLED", false);
        if (mClient != null) {
            mClient.restartIfNeeded();
        }
        if (mServer != null) {
            mServer.restartIfNeeded();
        }
    }

    private static DBBooking booking(int id, long mobileId) {
        DBBooking booking = new DBBooking();
        booking.id = id;
        booking.mobileId = mobileId;
        booking.customerId = 2;
        booking.companyId = 1;
        return booking;
    }

    private DBBooking awaitBooking(long mobileId) {
        waitUntil(() -> DBBooking.findByMobileId(DBBooking.class, mobileId) != null, 10);
        return DBBooking.findByMobileId(DBBooking.class, mobileId);
    }

    @Test
    public void bookingsTravelBetweenTwoRegisters() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Settings.putString("SOCKET_SERVERS_BIND_ADDRESS", "127.0.0.1");
        // This register is the server, set up on Settings › Local sync with the address and port the other one links to
        logInAndSync();
        SettingsSubPageFragment page = openSettingsPage(R.string.local_sync_server_settings);
        setItem(page, R.id.local_sync_enabled_item, true);
        setItem(page, R.id.local_sync_is_server_item, true);
        setItem(page, R.id.local_sync_server_address_item, "127.0.0.1");
        setItem(page, R.id.local_sync_port_item, (double) port);
        save(page);
        mServer = LocalSyncManager.getInstance();

        // The second register: its own manager, set up as a client of the first (its role is all that differs)
        Constructor<LocalSyncManager> constructor = LocalSyncManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        mClient = constructor.newInstance();
        Settings.putBool("LOCAL_SYNC_IS_SERVER", false);
        mClient.restartIfNeeded();

        mClient.broadcastEntity(booking(50, 9050L));
        assertEquals(Integer.valueOf(2), awaitBooking(9050L).customerId);

        Settings.putBool("LOCAL_SYNC_IS_SERVER", true);
        mServer.broadcastEntity(booking(51, 9051L));
        assertEquals(Integer.valueOf(51), awaitBooking(9051L).id);
    }
}
