/*
 * Drives a dial-up modem through a vendor SDK that is loaded via NeptuneBase and reached only by
 * reflection. connect dials using settings built by CommParams, checks the modem status, and keeps
 * the modem handle. send, both receive methods, reset and isConnected use that handle, and
 * disconnect hangs up and drops it. reset, send and both receive methods throw
 * IllegalStateException when no handle is held. SDK failures arrive as exceptions with a byte
 * exceptionCode field, which is read reflectively to choose a message, retry a send or keep
 * polling.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.SystemClock;

import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POSLinkModem {
    private static POSLinkModem instance;
    /**
     * Volatile so a change made on one thread is seen by isConnected and connect on other threads.
     * Only connect sets it and only disconnect clears it.
     */
    private volatile boolean connected;
    /**
     * Set as soon as the SDK instance is obtained, before dialing, so a failed dial still leaves a
     * handle for disconnect to hang up.
     */
    private Object modemHandle;
    /**
     * Recorded by connect from the parameters; in this class it is only logged.
     */
    private boolean asyncMode = true;// default async mode

    public synchronized static POSLinkModem getInstance() {
        if (instance == null) {
            instance = new POSLinkModem();
        }
        return instance;
    }

    /**
     * @param context
     * @param modemParams
     * @param timeoutMs
     * @return
     */
    public ConnectResult connect(Context context, ModemParameters modemParams, int timeoutMs) {
        // Returns OK based on the stored flag alone, without checking the line.
        if (this.connected) {
            return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
        }

        // An empty number is thrown to the caller as an exception rather than returned as a
        // ConnectResult.
        if (StringUtil.isEmpty(modemParams.getTelephoneNumber())) {
            throw new IllegalArgumentException("Telephone number cannot be empty");
        }

        try {
            // The SDK takes the timeout in 100 ms units, capped at 127. For example, 500 is raised
            // to 1000 and sent as 10, 5000 is sent as 50, and 30000 gives 300, which is capped to
            // 127.
            if (timeoutMs < 1000) {
                timeoutMs = 1000;
            }
            ClassLoader baseLoader = NeptuneBase.loadDex(context);

            // flush the keyboard buffer before dialing
            flushKeyboard(context, baseLoader);

            CommParams commParams = new CommParams(baseLoader);
            commParams.setDialFlag(true);
            commParams.setTimeOut((byte) Math.min(timeoutMs / 100, Byte.MAX_VALUE));
            commParams.setTelephoneNumber(modemParams.getTelephoneNumber());
            commParams.setSetup(baudRateCode(modemParams));
            // serialParamCode throws for an unlisted serial string, and the catch below turns that
            // into CONNECT ERROR.
            commParams.setAsyncMode(serialParamCode(modemParams));
            asyncMode = modemParams.getAsyncMode() != 1;

            LogStaticWrapper.getLog().v("connect param:" + modemParams.toString() + ", isAsyncMode:" + asyncMode);

            Class<?> modemManager = baseLoader.loadClass("com.pax.api.ModemManager");
            Object modemHandle = modemManager.getMethod("getInstance").invoke(null);
            this.modemHandle = modemHandle;
            Object commPara = commParams.toCommPara();
            //1. dialing
            Method dialMethod = modemHandle.getClass().getMethod("modemDial", commPara.getClass(), String.class, byte.class);
            // The telephone number and dial flag are passed as arguments, not through the
            // COMM_PARA fields.
            dialMethod.invoke(modemHandle, commPara, commParams.telephoneNumber, commParams.dialFlag ? (byte) 1 : (byte) 0);
            //2. check modem status
            byte result = checkModemStatus(modemHandle);
            // Any status other than 0, 8 or 9 ends here with the flag left false but the handle
            // kept.
            if (!isConnectStatus(result)) {
                LogStaticWrapper.getLog().v("Connected:" + this.connected + " ModemCheckResult:" + result);
                this.connected = false;
                return new ConnectResult(ConnectResult.RESULT_NOT_IN_CONNECT_STATUS);
            }

            this.modemHandle = modemHandle;
            this.connected = true;
            LogStaticWrapper.getLog().v("Connected:" + this.connected);
            // short pause of 100ms after connecting
            SystemClock.sleep(100);
            return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
        } catch (Exception e) {
            logError(e);
            try {
                // Reflection wraps SDK errors in InvocationTargetException, so the code is read
                // from the cause. Example: code 13 gives MODEM LINE BUSY. An unknown code, a
                // missing cause, or a cause without the field gives CONNECT ERROR.
                byte errCode = getExceptionCode(e.getCause());
                String msg = ConnectResult.messages.get((int) errCode);
                return new ConnectResult(StringUtil.isEmpty(msg) ? ConnectResult.RESULT_CONNECT_ERROR : msg);
            } catch (Exception e1) {
                return new ConnectResult(ConnectResult.RESULT_CONNECT_ERROR);
            }
        }
    }

    /**
     * Failures are printed and ignored so that dialing still goes ahead.
     */
    private static void flushKeyboard(Context context, ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.pax.api.KeyboardManager");
            Method method = clazz.getMethod("getInstance");
            Object mgr = method.invoke(null);
            Method flush = mgr.getClass().getMethod("kbflush");
            flush.invoke(mgr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the SDK status byte; a null handle makes getClass throw NullPointerException.
     */
    private static byte checkModemStatus(Object modemHandle) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method modemCheck = modemHandle.getClass().getMethod("modemCheck");
        byte result = (Byte) modemCheck.invoke(modemHandle);
        return result;
    }

    /**
     * Looks up the code for the baud rate and clears the top bit when async mode is 1. Example:
     * 9600 gives 0xD2, or 0x52 with async mode 1. An unlisted rate such as 4800 falls back to the
     * 1200 code, 0x82 or 0x02.
     */
    private byte baudRateCode(final ModemParameters modemParameters) {
        int baudRate = modemParameters.getBaudRate();
        final int commMode = modemParameters.getAsyncMode() == 1 ? 0x7F : 0xFF;
        Map<Integer, Integer> baudRateMap = new HashMap<Integer, Integer>() {
            {
                put(1200, 0x82 & commMode);
                put(2400, 0xA2 & commMode);
                put(9600, 0xD2 & commMode);
                put(14400, 0xE2 & commMode);
            }
        };
        Integer code = baudRateMap.get(baudRate);
        return (code != null ? code : Integer.valueOf(0x82 & commMode)).byteValue();
    }

    /**
     * Keys are exact lower-case strings such as "8,n,1". "8,N,1" or any other unlisted value has
     * no entry, so byteValue throws NullPointerException.
     */
    private static byte serialParamCode(final ModemParameters modemParameters) {
        final Map<String, Integer> map = new HashMap<String, Integer>() {
            {
                put("8,n,1", 0);
                put("8,e,1", 1);
                put("8,o,1", 2);
                put("7,e,1", 4);
                put("7,o,1", 5);
            }
        };
        return map.get(modemParameters.getSerialParam()).byteValue();
    }

    private static boolean isConnectStatus(byte modemStatus) {
        LogStaticWrapper.getLog().v("isConnect Check:" + modemStatus);
        return modemStatus == 0
                || modemStatus == 8
                || modemStatus == 9;
    }

    private static void logError(Throwable e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * Modem reset operation
     */
    public void reset() {
        // Without a handle this throws IllegalStateException; SDK errors are only logged.
        if (modemHandle != null) {
            try {
                Method method = modemHandle.getClass().getMethod("modemReset");
                method.invoke(modemHandle);
            } catch (Exception e) {
                logError(e);
            }
        } else {
            throwNotConnected();
        }
    }

    /**
     * Send data
     *
     * @param data data
     * @return
     */
    public boolean send(byte[] data) {
        // Returns true after a successful first send or a successful retry. Only SDK code 11
        // triggers the single retry. Other codes return false without logging, and a failed retry
        // or an unreadable code logs the first failure's cause and returns false.
        if (modemHandle != null) {
            try {
                LogStaticWrapper.getLog().v("Send len:" + data.length);
                modemHandle.getClass().getMethod("modemTxd", byte[].class).invoke(modemHandle, new Object[]{data});
            } catch (Exception e) {
                try {
                    byte errCode = getExceptionCode(e.getCause());
                    if (errCode == 11) {// retry once
                        modemHandle.getClass().getMethod("modemTxd", byte[].class).invoke(modemHandle, new Object[]{data});
                    } else {
                        //send failed
                        return false;
                    }
                } catch (Exception e2) {
                    logError(e.getCause());
                    //send failed
                    return false;
                }
            }
            return true;
        } else {
            throwNotConnected();
        }
        return false;
    }

    private static void throwNotConnected() {
        throw new IllegalStateException("Modem not connected!");
    }

    /**
     * Disconnect modem connection
     */
    public void disconnect() {
        // Cleared first so that isConnected reports false even if hanging up fails.
        connected = false;
        if (modemHandle != null) {
            try {
                Method method;
                // Calls hangOff and then the SDK object's finalize. Any error is logged and the
                // handle is still dropped, and calling this with no handle does not throw.
                method = modemHandle.getClass().getMethod("hangOff");
                method.invoke(modemHandle);
                method = modemHandle.getClass().getMethod("finalize");
                method.invoke(modemHandle);
            } catch (Exception e) {
                logError(e);
            }
        }

        modemHandle = null;
    }

    /**
     * Non-blocking receiver, collects the data arriving within about 10ms
     *
     * @return
     */
    public byte[] recvNonBlocking() {
        // If polling fails, the bytes already gathered are lost and an empty array is returned;
        // recvBlocking, by contrast, keeps them.
        byte[] data = new byte[0];

        if (modemHandle != null) {
            try {
                data = recvAvailable();
            } catch (Throwable e) {
                logError(e);
            }
        } else {
            throwNotConnected();
        }
        return data;
    }

    private byte[] recvAvailable() throws Throwable {
        // Polls modemRxd until more than 10 ms have passed by the wall clock, appending each
        // non-empty chunk.
        final int INTERVAL = 10;
        long timeMs = System.currentTimeMillis();
        //receive available data for 10ms
        List<Byte> receivedData = new ArrayList<>(32);
        while (!isTimedOut(timeMs, INTERVAL)) {
            try {
                byte[] data = receiveChunk();
                if (data.length > 0) {
                    ArrayUtil.addByteArray(receivedData, data);
                }
            } catch (InvocationTargetException e) {
                handleRecvError(e);
            }
        }
        return ArrayUtil.byteListToArray(receivedData);
    }

    /**
     * blocking receiver, return if there is enough len data, or timeout
     *
     * @param len       expect received data length
     * @param timeoutMs time after which the method returns
     * @return
     */
    public byte[] recvBlocking(int len, int timeoutMs) {
        // A negative len makes the ArrayList constructor throw before the handle is checked. Bytes
        // received before an error are kept, because receiveInto fills this list in place.
        List<Byte> receivedData = new ArrayList<>(len);
        if (modemHandle != null) {
            try {
                receiveInto(len, timeoutMs, receivedData);
            } catch (Throwable e) {
                logError(e);
            }
        } else {
            throwNotConnected();
        }
        return ArrayUtil.byteListToArray(receivedData);
    }

    private void receiveInto(int len, int timeoutMs, List<Byte> receivedData) throws Throwable {
        long timeMs = System.currentTimeMillis();
        // Stops once at least len bytes are held or timeoutMs has passed. The count can exceed len
        // because whole chunks are appended, and len 0 returns at once.
        while (receivedData.size() < len && !isTimedOut(timeMs, timeoutMs)) {
            try {
                final byte[] data = receiveChunk();
                if (data.length > 0) {
                    ArrayUtil.addByteArray(receivedData, data);
                }
            } catch (InvocationTargetException e) {
                handleRecvError(e);
            }
        }
    }

    private void handleRecvError(InvocationTargetException e) throws Throwable {
        byte errCode = getExceptionCode(e.getCause());
        // Code 12 is swallowed so polling continues; any other code ends the receive by rethrowing
        // the SDK exception.
        if (errCode != 12) {
            throw e.getCause();
        }
    }

    private static byte getExceptionCode(Throwable e) throws NoSuchFieldException, IllegalAccessException {
        // Reads the public byte field exceptionCode. A class without that field throws
        // NoSuchFieldException, and a null throwable throws NullPointerException.
        return e.getClass().getField("exceptionCode").getByte(e);
    }

    private static boolean isTimedOut(long startTime, int timeoutMs) {
        // Uses strictly greater, so polling continues while elapsed time equals the limit. Because
        // it uses currentTimeMillis, changes to the wall clock move the deadline.
        return (System.currentTimeMillis() - startTime) > timeoutMs;
    }

    private byte[] receiveChunk() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        byte[] data = (byte[]) modemHandle.getClass().getMethod("modemRxd").invoke(modemHandle);
        return data;
    }

    /**
     * Judge if modem connection status
     */
    public boolean isConnected() {
        try {
            // Requires both the flag and a live modemCheck status of 0, 8 or 9; any error gives
            // false.
            return connected && isConnectStatus(checkModemStatus(modemHandle));
        } catch (Exception e) {
            logError(e);
        }
        return false;
    }

    /**
     * Modem SDK data communication param configuration class
     */
    private static class CommParams {
        private String telephoneNumber = "";
        private boolean dialFlag;
        private String serialParam = "";
        private byte setup;
        private byte asyncMode;
        /**
         * Sent as DTIMES and stays 1; dp is likewise sent as DP and stays 0, because no setter
         * changes either.
         */
        private byte dtimes = 1;
        private byte timeOut;
        private byte dp;
        private final Object commPara;

        /**
         * constructor
         *
         * @param baseClassLoader
         */
        CommParams(ClassLoader baseClassLoader) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            Class<?> cls = baseClassLoader.loadClass("com.pax.api.model.COMM_PARA");
            // Requires COMM_PARA to have a public no-argument constructor.
            this.commPara = cls.getConstructor().newInstance();
        }

        void setTelephoneNumber(String telephoneNumber) {
            this.telephoneNumber = telephoneNumber;
        }

        void setDialFlag(boolean dialFlag) {
            this.dialFlag = dialFlag;
        }

        // Modem: baud
        void setSetup(byte setup) {
            this.setup = setup;
        }

        void setAsyncMode(byte asyncMode) {
            this.asyncMode = asyncMode;
        }

        // Modem: timeout value
        void setTimeOut(byte timeOut) {
            this.timeOut = timeOut;
        }

        Object toCommPara() throws IllegalAccessException, NoSuchFieldException {
            // Only these five byte values are copied; the telephone number and dial flag are read
            // directly by connect.
            setByteField(commPara, "SSETUP", this.setup);
            setByteField(commPara, "AsMode", this.asyncMode);
            setByteField(commPara, "DTIMES", this.dtimes);
            setByteField(commPara, "TimeOut", this.timeOut);
            setByteField(commPara, "DP", this.dp);
            return commPara;
        }

        private static void setByteField(Object commPara, String fieldName, byte value) throws IllegalAccessException, NoSuchFieldException {
            // getField finds only public fields, so each name must match a public byte field of
            // COMM_PARA exactly.
            Field field = commPara.getClass().getField(fieldName);
            field.setByte(commPara, value);
        }
    }

    /**
     * Modem Connection Status information
     */
    public static class ConnectResult {
        public static final String RESULT_CONNECT_OK = "OK";
        public static final String RESULT_CONNECT_ERROR = "CONNECT ERROR";
        public static final String RESULT_NOT_IN_CONNECT_STATUS = "NOT IN CONNECT STATUS";
        public static final String MODEM_LINE_UNCONNECTED = "MODEM LINE UNCONNECTED";
        public static final String MODEM_NOT_PROPERLY_CONNECTED = "MODEM NOT PROPERLY CONNECTED";
        public static final String MODEM_NO_RESPONSE = "MODEM NO RESPONSE";
        public static final String MODEM_CANCEL_KEY_PRESSED = "MODEM CANCEL KEY PRESSED";
        public static final String MODEM_TELEPHONE_OCCUPIED = "MODEM TELEPHONE OCCUPIED";
        public static final String MODEM_LINE_BUSY = "MODEM LINE BUSY";
        /**
         * Maps SDK exception codes to messages; connect reads this table, and an unlisted code
         * falls back to CONNECT ERROR there.
         */
        static final Map<Integer, String> messages = new HashMap<Integer, String>() {
            {
                put(99, RESULT_CONNECT_ERROR);
                put(51, MODEM_LINE_UNCONNECTED);
                put(3, MODEM_NOT_PROPERLY_CONNECTED);
                put(-3, MODEM_CANCEL_KEY_PRESSED);
                put(13, MODEM_LINE_BUSY);
                put(5, MODEM_NO_RESPONSE);
                put(2, MODEM_TELEPHONE_OCCUPIED);
            }
        };
        private String result = "";

        ConnectResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }

        @Override
        public String toString() {
            return result;
        }
    }
}
