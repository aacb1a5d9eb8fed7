/*
 * Implements PiccControl through a base-system manager in a dex loaded by NeptuneBase. The
 * constructor resolves the manager's singleton and each Method once, and every call forwards to
 * them with Method.invoke. Failures become BaseSystemException: getExceptionCode reads the
 * device's own exceptionCode from the cause, and toException maps that number to an
 * EBaseSystemException value. If construction fails, the error is only logged and the fields stay
 * null, so each later call throws inside its try and is reported the same way.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EBaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PiccControlImpl implements PiccControl {
    private Object instance;
    private Method ledControlMethod;
    private Method beepMethod;
    private Method beepFMethod;
    private Method getBaseStatusMethod;
    private Method pciGetRandomMethod;
    private Method devNotifyLightMethod;

    @SuppressWarnings("JavaReflectionMemberAccess")
    public PiccControlImpl(Context context) {
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class<?> baseSystemManagerClass = classLoader.loadClass("com.pax.api.BaseSystemManager");
            // getInstance is static, so it is invoked with a null receiver. The object it returns
            // is the target of every later call.
            instance = invokeGetInstance(baseSystemManagerClass);
            ledControlMethod = baseSystemManagerClass.getMethod("ledControl", byte.class, byte.class);
            beepMethod = baseSystemManagerClass.getMethod("beep");
            beepFMethod = baseSystemManagerClass.getMethod("beepF", byte.class, int.class);
            getBaseStatusMethod = baseSystemManagerClass.getMethod("getBaseStatus");
            pciGetRandomMethod = baseSystemManagerClass.getMethod("pciGetRandom", int.class);
            devNotifyLightMethod = baseSystemManagerClass.getMethod("devNotifyLight", byte.class, byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private static Object invokeGetInstance(Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method mGetInstance = clazz.getMethod("getInstance");
        return mGetInstance.invoke(null);
    }

    /**
     * Method.invoke wraps anything the device throws in InvocationTargetException, which is why
     * the code is read from getCause() rather than from e. mode is reduced to its getMode() value
     * to match the (byte, byte) signature resolved in the constructor.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void ledControl(byte ledNo, BaseSystemManager.LedMode mode) throws BaseSystemException {
        try {
            ledControlMethod.invoke(instance, ledNo, mode.getMode());
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new BaseSystemException(toException(getExceptionCode(e.getCause())));
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void beep() throws BaseSystemException {
        try {
            beepMethod.invoke(instance);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new BaseSystemException(toException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void beepF(byte beepNo, int time) throws BaseSystemException {
        try {
            beepFMethod.invoke(instance, beepNo, time);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new BaseSystemException(toException(getExceptionCode(e.getCause())));
        }
    }

    /**
     * Only a status of exactly 1 counts as ready, and every other value returns false.
     */
    @Override
    public boolean isBaseReady() throws BaseSystemException {
        try {
            int result = (int) getBaseStatusMethod.invoke(instance);
            return result == 0x1;
        } catch (Exception e) {
            // Unlike the methods above, this one and the two below throw without logging first.
            throw new BaseSystemException(toException(getExceptionCode(e.getCause())));
        }
    }

	@Override
    public byte[] pciGetRandom(int length) throws BaseSystemException {
        try {
            byte[] result = (byte[]) pciGetRandomMethod.invoke(instance, length);
            return result;
        } catch (Exception e) {
            throw new BaseSystemException(toException(getExceptionCode(e.getCause())));
        }
    }
    
    @Override
    public void devNotifyLight(byte mask, byte status) throws BaseSystemException {
        try {
            devNotifyLightMethod.invoke(instance, mask, status);
        } catch (Exception e) {
            throw new BaseSystemException(toException(getExceptionCode(e.getCause())));
        }
    }

    /**
     * Reads a public int field named exceptionCode from the cause. A cause without that field
     * gives -1, and so does a null cause, because its getClass call throws inside the try.
     */
    private static int getExceptionCode(Throwable e) {
        int exceptionCode;
        try {
            exceptionCode = e.getClass().getField("exceptionCode").getInt(e);
        } catch (Exception e2) {
            exceptionCode = -1;
        }
        return exceptionCode;
    }

    private EBaseSystemException toException(int code) {
        // Case order does not matter in a switch. Any code not listed, such as 8, falls to default
        // and gives DEVICES_ERR_UNEXPECTED, as 97 does explicitly. A code of -1, which
        // getExceptionCode also returns when no code can be read, gives ERROR_CLOCK_CHIP.
        switch (code) {
            case -1:
                return EBaseSystemException.ERROR_CLOCK_CHIP;
            case 1:
                return EBaseSystemException.ERROR_YEAR;
            case 2:
                return EBaseSystemException.ERROR_MONTH;
            case 3:
                return EBaseSystemException.ERROR_DAY;
            case 4:
                return EBaseSystemException.ERROR_HOUR;
            case 5:
                return EBaseSystemException.ERROR_MIN;
            case 6:
                return EBaseSystemException.ERROR_SECOND;
            case 7:
                return EBaseSystemException.ERROR_TIME_LENGTH;
            default:
                EBaseSystemException retCode = EBaseSystemException.DEVICES_ERR_UNEXPECTED;
                return retCode;
            case 16:
                return EBaseSystemException.ERROR_WRITE_CSN;
            case 97:
                return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
            case 98:
                return EBaseSystemException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99:
                return EBaseSystemException.DEVICES_ERR_CONNECT;
            case 100:
                return EBaseSystemException.DEVICES_ERR_NO_SUPPORT;
            case 101:
                return EBaseSystemException.DEVICES_ERR_NO_PERMISSION;
            case 102:
                return EBaseSystemException.ERROR_DISABLED;
        }
    }
}
