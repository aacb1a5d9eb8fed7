/*
 * Wraps a single serial channel of the device PortManager, reached by reflection, with the channel
 * number fixed at construction. Device errors are read from the cause's public exceptionCode field
 * and translated by errorCodeMap into negative codes that have text in errorMessages; codes
 * without an entry become -99. open and reset return these codes, while close, write and read
 * log or swallow them.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SerialPortDriver {
    private byte portId;
    private Object portManager;
    private Method portOpenMethod;
    private Method portCloseMethod;
    private Method portRecvsMethod;
    private Method portSendsMethod;
    private Method portResetMethod;


    /**
     * Maps device codes to driver codes; for example, device code 3 becomes -103, whose text is
     * "CHANNEL IS NOT OPEN".
     */
    private static final Map<Integer, Integer> errorCodeMap = AliasMapBuilder.<Integer, Integer>newBuilder()
            .put(-16, -116)
            .put(3, -103)
            .put(16, -216)
            .put(2, -202)
            .put(5, -205)
            .put(-255, -101)
            .build();

    public static final Map<Integer, String> errorMessages = AliasMapBuilder.<Integer, String>newBuilder()
            .put(-116, "CHANNEL IS OCCUPIED")
            .put(-103, "CHANNEL IS NOT OPEN")
            .put(-216, "DEVICE NOT FIND")
            .put(-202, "INVALID CHANNEL NUMBER")
            .put(-205, "NO AVAILABLE PORTS")
            .put(-101, "TIMEOUT RECEIVING DATA")
            .put(-99, "UNKNOWN ERROR")
            .build();

    public SerialPortDriver(Context context, byte portId) {
        this.portId = portId;
        try {
            ClassLoader neptuneClassLoader = NeptuneBase.loadDex(context);
            Class<?> portManagerClz = neptuneClassLoader.loadClass("com.pax.api.PortManager");
            Method getPortInstance = portManagerClz.getMethod("getInstance");
            portManager = getPortInstance.invoke(null);
            portOpenMethod = portManagerClz.getMethod("portOpen", byte.class, String.class);
            portCloseMethod = portManagerClz.getMethod("portClose", byte.class);
            portRecvsMethod = portManagerClz.getMethod("portRecvs", byte.class, int.class, int.class);
            portSendsMethod = portManagerClz.getMethod("portSends", byte.class, byte[].class);
            portResetMethod = portManagerClz.getMethod("portReset", byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Returns 0 on success or the mapped negative code on a device error. It returns -1 when the
     * cause has no readable exceptionCode, for example when construction failed and portOpenMethod
     * is null.
     */
    public int open(String params) {
        int errorCode;
        try {
            portOpenMethod.invoke(portManager, portId, params);
            errorCode = 0;
        } catch (Exception e) {
            try {
                errorCode = mapErrorCode(e.getCause());
            } catch (Exception ex) {
                errorCode = -1;
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        return errorCode;
    }

    public void close() {
        try {
            portCloseMethod.invoke(portManager, portId);
        } catch (Exception e) {
            try {
                // Closing an invalid channel number (-202) returns quietly; every other failure is
                // logged.
                if (mapErrorCode(e.getCause()) == -202) {
                    return;
                }
            } catch (Exception e2) {

            }
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    public void write(byte[] data) {
        try {
            portSendsMethod.invoke(portManager, portId, data);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Unlike send, this lets failures propagate, so device errors reach the caller still wrapped
     * in InvocationTargetException.
     */
    public void sendOrThrow(byte[] data) throws Exception {
        portSendsMethod.invoke(portManager, portId, data);
    }

    /**
     * Never returns null. An empty array stands for a timeout (-101), an unmapped error (-99) and
     * any other failure alike; only the last kind is logged.
     */
    public byte[] read(int maxLength, int timeoutInMillis) {
        try {
            Object result = portRecvsMethod.invoke(portManager, portId, maxLength, timeoutInMillis);
            return (byte[]) result;
        } catch (Exception e) {
            try {
                int errorCode = mapErrorCode(e.getCause());
                if (errorCode == -101 || errorCode == -99) {
                    return new byte[0];
                }
            } catch (Exception e2) {

            }
            LogStaticWrapper.getLog().exceptionLog(e);
            return new byte[0];
        }
    }

    public int reset() {
        int errorCode;
        try {
            portResetMethod.invoke(portManager, portId);
            errorCode = 0;
        } catch (Exception e) {
            try {
                errorCode = mapErrorCode(e.getCause());
                // -103 (channel not open) is expected here and is not logged.
                if (errorCode != -103) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                }
            } catch (Exception er) {
                errorCode = -1;
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        return errorCode;
    }

    /**
     * Throws when the cause is null or has no exceptionCode field, and callers catch this
     * themselves. Unknown device codes are logged and become -99.
     */
    private static int mapErrorCode(Throwable throwable) throws NoSuchFieldException, IllegalAccessException {
        Field fd = throwable.getClass().getField("exceptionCode");
        int errCode = fd.getInt(throwable);
        if (!errorCodeMap.containsKey(errCode)) {
            LogStaticWrapper.getLog().e("PortManager Error=" + errCode);
            return -99;
        }
        return errorCodeMap.get(errCode);
    }
}
