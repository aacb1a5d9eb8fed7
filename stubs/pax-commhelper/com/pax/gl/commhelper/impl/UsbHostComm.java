// Stand-in for PAX's comm helper library: a channel over bulk transfers on the USB host port.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;

import java.io.IOException;
import java.util.ArrayList;

class UsbHostComm extends CommBase implements ICommUsbHost {
    // a read comes back after this long without data, so the reader can see a disconnect
    private static final int READ_WAIT_MS = 100;

    private final Context context;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private volatile UsbDeviceConnection connection;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    UsbHostComm(Context context) {
        this.context = context;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
        this.device = device;
        this.usbInterface = usbInterface != null ? usbInterface : device.getInterface(interfaceIndex);
    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        UsbManager manager = usbManager();
        if (manager == null) {
            return null;
        }
        ArrayList<IUsbDeviceInfo> list = new ArrayList<IUsbDeviceInfo>();
        for (UsbDevice d : manager.getDeviceList().values()) {
            list.add(new DeviceInfo(d));
        }
        return list;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    void open(int timeoutMs) throws IOException {
        UsbManager manager = usbManager();
        if (manager == null || device == null) {
            throw new IOException("no usb device");
        }
        if (!manager.hasPermission(device)) {
            throw new IOException("no permission for " + device.getDeviceName());
        }
        endpointIn = null;
        endpointOut = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                endpointIn = ep;
            } else {
                endpointOut = ep;
            }
        }
        if (endpointIn == null || endpointOut == null) {
            throw new IOException("no bulk endpoints on the usb interface");
        }
        UsbDeviceConnection c = manager.openDevice(device);
        if (c == null) {
            throw new IOException("cannot open " + device.getDeviceName());
        }
        connection = c;
        if (!c.claimInterface(usbInterface, true)) {
            throw new IOException("cannot claim the usb interface");
        }
    }

    @Override
    int read(byte[] chunk) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            return -1;
        }
        int n = c.bulkTransfer(endpointIn, chunk, chunk.length, READ_WAIT_MS);
        if (n >= 0) {
            return n;
        }
        // a failed transfer is a timeout while the device is still attached
        UsbManager manager = usbManager();
        return manager != null && manager.getDeviceList().containsKey(device.getDeviceName()) ? 0 : -1;
    }

    @Override
    void write(byte[] data, int timeoutMs) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("not connected");
        }
        int offset = 0;
        while (offset < data.length) {
            int n = c.bulkTransfer(endpointOut, data, offset, data.length - offset, timeoutMs);
            if (n < 0) {
                throw new IOException("usb bulk transfer failed");
            }
            offset += n;
        }
    }

    @Override
    void close() {
        UsbDeviceConnection c = connection;
        connection = null;
        if (c != null) {
            c.releaseInterface(usbInterface);
            c.close();
        }
    }

    private static class DeviceInfo implements IUsbDeviceInfo {
        private final UsbDevice device;

        DeviceInfo(UsbDevice device) {
            this.device = device;
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public boolean isPaxDevice() {
            String maker = device.getManufacturerName();
            return maker != null && maker.toUpperCase().startsWith("PAX");
        }
    }
}
