/*
 * Chooses, from four stored settings, whether this register runs the embedded Server or the
 * Client, and routes each outgoing entity through whichever is active. getInstance starts the link
 * on first use, and saveSettings restarts it only when a value changed. The server greets each new
 * register with a handshake, the company setup and the current locks, and relays object lists
 * between registers. The client sends a handshake when it links. Order locks read from the
 * database decide whether this register may resume an order.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.SocketClient;
import com.velmeren.Helpers.Sockets.SocketConnection;
import com.velmeren.Helpers.Sockets.SocketServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the registers of one location in step: one register is the server, the others link to it.
 * Each change of an order on hold, check-in, booking or table goes to the others; the server hands
 * what one client sends on to the rest. Settings: LOCAL_SYNC_ENABLED, LOCAL_SYNC_IS_SERVER,
 * LOCAL_SYNC_SERVER_ADDRESS, LOCAL_SYNC_PORT.
 */
public class LocalSyncManager {
    private static final String ENABLED_KEY = "LOCAL_SYNC_ENABLED";
    private static final String IS_SERVER_KEY = "LOCAL_SYNC_IS_SERVER";
    private static final String SERVER_ADDRESS_KEY = "LOCAL_SYNC_SERVER_ADDRESS";
    private static final String PORT_KEY = "LOCAL_SYNC_PORT";
    /**
     * Used when no port is stored under PORT_KEY; server and client read the same setting.
     */
    private static final int DEFAULT_PORT = 8790;

    private static LocalSyncManager sInstance;

    private final Server mServer = new Server();
    private final Client mClient = new Client();

    private LocalSyncManager() { }

    public static synchronized LocalSyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocalSyncManager();
            // The first access already starts the server or client as the stored settings say.
            sInstance.restartIfNeeded();
        }
        return sInstance;
    }

    public static boolean isLocalSyncEnabled() {
        return Settings.getBool(ENABLED_KEY, false);
    }

    public static boolean isServer() {
        return Settings.getBool(IS_SERVER_KEY, false);
    }

    public static String getServerAddress() {
        return Settings.getString(SERVER_ADDRESS_KEY);
    }

    public static int getPort() {
        return Settings.getInt(PORT_KEY, DEFAULT_PORT);
    }

    /** Keeps the settings the local sync page sets; restarts local sync when they change. */
    public void saveSettings(boolean enabled, boolean isServer, String serverAddress, int port) {
        // Unchanged settings leave a running link alone; TextUtils.equals counts two nulls as
        // equal.
        if (enabled == isLocalSyncEnabled() && isServer == isServer() && port == getPort()
                && TextUtils.equals(serverAddress, getServerAddress())) {
            return;
        }
        Settings.putBool(ENABLED_KEY, enabled);
        Settings.putBool(IS_SERVER_KEY, isServer);
        Settings.putString(SERVER_ADDRESS_KEY, serverAddress);
        Settings.putInt(PORT_KEY, port);
        // Both sides are stopped first, so a switch between server and client, or a new port or
        // address, takes effect on restart.
        mServer.stop();
        mClient.disconnect();
        restartIfNeeded();
    }

    /** Starts, or stops, the server or the client link as the settings now say. */
    public void restartIfNeeded() {
        boolean enabled = isLocalSyncEnabled();
        // One side at a time: server mode disconnects the client, and every other case stops the
        // server.
        if (enabled && isServer()) {
            mClient.disconnect();
            mServer.start();
        } else {
            mServer.stop();
            if (enabled) {
                mClient.connect();
            } else {
                mClient.disconnect();
            }
        }
    }

    public void broadcastEntity(SyncableEntity entity) {
        // Nothing is sent while sync is off or there is no entity.
        if (entity == null || !isLocalSyncEnabled()) {
            return;
        }
        ICProtocolMessage message;
        try {
            // A single entity goes as a one-item list, the form createMessageForEntityList takes.
            message = LocalSyncProtocol.createMessageForEntityList(new ArrayList<>(Collections.singletonList(entity)));
        } catch (Exception e) {
            // A failed build is logged with the entity's type, and that change is not sent.
            LogManager.log(e, "Local sync: " + entity.getClass().getSimpleName() + " not sent");
            return;
        }
        // The server sends straight to every linked register; a client sends to the server, which
        // relays it, and Client.send queues the message while the link is down.
        if (isServer()) {
            mServer.sendToAll(message, null);
        } else {
            mClient.send(message);
        }
    }

    /** False, with a message, while another register holds the order open. */
    public boolean canResumeOrder(Long orderMobileId) {
        // Any lock held by another register blocks resuming and shows the error toast.
        if (getOrderLockDeviceName(orderMobileId) != null) {
            ICAlertDialog.toastError(R.string.order_is_locked_for_editing);
            return false;
        }
        return true;
    }

    /** The register that holds the order open, if another one does. */
    public String getOrderLockDeviceName(Long orderMobileId) {
        DBEntityLock lock = DBEntityLock.getLockInfoForEntity(orderMobileId);
        // No lock, or a lock owned by this register, leaves the order free here.
        if (lock == null || lock.isOwnedByThisDevice()) {
            return null;
        }
        // The lock's deviceId is what this method returns.
        return lock.deviceId;
    }

    private class Server extends SocketServer {
        Server() {
            super(new LocalSyncProtocol());
        }

        @Override
        protected int getPort() {
            return LocalSyncManager.getPort();
        }

        @Override
        protected void onClientConnected(SocketConnection connection) {
            // The order is handshake, then the company setup, then the locks.
            try {
                connection.send(new LocalSyncProtocol.HandshakeMessage());
                // The walk-in record and schedules are limited to the current company; employees
                // and services are not.
                Integer companyId = UserSession.getInstance().getCurrentCompanyId();
                DBCompany company = DBCompany.currentCompany();
                DBWalkIn walkIn = new Select().from(DBWalkIn.class)
                        .where("companyId = ? AND isDeleted = 0", companyId).executeSingle();
                List<DBEmployee> employees = new Select().from(DBEmployee.class).where("isDeleted = 0").execute();
                List<DBEmployeeSchedule> schedules = new Select().from(DBEmployeeSchedule.class)
                        .where("companyId = ? AND isDeleted = 0", companyId).execute();
                List<DBProductService> services = new Select().from(DBProductService.class).where("isDeleted = 0").execute();
                // The session key and current user go along with the company setup.
                connection.send(new LocalSyncProtocol.SettingsMessage(company, walkIn,
                        UserSession.getInstance().getSessionKey(), DBEmployee.getCurrentUser(),
                        employees, schedules, services));

                List<DBEntityLock> locks = new Select().from(DBEntityLock.class).where("isDeleted = 0").execute();
                // The lock list is skipped when there are no locks.
                if (!locks.isEmpty()) {
                    connection.send(new LocalSyncProtocol.EntityLockListMessage(locks));
                }
            } catch (Exception e) {
                // Any failure stops the rest of the greeting and is only logged; the connection is
                // not closed here.
                LogManager.log(e, "Local sync: settings not sent");
            }
        }

        @Override
        public void onMessageReceived(SocketConnection connection, ICProtocolMessage message) {
            // Only object lists are relayed; other message types stop here.
            if (message instanceof LocalSyncProtocol.ObjectListMessage) {
                // What one register changed goes on to the others
                sendToAll(message, connection);
            }
        }
    }

    private class Client extends SocketClient {
        Client() {
            super(new LocalSyncProtocol());
        }

        @Override
        protected String getServerAddress() {
            return LocalSyncManager.getServerAddress();
        }

        @Override
        protected int getServerPort() {
            return LocalSyncManager.getPort();
        }

        @Override
        protected void onConnected(SocketConnection connection) {
            // onConnected runs before the queue is flushed, so the handshake goes before any
            // pending message.
            connection.send(new LocalSyncProtocol.HandshakeMessage());
        }

        @Override
        public void onMessageReceived(SocketConnection connection, ICProtocolMessage message) {
        }
    }
}
