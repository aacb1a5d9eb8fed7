// Stands in for the PAX terminal's platform API: what piccDetect found in the field.
package com.pax.api.model;

public class PiccCardInfo {
    public byte[] SerialInfo;
    public byte[] Other;
    public byte CardType;
    public byte CID;
}
