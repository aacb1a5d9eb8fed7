package com.pax.poslink.usb;

import android.content.Context;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.internal.SerialPortDriver;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.Arrays;

public class serialPort_Android extends ASerialPort {
    private Context context;
    private SerialPortDriver uartDriver;

    public serialPort_Android(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int open(String portName, String baudRate) {
        uartDriver = new SerialPortDriver(context, toPortId(portName));

        String config = (Integer.parseInt(baudRate))+",8,n,1";
        int ret = uartDriver.open(config);
        LogStaticWrapper.getLog().v("Open ret="+ret);
        return ret;
    }

    @Override
    public void close() {
        if (uartDriver != null) {
            uartDriver.close();
            mSerialPort = null;
            m_uart_bufferLen = 0;
            uartDriver = null;
        }
    }

    /**
     * Writes a message to serial
     *
     * @param sendData Message to be put in the serial
     *
     * @return 0 if successful, -1 on error
     */
    @Override
    public int writeData(String sendData){
        try {
            uartDriver.write(sendData.getBytes("utf-8"));
            return 0;
        } catch (IOException e) {
            Log.exceptionLog(e);
            uartDriver.close();
            return -1;
        }
    }

    /**
     * Reads data from the serial
     *
     * @param buf Buffer to write data to
     * @param len expected data length to read
     *
     * @return the actual read data length
     */
    @Override
    public int readData(byte[] buf, int len) {
        int readLen = 0;
        byte[] temp = new byte[1024];
        int offset = 0;

        if(m_uart_bufferLen > 0){
            if (m_uart_bufferLen > len) {
                readLen = len;
            }else {
                readLen =m_uart_bufferLen;
            }

            System.arraycopy(m_uart_buffer, 0, buf, offset, readLen); // copy old data
            offset += readLen;
            //updates m_uart_buffer
            temp = new byte[m_uart_bufferLen - readLen];
            System.arraycopy(m_uart_buffer, readLen, temp, 0, temp.length);
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(temp, 0, m_uart_buffer, 0, temp.length);
            m_uart_bufferLen = m_uart_bufferLen - readLen;
        }

        if(offset == len){
            return offset;
        }

        byte[] serialData = uartDriver.read(len, 500);
        if (serialData.length < 0){
            return -1;
        }
        readLen = serialData.length;
        if( (readLen + offset) <= len){//if read data is not more than the expected length, copy whole data to the caller
            System.arraycopy(serialData, 0, buf, offset, readLen);
            return readLen + offset;
        }else{//if read data is more than  the expected length, copy data to the caller
            int expectLen = (len-offset);
            System.arraycopy(serialData, 0, buf, offset, expectLen);
            m_uart_bufferLen = (readLen - expectLen);
            //the remaining data put into m_uart_buffer
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(serialData, expectLen, m_uart_buffer, 0, m_uart_bufferLen);
            return len;
        }
    }

    @Override
    public void reset() {
        m_uart_bufferLen = 0;
        uartDriver.reset();
    }

    private static byte toPortId(String portName) {
        switch (portName.toUpperCase()) {
            case "COM1":
                return 0;
            case "COM2":
                return 1;
            case "PINPAD":
                return 3;
            default:
                return 0;
        }
    }
}
