package com.pax.poslink;

import java.lang.reflect.Method;

/**
 * A serial port driver: a vendor port reached by reflection (SerialCom, DeviceCommon, method) or
 * the device's own. Bytes read beyond what a caller asked for wait in m_uart_buffer.
 */
public abstract class ASerialPort {
    protected Class<?> SerialCom;
    protected Class<?> DeviceCommon;
    protected Object mSerialPort;
    protected Method method;
    protected byte[] m_uart_buffer = new byte[1024];
    protected int m_uart_bufferLen = 0;

    /**
     * @return 0 when the port is open, a negative value otherwise
     */
    public abstract int open(String portName, String baudRate);

    public abstract void close();

    /**
     * @return 0 when written, -1 on error
     */
    public abstract int writeData(String data);

    /**
     * @return the count of bytes read into buf, at most len, or -1 on error
     */
    public abstract int readData(byte[] buf, int len);

    public abstract void reset();
}
