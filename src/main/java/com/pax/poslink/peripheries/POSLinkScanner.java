/*
 * Opens, runs and closes a barcode scan on one of three scanner types. LASER requests go to the
 * POSLinkScannerHw singleton. FRONT and REAR go to a vendor ScannerManager loaded from a dex
 * through NeptuneBase and called by reflection. Reads reach the caller through a listener: the
 * deprecated ScannerListener gets the raw content string, and IScanListener gets a ScanResult with
 * format and content. Callers use open, then start, then close, and open and close report a
 * ProcessResult in which "000000" means success.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.text.TextUtils;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class POSLinkScanner {
    private final Context context;
    private String scannerType;

    /**
     * Construct with context and scanner type
     *
     * @param context -activity context
     * @param scannerType -String type, 'FRONT', 'REAR' or 'LASER'
     * @return POSLinkScanner object
     */
    public static synchronized POSLinkScanner getPOSLinkScanner(Context context, String scannerType) {
        // Matching is exact and case-sensitive, so "front" throws IllegalArgumentException. Each
        // call returns a new object; only the managers behind it are shared.
        if (Arrays.asList(ScannerType.FRONT, ScannerType.REAR, ScannerType.LASER).contains(scannerType))
            return new POSLinkScanner(context.getApplicationContext(), scannerType);
        else
            throw new IllegalArgumentException("Invalid ScannerType");
    }

    private POSLinkScanner(Context context, String scannerType) {
        this.context = context.getApplicationContext();
        this.scannerType = scannerType;
    }

    /**
     * open scanner
     * <p>
     * will try to open the scanner specified by scannerType in construct parameters
     *
     * @return process scan result
     */
    public ProcessResult open() {
        // LASER opens the hardware scanner directly, and any PaxScannerHwException becomes the
        // 209902 open failure.
        if (ScannerType.LASER.equals(this.scannerType)) {
            try{
                POSLinkScannerHw.getInstance(context).scanOpen();
                return new ProcessResult("000000", "OK");
            }catch (PaxScannerHwException e){
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209902", "Open Scanner Fail");
            }
        }

        LogStaticWrapper.getLog().v("Open Scan...");
        Object obj = getScannerManager(context);
        if (obj == null) {
            return new ProcessResult("209900", "Not Found. May Not Supported");
        }
        try {
            Method m = obj.getClass().getMethod("scanOpen");
            // scanOpen reports success as a Boolean. On true, setUseFrontCcd is then called with
            // true for FRONT and false for REAR. A false result, or a null that fails unboxing,
            // ends in the 209902 failure below.
            Boolean ret = (Boolean) m.invoke(obj);
            if (ret) {
                m = obj.getClass().getMethod("setUseFrontCcd", boolean.class);
                m.invoke(obj, ScannerType.FRONT.equals(scannerType));
                return new ProcessResult("000000", "OK");
            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return new ProcessResult("209902", "Open Scanner Fail");
    }

    /**
     * start scan with listener callback
     * <p>
     * if scanner type is laser, will use poslink laser scanner hardware
     * else will use pax scanner API
     *
     * @param listener -ScannerListener callback with String content
     */
    @Deprecated
    public void start(final ScannerListener listener) {
        startScan(listener);
    }

    /**
     * listener is raw-typed here, so onRead accepts either a String or a ScanResult. The
     * instanceof checks pick which form each listener type receives.
     */
    private void startScan(final IBaseScanListener listener){
        LogStaticWrapper.getLog().v("Start Scan...");

        // LASER reading is synchronous: scanRead blocks the calling thread for up to 10000 ms.
        // onFinish is then called whether the read succeeded or threw.
        if (ScannerType.LASER.equals(this.scannerType)) {
            try {
                ScanResult result = POSLinkScannerHw.getInstance(context)
                        .scanRead(10000);

                String content = result.getContent();
                if(listener instanceof IScanListener)
                    listener.onRead(result);
                else
                    listener.onRead(content);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            listener.onFinish();
            return;
        }

        Object obj = getScannerManager(context);
        if (obj == null) {
            listener.onFinish();
            return;
        }
        try {
            // The vendor listener interface is loaded from the manager's own class loader so that
            // the proxy's type matches the parameter of scanStart. Vendor callbacks then reach the
            // caller's listener through ScanListenerProxy.
            Class<?> cls = obj.getClass().getClassLoader().loadClass("com.pax.api.scanner.ScannerListener");
            InvocationHandler handler = new ScanListenerProxy(listener);
            Object proxy = Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, handler);
            Method m1 = obj.getClass().getMethod("scanStart", new Class<?>[]{cls});
            m1.invoke(obj, new Object[]{proxy});
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            // When setup fails, the listener still gets onFinish, so it is not left waiting for an
            // end that never comes.
            listener.onFinish();
        }
    }

    public void start(IScanListener listener) {
        startScan(listener);
    }

    /**
     * Translates calls on the vendor ScannerListener into calls on the caller's listener, by
     * method name. scanOnComplete and scanOnCancel both become onFinish, and scanOnRead delivers
     * the read. Other method names are ignored, and every call returns null.
     */
    private static class ScanListenerProxy implements InvocationHandler {
        private IBaseScanListener listener;

        public ScanListenerProxy(IBaseScanListener listener) {
            this.listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if (methodName.equals("scanOnComplete")) {
                LogStaticWrapper.getLog().v("Scan Success ...");
                listener.onFinish();
            } else if (methodName.equals("scanOnRead")) {
                // The first argument is the vendor's read-data object. Its content, and for
                // IScanListener also its format, are pulled out by reflection. Content is logged
                // only in masked form.
                Object data = args[0];
                Method getContent = data.getClass().getMethod("getContent");
                String content = (String) getContent.invoke(data);
                if (!TextUtils.isEmpty(content))
                    LogStaticWrapper.getLog().v("Scan Read: length=" + content.length() + ", data=" +
                            maskContent(content));

                if(listener instanceof IScanListener) {
                    Method getFormat = data.getClass().getMethod("getFormat");
                    String format = (String) getFormat.invoke(data);
                    LogStaticWrapper.getLog().v("Scan Read: format=" + format);
                    ((IScanListener) listener).onRead(new ScanResult(format, content));
                }
                else
                    listener.onRead(content);
            } else if (methodName.equals("scanOnCancel")) {
                LogStaticWrapper.getLog().v("Scan Aborted ...");
                listener.onFinish();
            }
            return null;
        }
    }

    /**
     * need call after finished of the scan operation
     * <p>
     * will close scan device
     *
     * @return -ProcessResult
     */
    public ProcessResult close() {
        // A failed LASER close reports 209900, while a failed open reports 209902.
        if (ScannerType.LASER.equals(this.scannerType)) {
            try{
                POSLinkScannerHw.getInstance(context).scanClose();
                return new ProcessResult("000000", "OK");
            }catch (PaxScannerHwException e){
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209900", "Not Found. May Not Supported");
            }
        }

        LogStaticWrapper.getLog().v("Close Scan...");
        Object obj = getScannerManager(context);
        if (obj == null) {
            return new ProcessResult("209900", "Not Found. May Not Supported");
        }

        try {
            // scanStop is called before scanClose so that a running scan is stopped before the
            // device closes. If either call throws, the result is the 209900 code.
            Method m = obj.getClass().getMethod("scanStop");
            m.invoke(obj);
            m = obj.getClass().getMethod("scanClose");
            m.invoke(obj);
            return new ProcessResult("000000", "OK");
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return new ProcessResult("209900", "Not Found. May Not Supported");
    }

    /**
     * Loads the vendor ScannerManager and calls its static getInstance(Context). Any failure is
     * logged and returns null, which open, startScan and close treat as the device being absent.
     */
    private static Object getScannerManager(Context context) {
        try {
            Class<?> cls = NeptuneBase.loadDex(context).loadClass("com.pax.api.scanner.ScannerManager");
            Method m = cls.getMethod("getInstance", Context.class);
            return m.invoke(null, context);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return null;
    }

    /**
     * Keeps only the first and last characters for logging, so "1234567" becomes "1******7".
     * Content of two or fewer characters becomes "****".
     */
    private static String maskContent(String content) {
        try {
            if (content.length() > 2) {
                return String.valueOf(content.charAt(0)) + "******" + content.charAt(content.length() - 1);
            } else
                return "****";
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "******";
        }
    }

    /**
     * Common base of both public listener types. startScan and ScanListenerProxy take it and use
     * instanceof to choose which onRead form to call.
     */
    private interface IBaseScanListener<T> {
        void onRead(T data);
        void onFinish();
    }

    @Deprecated
    public interface ScannerListener extends IBaseScanListener<String> {
        @Deprecated
        public void onRead(String data);
        public void onFinish();
    }

    public interface IScanListener extends IBaseScanListener<ScanResult>{
        public void onRead(ScanResult data);
        public void onFinish();
    }

    /**
     * These plain strings are the only values getPOSLinkScanner accepts, compared with equals.
     */
    public interface ScannerType {
        String FRONT = "FRONT";
        String REAR = "REAR";
        String LASER = "LASER";
    }
}
