/*
 * Wraps a vendor scan-decoder class that is loaded at runtime from a dex through NeptuneBase and
 * driven only by reflection. Callers take the shared instance from getInstance and call init
 * first. enableFormat, disableFormat, decode and release all call checkInitialized, which throws
 * IllegalAccessError while scannerManager is null. Format names are turned into integer codes for
 * the vendor's enableCodec and disableCodec. UPC_A and UPC_E share the one UPC codec, so their
 * separate on/off state is kept in disabledFormats and applied by filtering decode results.
 * release clears scannerManager, so init is needed again after it.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.AliasMapBuilder;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class POSLinkScanDecoder {
    /**
     * Maps the two UPC variants a caller can name onto the single UPC entry of formatCodes. A
     * format counts as a variant exactly when it is a key here.
     */
    private static final Map<String, String> formatAliases = AliasMapBuilder.<String, String>newBuilder()
            .put("UPC_A", "UPC")
            .put("UPC_E", "UPC")
            .build();

    /**
     * Only names found here, after alias mapping, ever reach the vendor. Any other name makes
     * enableFormat and disableFormat return without a call. Lookups are exact, so "qr code" finds
     * nothing while "QR CODE" finds its entry.
     */
    private static final Map<String, Integer> formatCodes = AliasMapBuilder.<String, Integer>newBuilder()
            .put("UPC", 0x01)
            .put("C39", 0x02)
            .put("C128", 0x03)
            .put("I25", 0x04)
            .put("C93", 0x05)
            .put("GS1 DATABAR", 0x06)
            .put("MSI", 0x07)
            .put("CODEBLOCK F", 0x08)
            .put("PDF417", 0x09)
            .put("MICROPDF", 0x0a)
            .put("MAXICODE", 0x0b)
            .put("QR CODE", 0x0c)
            .put("DATA MATRIX", 0x0d)
            .put("AZTEC", 0x0e)
            .put("HAXIN", 0x0f)
            .put("MATRIX 25", 0x10)
            .put("TRIOPTIC", 0x11)
            .put("STRAIGHT 25", 0x12)
            .put("TELEPEN", 0x13)
            .put("C11", 0x14)
            .put("NEC25", 0x15)
            .put("CODABAR", 0x16)
            .put("HK25", 0x17)
            .put("POSTAL", 0x18)
            .build();

    private static POSLinkScanDecoder instance = null;
    /**
     * Holds the UPC variant names the caller has disabled. It may contain repeats because
     * disableFormat appends without checking, which is why enableFormat removes in a loop. decode
     * drops any result whose normalized format is listed here.
     */
    private List<String> disabledFormats = new ArrayList<String>(8);

    private final Context context;

    private Object scannerManager;

    private POSLinkScanDecoder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * get a instance of POSLinkScanDecoder
     *
     * @param context -application context
     * @return POSLinkScanDecoder object
     */
    public synchronized static POSLinkScanDecoder getInstance(Context context) {
        // Only the first caller's context is used; later calls return the existing instance
        // unchanged.
        if (instance == null) {
            instance = new POSLinkScanDecoder(context);
        }
        return instance;
    }

    /**
     * initial POSLinkScanDecoder object
     *
     * @param width  -image width
     * @param height -image height
     * @return true:success false:failure
     */
    public boolean init(int width, int height) {
        LogStaticWrapper.getLog().v("Init scanner decoder:Width=" + width + ", Height=" + height);
        try {
            // The manager is stored before its init is invoked, so scannerManager is non-null even
            // if the vendor init then throws. Any failure in loading, lookup or invocation is
            // logged and reported as false.
            scannerManager = invokeGetInstance(loadScannerManagerClass(context));
            Method init = scannerManager.getClass().getMethod("init", Context.class, int.class, int.class);
            init.invoke(scannerManager, context, width, height);
            return true;
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Enable format
     *
     * @param format -String format
     */
    public synchronized void enableFormat(String format) {
        checkInitialized();
        LogStaticWrapper.getLog().v("Enable:" + format);
        // Example: enableFormat("UPC_E") removes every "UPC_E" from disabledFormats and then
        // enables the shared UPC codec, so decode stops filtering UPC_E results. Enabling "UPC"
        // itself skips this block and leaves any variant entries in the list.
        if (formatAliases.containsKey(format)) {
            while (disabledFormats.remove(format)) {
                // remove every entry of this format
            }
            format = formatAliases.get(format);
        }
        Integer codeVal = formatCodes.get(format);
        if (codeVal == null)
            return;
        try {
            // Fetches the vendor instance again through its static getInstance instead of using
            // scannerManager. Exceptions are logged and swallowed, so the caller gets no signal of
            // failure.
            Object obj = invokeGetInstance(loadScannerManagerClass(context));
            Method init = obj.getClass().getMethod("enableCodec", int.class);
            init.invoke(obj, codeVal);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * disable format
     *
     * @param format -String format
     */
    public synchronized void disableFormat(String format) {
        checkInitialized();
        LogStaticWrapper.getLog().v("Disable:" + format);
        // A variant is recorded first. If ArrayUtil.listContainsSubList does not find the variant
        // keys gathered from formatAliases for UPC inside disabledFormats, the method returns with
        // the codec still on. In that case the variant is suppressed only by the filter in decode.
        if (formatAliases.containsKey(format)) {
            disabledFormats.add(format);
            format = formatAliases.get(format);
            List<String> targetFormats = ArrayUtil.getKeyListFromValue(formatAliases, format);
            if (!ArrayUtil.listContainsSubList(disabledFormats, targetFormats)) {
                return;
            }
        }
        Integer codeVal = formatCodes.get(format);
        if (codeVal == null)
            return;

        try {
            Object obj = invokeGetInstance(loadScannerManagerClass(context));
            Method init = obj.getClass().getMethod("disableCodec", int.class);
            init.invoke(obj, codeVal);
        } catch (Exception e) {
            logException(e);
        }
    }

    private static Object invokeGetInstance(Class<?> class0) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException{
        Method m = class0.getMethod("getInstance");
        return m.invoke(null);
    }

    /**
     * decode byte[] data
     *
     * @param data -byte[] data
     * @return DecodeResult object
     */
    public synchronized DecodeResult decode(byte[] data) {
        checkInitialized();
        try {
            // A null from startDecode becomes a DecodeResult with null format and content.
            // Filtered and failed decodes return the same shape.
            Method init = scannerManager.getClass().getMethod("startDecode", byte[].class);
            Object result = init.invoke(scannerManager, (Object) data);
            if (result == null)
                return new DecodeResult(null, null);

            // Format and content are read by method name because the result type comes from the
            // loaded dex. A non-String value makes the cast throw, and the catch below handles it.
            Method getFormat = result.getClass().getMethod("getFormat");
            Object format = getFormat.invoke(result);
            Method getContent = result.getClass().getMethod("getContent");
            Object content = getContent.invoke(result);

            DecodeResult res = new DecodeResult(format == null ? null : (String) format,
                    content == null ? null : (String) content);
            // The check uses the normalized format. For example, a 12-character UPC read becomes
            // "UPC_A" and is dropped if UPC_A was disabled, even while the UPC codec is on.
            if (disabledFormats.contains(res.getFormat()))
                return new DecodeResult(null, null);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().e(e.getMessage());
        }
        return new DecodeResult(null, null);
    }

    /**
     * async decode byte[] data
     *
     * @param data     -byte[] data
     * @param callback -callback function interface
     *
     */
    public void asyncDecode(final byte[] data, final DecodeCallback callback) {
        // decode runs inside the Runnable handed to TaskExecutor, and the callback is invoked from
        // that Runnable. An IllegalAccessError from checkInitialized is raised there, so the
        // callback is not reached.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DecodeResult result = decode(data);
                callback.onDecoded(result);
            }
        });
    }

    /**
     * It runs before each caller's try block, so the error reaches the caller rather than being
     * logged.
     */
    private void checkInitialized() {
        if (scannerManager == null)
            throw new IllegalAccessError("init() is not called!");
    }

    /**
     * release resource
     *
     */
    public synchronized void release() {
        checkInitialized();
        LogStaticWrapper.getLog().v("Release scanner decoder");
        try {
            // A failing unInit is only logged. scannerManager is cleared regardless, so a fresh
            // init is always required afterwards.
            Method unInit = scannerManager.getClass().getMethod("unInit");
            unInit.invoke(scannerManager);
        }catch (Exception e){
           logException(e);
        }

        scannerManager = null;
    }

    private Class<?> loadScannerManagerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.scanner.lite.ScannerManagerLite");
    }

    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * decode result holder object class
     *
     */
    public static class DecodeResult {
        private String format;
        private String content;

        private DecodeResult(String format, String content) {
            this.format = normalizeFormat(format, content);
            this.content = content;
        }

        public String getFormat() {
            return format;
        }

        public String getContent() {
            return content;
        }

        /**
         * Only a "UPC" format with non-null content changes. 12 characters give "UPC_A". 7 or 8
         * characters starting with '0' or '1' give "UPC_E", as for "01234565". Anything else, such
         * as 13 characters, keeps "UPC".
         */
        private static String normalizeFormat(String format, String content) {
            // convert to UPC to UPC_A or UPC_E
            if ("UPC".equals(format) && content != null) {
                if (content.length() == 12) {
                    format = "UPC_A";
                } else if ((content.length() == 7 || content.length() == 8)
                        && (content.startsWith("0") || content.startsWith("1"))) {
                    format = "UPC_E";
                }
            }
            return format;
        }
    }

    /**
     * decode async callback function interface
     *
     */
    public interface DecodeCallback {
        public void onDecoded(DecodeResult result);
    }
}
