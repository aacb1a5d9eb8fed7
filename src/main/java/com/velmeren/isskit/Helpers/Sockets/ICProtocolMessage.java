/*
 * A protocol message is itself a JSON object. On the sending side, onSend adds the message class
 * name, the device name and the protocol version. On the receiving side, onReceive compares the
 * received version with its own, and on a mismatch it broadcasts the subclass's error event and
 * throws. Subclasses supply those three values and can add entity lists with serializeEntities.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public abstract class ICProtocolMessage extends JSONObject {
    static final String MESSAGE_TYPE_KEY = "messageType";
    private static final String DEVICE_NAME_KEY = "deviceName";
    private static final String PROTOCOL_VERSION_KEY = "protocolVersion";

    public ICProtocolMessage() { }

    /**
     * Used by ICCommunicationProtocol.decodeMessage to rebuild a received message from its raw
     * text.
     */
    public ICProtocolMessage(String data) throws JSONException {
        super(data);
    }

    protected abstract String getDeviceName();

    protected abstract int getProtocolVersion();

    protected abstract String getProtocolVersionErrorEventName();

    public void onSend() throws Exception {
        put(MESSAGE_TYPE_KEY, getClass().getName());
        put(DEVICE_NAME_KEY, getDeviceName());
        put(PROTOCOL_VERSION_KEY, getProtocolVersion());
    }

    public void onReceive() throws Exception {
        // A missing or non-numeric version reads as -1, which counts as a mismatch unless the
        // subclass's own version is -1.
        int receivedVersion = optInt(PROTOCOL_VERSION_KEY, -1);
        if (receivedVersion != getProtocolVersion()) {
            // The broadcast goes out before the exception, so listeners learn of the mismatch even
            // if the caller swallows the exception.
            BroadcastManager.sendBroadcastOnMainThread(new Intent(getProtocolVersionErrorEventName()));
            throw new Exception(String.format("Protocol version %d received from %s, %d expected",
                    receivedVersion, optString(DEVICE_NAME_KEY), getProtocolVersion()));
        }
    }

    protected void serializeEntities(String key, Collection<? extends SyncableEntity> entities) throws JSONException {
        JSONArray array = new JSONArray();
        for (SyncableEntity entity : entities) {
            // Null entries are skipped; an empty or all-null collection still puts an empty array
            // under the key.
            if (entity != null) {
                array.put(new JSONObject(entity.toMapRepresentation()));
            }
        }
        put(key, array);
    }
}
