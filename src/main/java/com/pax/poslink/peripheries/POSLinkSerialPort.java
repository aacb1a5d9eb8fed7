package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.internal.SerialPortDriver;
import com.pax.poslink.util.LogStaticWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class POSLinkSerialPort {
    private Context context;
    private SerialPortParameters parameters;
    private final SerialPortDriver port;

    /**
     * create a POSLinkSerialPort object
     *
     * @param context -App context,used in Neptune api
     * @param parameters -instance of SerialPortParameters,
     *             containig serial port param info.
     */
    public POSLinkSerialPort(Context context, SerialPortParameters parameters) {
        this.context = context.getApplicationContext();
        this.parameters = parameters;
        byte comPort = normalizeComPort(parameters.getComPort());
        LogStaticWrapper.getLog().v("ComPort=" + comPort);
        port = new SerialPortDriver(this.context, comPort);
    }

    /**
     * open serial port
     *
     * @return ConnectResult of the operation
     */
    public ConnectResult connect() {
        String attr = buildSerialAttributes(parameters);
        LogStaticWrapper.getLog().v("Serial Attr=" + attr);
        int result = port.open(attr);
        if (result < 0) {
            LogStaticWrapper.getLog().v("Open ret=" + result + ", Error Msg: " +
                    SerialPortDriver.errorMessages.get(result));
            return new ConnectResult(ConnectResult.RESULT_CONNECT_ERROR);
        } else {
            LogStaticWrapper.getLog().v("Open ret=" + result);
            return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
        }
    }

    /**
     * serial port reset
     */
    public void reset() {
        port.reset();
    }

    /**
     * write data to serial port
     *
     * @param data - bytes array
     */
    public void send(byte[] data) {
        int total = data.length;
        ByteBuffer buf = ByteBuffer.allocate(total);
        buf.put(data);
        ((Buffer) buf).clear();
        while (total > 0) {
            int len = Math.min(total, 8192);
            byte[] tmp = new byte[len];
            buf.get(tmp, 0, len);
            port.write(tmp);
            total -= 8192;
        }
    }

    /**
     * blocking read
     *
     * @param timeoutMillis -read timeout in ms
     * @param minSize       -minimum size of bytes to read
     * @return read data
     */
    public byte[] recvBlocking(int timeoutMillis, int minSize) {
        return port.read(minSize, timeoutMillis);
    }

    /**
     * close serial port
     */
    public void disconnect() {
        LogStaticWrapper.getLog().v("disconnect");
        port.close();
    }

    /**
     * result holder object class
     */
    public static class ConnectResult {
        public static final String RESULT_CONNECT_OK = "OK";
        public static final String RESULT_CONNECT_ERROR = "CONNECT ERROR";

        private String result = "";

        ConnectResult(String result) {
            this.result = result;
        }

        /**
         * get result string
         *
         * @return string info of the result
         */
        public String getResult() {
            return this.result;
        }

        /**
         * get result string
         *
         * @return string info of the result
         */
        @Override
        public String toString() {
            return this.result;
        }
    }

    private static String buildSerialAttributes(SerialPortParameters parameters) {
        int checkedInt = parameters.getParityCheck();
        String checkChar;
        if (checkedInt == 1) {
            checkChar = "e";
        } else if (checkedInt == -1) {
            checkChar = "o";
        } else {
            checkChar = "n";
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append(parameters.getBaudRate())
                .append(",")
                .append(parameters.getDataBits())
                .append(",")
                .append(checkChar)
                .append(",")
                .append(parameters.getStopBits());
        return buffer.toString();
    }

    private static byte normalizeComPort(int comPort) {
        if (comPort < 0) {
            if (Build.MODEL.equals("A80"))
                return 1;
            else
                return 0;
        }
        return (byte) comPort;
    }
}
