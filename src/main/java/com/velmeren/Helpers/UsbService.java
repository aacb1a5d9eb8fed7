/*
 * An Android service that exposes itself through a static reference while it exists, so other code
 * can look up attached USB devices by vendor and product id. It cannot be bound. The reference is
 * set in onCreate and cleared in onDestroy.
 */
package com.velmeren.Helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

/** Keeps watch of the USB devices attached to this device (serial-port payment terminals). */
public class UsbService extends Service {
    private static UsbService sCurrentService;

    public static UsbService getCurrentService() {
        return sCurrentService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sCurrentService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points to this instance, so a newer instance's reference is
        // kept.
        if (sCurrentService == this) {
            sCurrentService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the first attached device whose ids both match, or null when none does or no USB
     * manager is available.
     */
    public UsbDevice findSerialPortDevice(int vendorId, int productId) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }
}
