package com.velmeren.Helpers.Sockets;

import android.os.Looper;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Two registers on loopback: a change made on one reaches the other through LocalSyncProtocol, both ways. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LocalSyncTest {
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

    private static DBBooking awaitBooking(long mobileId) throws InterruptedException {
        DBBooking booking = null;
        for (int i = 0; i < 500 && booking == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            booking = DBBooking.findByMobileId(DBBooking.class, mobileId);
        }
        assertNotNull("booking not received", booking);
        return booking;
    }

    @Test
    public void bookingsTravelBetweenTwoRegisters() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        UserSession.getInstance().setCurrentCompanyId(1);
        Settings.putString("SOCKET_SERVERS_BIND_ADDRESS", "127.0.0.1");
        Settings.putString("LOCAL_SYNC_SERVER_ADDRESS", "127.0.0.1");
        Settings.putInt("LOCAL_SYNC_PORT", port);
        Settings.putBool("LOCAL_SYNC_ENABLED", true);
        Settings.putBool("LOCAL_SYNC_IS_SERVER", true);
        mServer = LocalSyncManager.getInstance();
        mServer.restartIfNeeded();

        // The second register: its own manager, set up as a client of the first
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
