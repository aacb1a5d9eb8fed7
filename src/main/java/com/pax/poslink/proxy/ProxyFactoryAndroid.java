/*
 * Builds a Proxy for Android by picking the POS-side connection from the setting's type: "USB"
 * wraps a new internal connection, "BLUETOOTH" wraps the shared Bluetooth connection with the
 * setting's MAC address, and any other type is passed to the base factory. Every Proxy built here
 * gets the same host connection and handler list given to the constructor.
 */
package com.pax.poslink.proxy;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.bluetooth.BluetoothPosConnection;
import com.pax.poslink.bluetooth.IBluetoothConnection;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.connection.ConnectionFactory;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.usb.UsbPosConnection;

import java.util.List;

public class ProxyFactoryAndroid extends ProxyFactory {

    private Context                  context;
    private INormalConnection        normalConnection;
    private IBluetoothConnection     bluetoothConnection;
    private List<CommandHandler>     commandHandlers;
    private ProxyHostConnection      hostConnection;

    public ProxyFactoryAndroid(Context context, List<CommandHandler> commandHandlers,
                               ProxyHostConnection hostConnection) {
        // Fetched once from the context, so every Bluetooth proxy from this factory reuses this
        // connection.
        this.bluetoothConnection = PaxBluetoothConnection.getInstance(context);
        this.commandHandlers = commandHandlers;
        this.hostConnection = hostConnection;
        this.context = context;
    }


    @Override
    public Proxy create(CommSetting commSetting) {
        if ("USB".equals(commSetting.getType())) {
            // A fresh internal connection is made on each USB call and overwrites the field.
            normalConnection = ConnectionFactory.createInternalConnection(context);
            ProxyPosConnection posConnection = new UsbPosConnection(normalConnection);
            return new Proxy(posConnection, hostConnection, commandHandlers);
        } else if ("BLUETOOTH".equals(commSetting.getType())) {
            ProxyPosConnection posConnection = new BluetoothPosConnection(
                    bluetoothConnection,
                    commSetting.getMacAddr());
            return new Proxy(posConnection, hostConnection, commandHandlers);
        } else {
            // The type checks are case-sensitive and null-safe, so "usb" or a null type ends up
            // here.
            return super.create(commSetting);
        }

    }
}
