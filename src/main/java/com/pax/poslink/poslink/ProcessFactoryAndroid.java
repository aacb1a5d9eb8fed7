/*
 * Chooses a communication process from a connection type string: USB, BLUETOOTH, AIDL and UART are
 * built here, and any other type goes to the default factory. Whenever the type is not BLUETOOTH,
 * the shared Bluetooth connection is disconnected first. For AIDL, the host read from the settings
 * is mapped to a package name to bind to.
 */
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.ProcessWithCable;
import com.pax.poslink.aidl.PaxAIDLConnection;
import com.pax.poslink.aidl.ProcessAIDL;
import com.pax.poslink.bluetooth.BluetoothConnection;
import com.pax.poslink.bluetooth.IBluetoothConnection;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.connection.ConnectionFactory;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.DeviceUtils;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.usb.UartConnectionAndroid;

import java.util.HashMap;
import java.util.Map;

public class ProcessFactoryAndroid extends ProcessFactoryDefault {
    private Context context;
    private INormalConnection usbConnection;
    private IBluetoothConnection bluetoothConnection;

    public ProcessFactoryAndroid(Context context) {
        this.context = context;
        this.usbConnection = PaxUsbConnection.getInstance(context);
        this.bluetoothConnection = PaxBluetoothConnection.getInstance(context);
    }

    @Override
    public ProcessBase create(String type, CommSetting commSetting, ProtocolType protocolType) {
        // The constant-first equals is null-safe here, but a null type still throws at the USB
        // comparison below.
        boolean bt = "BLUETOOTH".equals(type);
        if (!bt)
            PaxBluetoothConnection.getInstance(context).disconnect();

        if (type.equals("USB")) {
            INormalConnection connection = ConnectionFactory.createInternalConnection(context, commSetting.getDeviceName());
            // Writes "USB" into the caller's settings only when the factory returned a USB
            // connection, so the passed CommSetting is changed as a side effect.
            if (connection instanceof PaxUsbConnection) {
                commSetting.setType("USB");
            }
            return new ProcessWithCable(connection);
        } else if (type.equals("BLUETOOTH")) {
            return new ProcessWithCable(new BluetoothConnection(bluetoothConnection, commSetting.getMacAddr(), 15000));
        } else if (type.equals("AIDL")) {
            // An unknown host maps to null, and that null package name is passed on to the AIDL
            // connection.
            String packageName = getDefaultPackage(DeviceUtils.getHost(context, commSetting));
            return new ProcessAIDL(new PaxAIDLConnection(context, packageName));
        } else if (type.equals("UART")) {
            return new ProcessWithCable(new UartConnectionAndroid(commSetting.getSerialPort(), commSetting.getBaudRate(), context));
        } else {
            // protocolType affects only this fallback; the branches above ignore it.
            return super.create(type, commSetting, protocolType);
        }
    }

    @Override
    public ProcessBase create(String type, CommSetting commSetting) {
        // Callers without a protocol get PROTOCOL_TYPE_OLD.
        return create(type, commSetting, ProtocolType.PROTOCOL_TYPE_OLD);
    }

    /**
     * Rebuilds the lookup table on every call; a null or unlisted host returns null.
     */
    public static String getDefaultPackage(String host) {
        Map<String, String> map = new HashMap<>();
        map.put("TransIT", "com.pax.us.pay.std.transit");
        map.put("Vantiv", "com.pax.us.pay.std.vantiv");
        map.put("Tsys", "com.pax.us.pay.std.sierra");
        map.put("FullIntegration", "com.pax.us.pay.std.termlink");
        map.put("FullIntegration_P2PE", "com.pax.us.pay.std.broadpos.p2pe");
        map.put("BridgeComm", "com.pax.us.pay.native.bridgecomm");
        map.put("RapidConnect", "com.pax.us.pay.native.rapidconnect");
        return map.get(host);
    }
}
