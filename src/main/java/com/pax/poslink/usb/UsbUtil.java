/*
 * Supplies static helpers that find PAX USB devices among the peers reported by the PaxGLComm USB
 * host, choose an interface and bulk endpoints, and obtain Android USB permission. Each lookup
 * creates a fresh host and filters its peer list with isPaxDevice: getDevice(context) returns the
 * first match, the named overload matches UsbDevice.getDeviceName, and getDevices returns them
 * all. requestUSBPermissionIfNeed registers a one-shot receiver for the custom permission action
 * and then asks UsbManager to broadcast that action with the result, which the receiver passes to
 * a callback. A separate receiver watches for detach events and runs a callback when the detached
 * device's vendor and product IDs match the current first PAX device.
 */
package com.pax.poslink.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.List;

public class UsbUtil {
    /**
     * onGranted receives the device taken from the broadcast and onFail runs on denial; a grant
     * that carries no device calls neither.
     */
    public interface UsbPermissionCallback {
        void onGranted(UsbDevice usbDevice);

        void onFail();
    }

    /**
     * Checks only the first PAX device, and returns false when none is attached or the USB service
     * is unavailable.
     */
    public static boolean hasPermission(Context context) {
        UsbDevice usbDevice = getDevice(context);
        if (usbDevice == null) {
            return false;
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager != null && usbManager.hasPermission(usbDevice);
    }

    /**
     * Returns the first bulk endpoint in the given direction, for example UsbConstants.USB_DIR_IN,
     * skipping other transfer types; null if none matches.
     */
    public static UsbEndpoint getEndPoint(UsbInterface usbIf, int direction) {
        for (int i = 0; i < usbIf.getEndpointCount(); i++) {
            UsbEndpoint ep = usbIf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }

        return null;
    }

    /**
     * Prefers the first CDC-data or communications-class interface and falls back to interface 0
     * when neither class is present.
     */
    public static UsbInterface getInterface(UsbDevice usbDev) {
        for (int i = 0; i < usbDev.getInterfaceCount(); i++) {
            UsbInterface usbIf = usbDev.getInterface(i);
            if (UsbConstants.USB_CLASS_CDC_DATA == usbIf.getInterfaceClass() || UsbConstants.USB_CLASS_COMM == usbIf.getInterfaceClass()) {
                return usbIf;
            }
        }

        return usbDev.getInterface(0);
    }

    public static UsbDevice getDevice(Context context) {
        ArrayList<ICommUsbHost.IUsbDeviceInfo> peerDeviceList = PaxGLComm.getInstance(context).createUsbHost().getPeerDevice();

        // A null peer list and a list with no PAX peer both give null.
        if (peerDeviceList == null) {
            return null;
        }

        for (ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : peerDeviceList) {
            if (iUsbDeviceInfo.isPaxDevice()) {
                return iUsbDeviceInfo.getDevice();
            }
        }
        return null;
    }

    public static UsbDevice getDevice(Context context, String usbDeviceName) {
        ArrayList<ICommUsbHost.IUsbDeviceInfo> peerDeviceList = PaxGLComm.getInstance(context).createUsbHost().getPeerDevice();

        if (peerDeviceList == null) {
            return null;
        }

        for (ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : peerDeviceList) {
            if (iUsbDeviceInfo.isPaxDevice()) {
                // The comparison is exact and case-sensitive, and usbDeviceName must be non-null
                // because equals is called on it; PaxUsbConnection passes only non-empty names.
                if (usbDeviceName.equals(iUsbDeviceInfo.getDevice().getDeviceName())) {
                    return iUsbDeviceInfo.getDevice();
                }
            }
        }
        return null;
    }

    public static List<UsbDevice> getDevices(Context context) {
        ArrayList<ICommUsbHost.IUsbDeviceInfo> peerDeviceList = PaxGLComm.getInstance(context).createUsbHost().getPeerDevice();

        List<UsbDevice> list = new ArrayList<>();
        // Returns null, not the empty list, when the peer list is null; if peers exist but none is
        // a PAX device, the result is an empty list.
        if (peerDeviceList == null) {
            return null;
        }

        for (ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : peerDeviceList) {
            if (iUsbDeviceInfo.isPaxDevice()) {
                list.add(iUsbDeviceInfo.getDevice());
            }
        }
        return list;
    }

    public static void requestPermission(Context context, UsbManager usbManager, UsbDevice usbDevice) {
        // The action string must match the filter in registerPermissionGrantBroadcast for the
        // result to reach its callback.
        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent("com.pax.poslink.USB_PERMISSION"), 0));
    }

    public static void registerPermissionGrantBroadcast(final Context context, final UsbPermissionCallback callback) {
        BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself after any broadcast it gets, so each
                // registration handles one result and must be repeated before each request.
                String action = intent.getAction();
                if ("com.pax.poslink.USB_PERMISSION".equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                callback.onGranted(device);
                            }
                        } else {
                            callback.onFail();
                        }
                    }
                }
                // 收到广播之后，取消注册
                context.unregisterReceiver(this);
            }
        };

        IntentFilter filter = new IntentFilter("com.pax.poslink.USB_PERMISSION");
        context.registerReceiver(mUsbReceiver, filter);
    }

    public static void registerAttachDeviceBroadcast(final Context context, final Runnable onDetached) {
        BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Compares the vendor and product IDs with the first PAX peer listed when the
                    // broadcast arrives; if either device is null, onDetached does not run.
                    UsbDevice selected = UsbUtil.getDevice(context);
                    UsbDevice detected = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if(detected != null && selected != null
                            && detected.getProductId() == selected.getProductId()
                            && detected.getVendorId() == selected.getVendorId()) {
                        onDetached.run();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // This receiver is not unregistered here, so each call adds another listener.
        context.registerReceiver(mUsbAttachReceiver, filter);
    }


    public static void requestUSBPermissionIfNeed(final Context context) {
        // The receiver is registered before the null-device check, so with no device plugged in it
        // stays registered until some permission broadcast arrives.
        if(!hasPermission(context)) {
            final UsbDevice usbDevice = getDevice(context);
            UsbUtil.registerPermissionGrantBroadcast(context, new UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice usbDevice) {
                    Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                    LogStaticWrapper.getLog().v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                    LogStaticWrapper.getLog().v("USB Permission Granted Fail");
                }
            });

            if (usbDevice == null) {
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                LogStaticWrapper.getLog().v("Please plug in the POS machine with USB.");
                return;
            }
            // UsbManager shows the system permission prompt and later sends the result as the
            // custom broadcast that the receiver registered above handles.
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            UsbUtil.requestPermission(context, usbManager, usbDevice);
        }
    }
}
