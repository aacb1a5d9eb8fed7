// Stands in for the PAX terminal's platform API: the dial-up modem, whose line reaches a far end a test drives.
package com.pax.api;

import com.pax.api.model.COMM_PARA;

import java.io.ByteArrayOutputStream;

public class ModemManager {
    private static final ModemManager INSTANCE = new ModemManager();
    private static final byte ONLINE = 0;
    private static final byte LINE_DOWN = 0x33;

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private boolean lineConnected = true;
    private boolean online;
    private String dialed;

    public static ModemManager getInstance() {
        return INSTANCE;
    }

    public synchronized void modemDial(COMM_PARA para, String number, byte blocking) {
        if (number == null || number.isEmpty() || para.SSETUP == 0) {
            throw new DeviceException(98, "no number or speed");
        }
        if (!lineConnected) {
            throw new DeviceException(51, "no telephone line");
        }
        dialed = number;
        online = true;
    }

    public synchronized byte modemCheck() {
        return online ? ONLINE : LINE_DOWN;
    }

    public synchronized void modemTxd(byte[] data) {
        online();
        sent.write(data, 0, data.length);
    }

    /** Returns what has arrived; nothing yet is reported as code 12. */
    public synchronized byte[] modemRxd() {
        online();
        if (incoming.size() == 0) {
            throw new DeviceException(12, "no data");
        }
        byte[] data = incoming.toByteArray();
        incoming.reset();
        return data;
    }

    public synchronized void modemReset() {
        sent.reset();
        incoming.reset();
    }

    public synchronized void hangOff() {
        online = false;
    }

    @Override
    public synchronized void finalize() {
        online = false;
        modemReset();
    }

    /** The telephone cable is plugged in or pulled. */
    public synchronized void setLineConnected(boolean connected) {
        lineConnected = connected;
        online &= connected;
    }

    /** The far end sends bytes down the line. */
    public synchronized void answer(byte[] data) {
        incoming.write(data, 0, data.length);
    }

    /** The far end takes what the terminal has sent so far. */
    public synchronized byte[] takeSent() {
        byte[] data = sent.toByteArray();
        sent.reset();
        return data;
    }

    public synchronized String getDialed() {
        return dialed;
    }

    private void online() {
        if (!online) {
            throw new DeviceException(3, "not connected");
        }
    }
}
