/*
 * Dial settings for POSLinkModem: the number to dial, the line speed, the mode (1 for
 * synchronous, anything else asynchronous) and the serial format such as "8,n,1".
 */
package com.pax.poslink.peripheries;

public class ModemParameters {
    private final String telephoneNumber;
    private final int baudRate;
    private final int asyncMode;
    private final String serialParam;

    public ModemParameters(String telephoneNumber, int baudRate, int asyncMode, String serialParam) {
        this.telephoneNumber = telephoneNumber;
        this.baudRate = baudRate;
        this.asyncMode = asyncMode;
        this.serialParam = serialParam;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getAsyncMode() {
        return asyncMode;
    }

    public String getSerialParam() {
        return serialParam;
    }
}
