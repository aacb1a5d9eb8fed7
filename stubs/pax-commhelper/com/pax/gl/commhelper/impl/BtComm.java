// Stand-in for PAX's comm helper library: a channel over a Bluetooth serial (RFCOMM) socket.
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

class BtComm extends CommBase {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;

    BtComm(String address) {
        this.address = address;
    }

    @Override
    void open(int timeoutMs) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("bluetooth is not available");
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("invalid bluetooth address: " + address);
        }
        final BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
        // connect has no timeout of its own: closing the socket when the time is up ends it
        Thread watchdog = null;
        if (timeoutMs > 0) {
            final int timeout = timeoutMs;
            watchdog = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeout);
                        s.close();
                    } catch (InterruptedException | IOException ignored) {
                    }
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
        }
        try {
            s.connect();
            attach(s, s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            s.close();
            throw e;
        } finally {
            if (watchdog != null) {
                watchdog.interrupt();
            }
        }
    }
}
