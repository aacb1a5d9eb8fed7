/*
 * Contactless card reader operations: detection, reset, power-off, raw commands, reads, writes,
 * ISO 14443-4 exchange and configuration. Every call signals failure by throwing PiccException,
 * and detection returns its findings as PiccCardData.
 */
package com.pax.poslink.internal;

import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.picc.PiccCardData;

public interface CardReader {
    void piccCommand(byte uid, byte group, byte[] txData, byte mode) throws PiccException;

    void piccPowerOff() throws PiccException;

    byte[] piccRead(byte mode) throws PiccException;

    byte[] piccTransceive(byte[] cmdIso14443_4, int mode) throws PiccException;

    void piccWrite(byte mode, byte[] data) throws PiccException;

    PiccCardData piccDetect(byte cardStatus) throws PiccException;

    void piccReset() throws PiccException;

    void piccCommandData(byte uid, byte group, byte[] data, byte[] mode) throws PiccException;

    void piccSetConfig(byte param, CardReaderFactory.CmdExchangeParam value)throws PiccException;
}
