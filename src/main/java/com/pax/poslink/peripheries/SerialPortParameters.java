/*
 * Holds serial port settings as plain ints, defaulting to 1200 baud, 7 data bits, even parity and
 * 1 stop bit; the setters store any value without range checks.
 */
package com.pax.poslink.peripheries;

public class SerialPortParameters {

    private int baudRate = 1200;
    private int dataBits = 7;
    private int parityCheck = ParityCheck.EVEN;
    private int stopBits = 1;
    /**
     * This default matches none of the ComPort constants, so it is passed on as is unless
     * setComPort is called.
     */
    private int comPort = -23456;

    public SerialPortParameters() {

    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParityCheck(int parityCheck) {
        this.parityCheck = parityCheck;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParityCheck() {
        return parityCheck;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getComPort() {
        return comPort;
    }

    /**
     * Plain int constants for setComPort; nothing here limits setComPort to these values.
     */
    public interface ComPort {
        int COM1 = 0;
        int COM2 = 1;
        int PINPAD = 3;
        int USBDEV = 11;
    }

    public interface ParityCheck {
        int ODD = -1;
        int EVEN = 1;
        int NONE = 0;
    }
}
