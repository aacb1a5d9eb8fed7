/*
 * Controls the hardware barcode scanner through ScannerManagerHw, reached by reflection. The
 * constructor resolves its singleton and four methods, and each ScannerHardware call invokes
 * exactly one of them. A failing call is logged, then the cause's public exceptionCode is mapped
 * by toScannerException into a PaxScannerHwException. If the class or a method can't be resolved,
 * the constructor only logs, and later calls fail through the same path with code -1.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.EScannerHwException;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScannerHardwareImpl implements ScannerHardware {

    private Object scannerManager;

    private Method scanOpenMethod;
    private Method scanCloseMethod;
    private Method scanStopMethod;
    private Method scanReadMethod;

    /**
     * Lookups run in order, and a failure leaves that Method field and every later one null.
     */
    public ScannerHardwareImpl(Context context) {
        try {
            Class<?> scannerManagerClz = loadScannerClass(context);
            scannerManager = getScannerInstance(scannerManagerClz);
            scanOpenMethod = scannerManagerClz.getMethod("scanOpen");
            scanCloseMethod = scannerManagerClz.getMethod("scanClose");
            scanStopMethod = scannerManagerClz.getMethod("scanStop");
            scanReadMethod = scannerManagerClz.getMethod("scanRead", int.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public void startScan() throws PaxScannerHwException {
        try {
            scanOpenMethod.invoke(scannerManager);
        } catch (Exception e) {
            logException(e);
            throw new PaxScannerHwException(toScannerException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void stopScan() throws PaxScannerHwException {
        try {
            scanStopMethod.invoke(scannerManager);
        } catch (Exception e) {
            logException(e);
            throw new PaxScannerHwException(toScannerException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void release() throws PaxScannerHwException {
        try {
            scanCloseMethod.invoke(scannerManager);
        } catch (Exception e) {
            logException(e);
            throw new PaxScannerHwException(toScannerException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public ScanResult scanResult(int timeout) throws PaxScannerHwException {
        try {
            // timeout is passed straight to scanRead. A null return means nothing was read and
            // yields a ScanResult with both parts null rather than an error.
            Object result = scanReadMethod.invoke(scannerManager, timeout);
            if (result == null) {
                return new ScanResult(null, null);
            }
            // getFormat and getContent are looked up on the returned object's class at run time,
            // so any type with those public no-argument methods works. A non-String value fails
            // the cast, has no cause, and so is reported as DEVICES_ERR_UNEXPECTED.
            Method getFormatMethod = result.getClass().getMethod("getFormat");
            Method getContentMethod = result.getClass().getMethod("getContent");

            Object format = getFormatMethod.invoke(result);
            Object content = getContentMethod.invoke(result);
            return new ScanResult(format == null ? null : (String) format, content == null ? null : (String) content);
        } catch (Exception e) {
            logException(e);
            throw new PaxScannerHwException(toScannerException(getExceptionCode(e.getCause())));
        }
    }


    private Class<?> loadScannerClass(Context context) throws Exception {
        ClassLoader neptuneClassLoader = NeptuneBase.loadDex(context);
        return neptuneClassLoader.loadClass("com.pax.api.scanner.hw.ScannerManagerHw");
    }

    private static Object getScannerInstance(Class<?> scannerManagerClz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method getInstanceMethod = scannerManagerClz.getMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }

    private static void logException(Exception e) {
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * Returns -1 if the cause is null or has no readable exceptionCode. toScannerException has no
     * case for -1, so it becomes DEVICES_ERR_UNEXPECTED.
     */
    private static int getExceptionCode(Throwable exception) {
        try {
            Field fd = exception.getClass().getField("exceptionCode");
            return fd.getInt(exception);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * -2 to -7 are scanner-specific errors, and 1, 98 and 100 are service and device errors. Any
     * other code, such as 99, falls to DEVICES_ERR_UNEXPECTED.
     */
    private EScannerHwException toScannerException(int exceptionCode) {
        switch (exceptionCode) {
            case -2:
                return EScannerHwException.SCANNER_HW_ERR_NO_MODULE;
            case -3:
                return EScannerHwException.SCANNER_HW_ERR_EXECUTE;
            case -4:
                return EScannerHwException.SCANNER_HW_ERR_OUT_OF_TIME;
            case -5:
                return EScannerHwException.SCANNER_HW_ERR_SEND_SIGNAL;
            case -6:
                return EScannerHwException.SCANNER_HW_ERR_COMMUNICATION;
            case -7:
                return EScannerHwException.SCANNER_HW_ERR_USER_STOP_OP;
            case 1:
                return EScannerHwException.SERVICE_NOT_AVAILABLE;
            case 98:
                return EScannerHwException.DEVICES_ERR_INVALID_ARGUMENT;
            case 100:
                return EScannerHwException.DEVICES_ERR_NO_SUPPORT;
            default:
                return EScannerHwException.DEVICES_ERR_UNEXPECTED;
        }
    }
}
