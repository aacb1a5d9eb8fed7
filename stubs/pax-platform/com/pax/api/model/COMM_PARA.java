// Stands in for the PAX terminal's platform API: modem dial settings (speed byte, async format, dial tries, timeout, dial mode).
package com.pax.api.model;

public class COMM_PARA {
    public byte SSETUP;
    public byte AsMode;
    public byte DTIMES;
    public byte TimeOut;
    public byte DP;
}
