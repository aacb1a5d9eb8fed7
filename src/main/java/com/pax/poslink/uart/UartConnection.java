/*
 * Implements INormalConnection over a serial port whose implementation is picked at the first
 * open, from whichever external framework loader is present. The chosen ASerialPort stays in
 * m_uart and is reopened on later open calls. syncRead, syncWrite and reset need it set, while
 * close tolerates it being null.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.connection.INormalConnection;

public class UartConnection implements INormalConnection
{
    private String portName = "";
    private String baudRate = "";
    public ASerialPort m_uart = null;

    public UartConnection(String portName, String baudRate)
    {
        this.portName = portName;
        this.baudRate = baudRate;
    }

    @Override
    public int open()
    {
        //reuse aSerialPort
        if (m_uart != null) {
            // Later opens reuse the port chosen the first time, without checking the loaders
            // again.
            return m_uart.open(portName, baudRate);
        }

        // If exactly one loader is present, its port type is chosen. Both present returns -9 and
        // neither returns -10, and m_uart stays null in both cases.
        if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null &&
                ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
            m_uart = new CasioVr100SerialPort();
        }
        else if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null &&
                ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            m_uart = new CasioVr7000SerialPort();
        }
        //Return Value -9 when both device classes are present
        else if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null &&
                ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            return -9;
        }
        //Return Value -10 for Device not known
        else {
            return -10;
        }

        return m_uart.open(portName, baudRate);
    }

    @Override
    public int syncRead(byte[] buf, int count, int timeout)
    {
        return readWithTimeout(buf,count,timeout);
    }

    /**
     * Polls readData until count bytes arrive or timeout milliseconds pass, each time asking only
     * for the bytes still missing. A zero result loops again, and a negative result returns -1.
     * Example: with count 10, a first read of 4 means the next call asks for 6.
     */
    private int readWithTimeout(byte[] readBuf, int count, int timeout)
    {
        int len = 0;
        long start = System.currentTimeMillis();
        byte[] tempBuf = new byte[1024];
        while (System.currentTimeMillis() - start < timeout && len < count) {
            int temp = m_uart.readData(tempBuf, count-len);
            if (temp > 0) {
                System.arraycopy(tempBuf, 0, readBuf, len, temp);
                len += temp;
            } else if (temp < 0) {
                return -1;
            }
        }
        return len;
    }

    @Override
    public int syncWrite(String data, int count)
    {
        // count is ignored; the whole string is written and the port's 0 or -1 is returned.
        return m_uart.writeData(data);
    }

    @Override
    public void reset()
    {
        m_uart.reset();
    }

    @Override
    public void close()
    {
        if(m_uart!=null) {
            m_uart.close();
        }
    }
}
