// Stand-in for PAX's comm helper library: a channel to a device on the USB host port.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

public interface ICommUsbHost extends IComm {

    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    /**
     * @param usbInterface the interface to talk through; null takes the device's interface at
     *            interfaceIndex
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);

    /**
     * The devices attached to the USB host port.
     */
    ArrayList<IUsbDeviceInfo> getPeerDevice();
}
