/*
 * Holds the connection parameters for the terminal link as strings and checks each one in its
 * setter. A setter that rejects its input returns false and leaves the stored value as it was. The
 * private fields start empty and are reached only through these setters and getters; the
 * deprecated public fields are separate, and no method here reads or writes them. The
 * communication type names and the accepted baud rates are fixed string tables, and the host value
 * is guarded by a package check on the Context passed in.
 */
package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.internal.DeviceUtils;

public class CommSetting {
    public static final String UART = "UART";
    public static final String TCP = "TCP";
    public static final String SSL = "SSL";
    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    public static final String BT = "BLUETOOTH";
    public static final String USB = "USB";
    public static final String AIDL = "AIDL";

    /**
     * Lists the type names exposed as constants; setType does not check against this list, so it
     * stores any non-empty string.
     */
    public static String[] commTypeList = {UART, TCP, SSL, HTTP, HTTPS, BT, USB,
            AIDL};
    /**
     * Baud rates are matched as exact strings, so "9600" passes while "09600" or " 9600" fail.
     */
    private static final String[] baudRateList = {"1200", "2400", "4800",
            "9600", "14400", "19200", "38400", "115200"};

    @Deprecated
    public String CommType;
    @Deprecated
    public String TimeOut;
    @Deprecated
    public String SerialPort;
    @Deprecated
    public String DestIP;
    @Deprecated
    public String DestPort;
    @Deprecated
    public String MacAddr;

    private String host = "";
    private String type = "";
    private String timeOut = "";
    private String serialPort = "";
    private String baudRate = "";
    private String destIP = "";
    private String destPort = "";
    private String macAddr = "";
    private String deviceName = "";
    private boolean enableProxy;

    private static boolean isBaudRateValid(String baudRate) {
        for (String aBaudRateList : baudRateList) {
            if (baudRate.equals(aBaudRateList)) {
                return true;
            }
        }
        return false;
    }

    public boolean setType(String commType) {
        if (commType.isEmpty()) {
            return false;
        }
        this.type = commType;
        return true;
    }

    public String getType() {
        return this.type;
    }

    public boolean setTimeOut(String timeOut) {
        int t = 0;
        try {
            t = Integer.parseInt(timeOut);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
            return false;
        }
        // Any integer of -1 or more is accepted: "-1" and "0" are stored and "-2" returns false. A
        // non-number is logged through Log.exceptionLog and rejected.
        if (t < -1)
            return false;
        this.timeOut = timeOut;
        return true;
    }

    public String getTimeOut() {
        return this.timeOut;
    }

    public boolean setSerialPort(String serialPort) {
        if (serialPort.isEmpty())
            return false;
        this.serialPort = serialPort;
        return true;
    }

    public String getSerialPort() {
        return this.serialPort;
    }

    public boolean setBaudRate(String baudRate) {
        if (baudRate.isEmpty() || !isBaudRateValid(baudRate))
            return false;
        this.baudRate = baudRate;
        return true;
    }

    public String getBaudRate() {
        return this.baudRate;
    }

    public boolean setDestIP(String destIP) {
        // There is no check here, so any value, including empty, is stored and true is returned.
        this.destIP = destIP;
        return true;
    }

    public String getDestIP() {
        return this.destIP;
    }

    public boolean setDestPort(String destPort) {
        if (destPort.isEmpty())
            return false;
        int p;
        try {
            p = Integer.parseInt(destPort);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
            return false;
        }

        // The port must fall in 1..65535, so "0" and "65536" are rejected. "080" parses to 80 but
        // is stored as given, with its leading zero.
        if (p < 1 || p > 65535) {
            return false;
        }
        this.destPort = destPort;
        return true;
    }

    public String getDestPort() {
        return this.destPort;
    }

    public boolean setMacAddr(String macAddr) {
        // An empty string is accepted and clears the address. Anything else must be six two-digit
        // hex pairs of either case joined by colons, so forms separated by dashes fail.
        if (!macAddr.isEmpty()) {
            if (!macAddr.matches("([0-9a-fA-F]{2}:){5}([0-9a-fA-F]{2})")) {
                return false;
            }
        }
        this.macAddr = macAddr;
        return true;
    }

    public String getMacAddr() {
        return this.macAddr;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    private String getHost(Context context) {
        // getHost and setHost throw IllegalAccessError unless DeviceUtils.isDebugPackage accepts
        // the context, so for other callers the host field is never read or changed.
        if (!DeviceUtils.isDebugPackage(context)) {
            throw new IllegalAccessError("Internal API, not allow to call");
        }
        return this.host;
    }

    private void setHost(Context context, String host) {
        if (!DeviceUtils.isDebugPackage(context)) {
            throw new IllegalAccessError("Internal API, not allow to call");
        }
        this.host = host;
    }

    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    public boolean isEnableProxy() {
        return this.enableProxy;
    }

    /**
     * The file path is ignored; this builds the same empty setting as the no-argument constructor.
     */
    @Deprecated
    public CommSetting(String filePath) {
    }

    public CommSetting() {
    }

    @Deprecated
    public int SaveCommSettingFile() {
        return 0;
    }
}
