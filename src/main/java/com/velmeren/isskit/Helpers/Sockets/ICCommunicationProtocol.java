/*
 * Turns protocol messages into JSON text and back. Encoding lets the message stamp its own header
 * fields before it is serialized. Decoding reads the class name stored under the message-type key,
 * accepts only classes nested inside the concrete protocol subclass that also extend
 * ICProtocolMessage, builds one through its String constructor and lets it check itself.
 */
package com.velmeren.isskit.Helpers.Sockets;

import org.json.JSONObject;

import java.lang.reflect.Constructor;

public abstract class ICCommunicationProtocol {
    public String encodeMessage(ICProtocolMessage message) throws Exception {
        message.onSend();
        return message.toString();
    }

    public ICProtocolMessage decodeMessage(String data) throws Exception {
        // Throws a JSONException if the data is not a JSON object or lacks the type key.
        String messageType = new JSONObject(data).getString(ICProtocolMessage.MESSAGE_TYPE_KEY);
        // Only the message classes that this protocol declares may be built from received data
        if (!messageType.startsWith(getClass().getName() + "$")) {
            throw new Exception("Unknown message type: " + messageType);
        }
        Class<?> messageClass = Class.forName(messageType);
        if (!ICProtocolMessage.class.isAssignableFrom(messageClass)) {
            throw new Exception("Unknown message type: " + messageType);
        }
        // Each message class needs a declared constructor that takes the raw JSON string;
        // setAccessible lets a private one be used too.
        Constructor<?> constructor = messageClass.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        ICProtocolMessage message = (ICProtocolMessage) constructor.newInstance(data);
        message.onReceive();
        return message;
    }
}
