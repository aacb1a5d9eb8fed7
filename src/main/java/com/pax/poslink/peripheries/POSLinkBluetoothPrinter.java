/*
 * Drives an ESC/POS printer over Bluetooth and prints either text markup rendered to a bitmap or a
 * bitmap from the caller. One process-wide instance holds a single Bluetooth link and a single
 * printer object in static fields. The printer writes and reads through a listener that forwards
 * to that link. Public calls check their input and the adapter state on the caller's thread and
 * report those errors at once. All other work is queued on one worker thread, which connects if
 * needed, resets, prints, feeds, optionally cuts, and reports through the listener with a result
 * string taken from resultCodes.
 */
package com.pax.poslink.peripheries;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.impl.GLExtPrinter;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.print.PrintDataException;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class POSLinkBluetoothPrinter {
    /**
     * Maps printer error codes to result strings. Codes 1 to 3 and -1 can come from
     * mapCommErrorCode for link failures, other codes come from PrintException, and 0 means
     * success. A code missing here is reported as "Printer Error" by resolveResultCode.
     */
    private static final Map<Integer, String> resultCodes = new HashMap<Integer, String>(11) {
        {
            put(0, "000000");
            put(-1, "199999");
            put(-2, "209912");
            put(-3, "209911");
            put(-4, "209909");
            put(1, "201001");
            put(2, "201002");
            put(3, "201003");
            put(-5, "209904");
            put(-6, "209905");
            put(-7, "209907");
            put(-9, "209908");
            put(-10, "209903");
            put(-11, "209910");
        }
    };
    /**
     * This field is static, like the two below, so the single instance made by getInstance, and
     * the link and printer it creates, last for the whole process.
     */
    private static POSLinkBluetoothPrinter instance;
    /**
     * setMacAddress replaces this link on the worker thread. The printer listener reads this field
     * on every send and receive, so a swap sends all later printer traffic to the new device.
     */
    private static IComm bluetoothComm;
    /**
     * Stays null when GLExtPrinter cannot be loaded; printBitmap and setGray check for that before
     * using it.
     */
    private static IExtPrinter extPrinter;
    /**
     * A single worker thread runs connecting, device switches, printing and gray changes one at a
     * time in submission order. A device switch queued after a print therefore waits for that
     * print to finish.
     */
    private ExecutorService executor = Executors
            .newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("POSLinkPrintThread");
                    return t;
                }
            });
    /**
     * setMacAddress writes this on the caller's thread, and print reads it for validation,
     * possibly before the queued link switch has run.
     */
    private String macAddress;
    private Context context;
    /**
     * Font for text rendered by the String print overloads; the value is passed to the converter
     * unchanged, including null.
     */
    private Typeface typeface;

    /**
     * Builds the link and, when the library loads, a printer whose traffic goes through
     * createCommListener. The 383 passed here is the same value later used as the width argument
     * for rendering and scaling.
     */
    private POSLinkBluetoothPrinter(Context context) {
        this.context = context;
        bluetoothComm = PaxGLComm.getInstance(context.getApplicationContext()).createBt(macAddress);
        // Only create the printer when the GLExtPrinter library can be loaded
        if (findGLExtPrinterClass() != null) {
            extPrinter = GLExtPrinter.createEscPosPrinter(createCommListener(), 383);
        }
    }

    /**
     * Creates the single instance on first use and keeps only the application context, so no
     * Activity is held. The context passed on later calls is ignored.
     */
    public synchronized static POSLinkBluetoothPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkBluetoothPrinter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Looks up the GLExtPrinter class of the extension print library
     *
     * @return the class, or null if the library is not available
     */
    private Object findGLExtPrinterClass() {
        // Probes through the current thread's context class loader, so the result depends on which
        // loader that thread carries; a ClassNotFoundException is printed and gives null.
        ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class cls = parentClassLoader.loadClass("com.pax.gl.extprinter.impl.GLExtPrinter");
            return cls;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adapts the printer to the Bluetooth link. Link failures are rethrown as printer
     * CommExceptions, -2 for sends and -3 for receives. When there is no link, sends do nothing
     * and receives return an empty array.
     */
    private ICommListener createCommListener() {
        ICommListener commListener = new ICommListener() {
            @Override
            public void onSend(byte[] data) throws CommException {
                if (bluetoothComm != null) {
                    try {
                        bluetoothComm.send(data);
                    } catch (com.pax.gl.commhelper.exception.CommException e) {
                        e.printStackTrace();
                        throw new CommException(-2);
                    }
                }
            }

            @Override
            public byte[] onRecv(int timeoutMs) throws CommException {
                if (bluetoothComm != null) {
                    try {
                        // Requests a single byte from the link on each call.
                        byte[] data = bluetoothComm.recv(1);
                        return data;
                    } catch (com.pax.gl.commhelper.exception.CommException e) {
                        e.printStackTrace();
                        throw new CommException(-3);
                    }
                }
                return new byte[0];
            }

            @Override
            public void onReset() {
                bluetoothComm.reset();
            }
        };
        return commListener;
    }

    /**
     * Ignores empty addresses and the address already set. A new address is stored at once, but
     * the link is swapped on the worker thread after any queued work: the old link is disconnected
     * if connected, then a new one is created. Returns this so calls can be chained.
     */
    public POSLinkBluetoothPrinter setMacAddress(String macAddress) {
        if (!TextUtils.isEmpty(macAddress)) {
            if (!macAddress.equals(this.macAddress)) {
                this.macAddress = macAddress;
                final String newAddress = macAddress;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If switching Bluetooth devices in the middle, disconnect the original Bluetooth
                        disconnectPrinter();
                        bluetoothComm = PaxGLComm.getInstance(context.getApplicationContext()).createBt(newAddress);
                    }
                });
            }
        }
        return this;
    }

    /**
     * Only disconnect the printer if its status is connected
     */
    public void disconnectPrinter() {
        // Can run on any thread; setMacAddress calls it on the worker thread. Link errors are
        // logged, not thrown.
        try {
            if (bluetoothComm != null) {
                if (Objects.equals(IComm.EConnectStatus.CONNECTED, Objects.requireNonNull(bluetoothComm).getConnectStatus())) {
                    LogStaticWrapper.getLog().v("Disconnect BlueToothPrinter...");
                    bluetoothComm.cancelRecv();
                    bluetoothComm.disconnect();
                }
            }
        } catch (com.pax.gl.commhelper.exception.CommException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Prints text with cutMode -1, which printBitmap treats as no cut.
     */
    public void print(final String content, final POSLinkPrinter.PrintListener listener) {
        print(content, -1, listener);
    }

    /**
     * Rejections in this method reach the listener synchronously on the caller's thread, checked
     * in this order: empty text, no link, invalid address, no adapter, Bluetooth off. All later
     * results arrive on POSLinkPrintThread.
     */
    public void print(final String content, final int cutMode, final POSLinkPrinter.PrintListener listener) {
        if (TextUtils.isEmpty(content)) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print string is empty"));
            return;
        }

        if (bluetoothComm == null) {
            listener.onError(new ProcessResult("209912", ": Please set mac address!"));
            return;
        }

        // Checks the address stored by setMacAddress; if setMacAddress was never called the
        // address is null, which fails this check.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            listener.onError(new ProcessResult("209912", macAddress + " is not a valid Bluetooth address"));
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            listener.onError(new ProcessResult("201001", "Bluetooth is not available!"));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            listener.onError(new ProcessResult("201001", "Please turn on Bluetooth!"));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureConnected(listener)) {
                    return;
                }
                LogStaticWrapper.getLog().v("formatPrintStr len:" + content.length() + "; cutMode:" + cutMode + " MacAddress:" + macAddress);
                try {
                    // Parses the markup and renders it to a bitmap, with 383 as the width argument
                    // and the chosen typeface. A parse error or barcode format error is reported
                    // as "209918".
                    Bitmap bitmap = PrintDataConverter.convertPrintDataToBitmap(context,
                            PrintDataConverter.parse(content), 383, typeface);
                    printBitmap(bitmap, cutMode, listener);
                } catch (PrintDataException | PrintDataConverter.BarcodeParser.BarcodeFormatException e) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                    listener.onError(new ProcessResult("209918"));
                }
            }
        });
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeface = typeFace;
    }

    /**
     * Prints the bitmap unscaled and without a cut.
     */
    public void print(final Bitmap bitmap, final POSLinkPrinter.PrintListener listener) {
        print(bitmap, -1, listener, 0);
    }

    /**
     * Prints with the given scaling and without a cut.
     */
    public void print(final Bitmap bitmap, final POSLinkPrinter.PrintListener l, final int printScaling) {
        print(bitmap, -1, l, printScaling);
    }

    /**
     * printScaling 1 fits the bitmap to 383 with fitToWidth, 2 uses fitToWidthShrinkOnly, and any
     * other value prints it unchanged. Scaling runs on the caller's thread before the checks of
     * the three-argument overload.
     */
    public void print(Bitmap bitmap, int cutMode, POSLinkPrinter.PrintListener l, int printScaling) {
        if (bitmap == null) {
            l.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }

        if (printScaling == 1) {
            bitmap = POSLinkPrinter.fitToWidth(bitmap, 383);
        } else if (printScaling == 2) {
            bitmap = POSLinkPrinter.fitToWidthShrinkOnly(bitmap, 383);
        }

        print(bitmap, cutMode, l);
    }

    /**
     * Runs the same caller-thread checks as the text overload, then queues a connect followed by a
     * print of the bitmap as given.
     */
    public void print(final Bitmap bitmap, final int cutMode, final POSLinkPrinter.PrintListener listener) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bitmap == null) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }
        if (bluetoothComm == null) {
            listener.onError(new ProcessResult("209912", ": Please set mac address!"));
            return;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            listener.onError(new ProcessResult("209912", macAddress + " is not a valid Bluetooth address"));
            return;
        }

        if (bluetoothAdapter == null) {
            listener.onError(new ProcessResult("201001", "Bluetooth is not available!"));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            listener.onError(new ProcessResult("201001", "Please turn on Bluetooth!"));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureConnected(listener)) {
                    return;
                }

                printBitmap(bitmap, cutMode, listener);
            }
        });
    }

    /**
     * Runs only on the worker thread, after ensureConnected has succeeded. The listener gets
     * exactly one call, either onSuccess or onError.
     */
    private void printBitmap(Bitmap bitmap, int cutMode, POSLinkPrinter.PrintListener listener) {
        // GLExtPrinter library was not loaded
        if (extPrinter == null) {
            listener.onError(new ProcessResult("201001", "Please add the GLExtPrinter library"));
            return;
        }
        LogStaticWrapper.getLog().v("Start Print: w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight() + "; CutMode:" + cutMode + " MacAddress:" + macAddress);
        // reset the printer status before printing
        resetPrinter();
        // real print
        int printerResultCode = printBitmapLine(bitmap);
        // map the result code of printer to POSLink SDK defined result code
        String resultCode = resolveResultCode(printerResultCode);

        if ("000000".equals(resultCode)) {
            LogStaticWrapper.getLog().v("Print Success...");
            // paper is cut only for cut modes 0 and 1
            if (cutMode == 0 || cutMode == 1) {
                // A failed cut is only printed to the stack trace, and the job still ends in
                // onSuccess.
                cutPaper(cutMode);
            }
            listener.onSuccess();
        } else {
            // For example, an unmapped printer code reaches the listener here as "Printer Error".
            listener.onError(new ProcessResult(resultCode));
        }
    }

    /**
     * Connects only when the link is not CONNECTED: it resets the link, sets a 10 second timeout,
     * then connects. On failure the listener, if there is one, gets "201001", and false is
     * returned so the caller stops. requireNonNull throws if the link is null.
     */
    private boolean ensureConnected(POSLinkPrinter.PrintListener listener) {
        // Determine whether it is connected
        if (!Objects.equals(IComm.EConnectStatus.CONNECTED, Objects.requireNonNull(bluetoothComm).getConnectStatus())) {
            try {
                LogStaticWrapper.getLog().v("Connect BlueToothPrinter...");
                bluetoothComm.reset();
                bluetoothComm.setConnectTimeout(10 * 1000);
                bluetoothComm.connect();
                LogStaticWrapper.getLog().v("Connect Success...");
            } catch (com.pax.gl.commhelper.exception.CommException e) {
                if (listener != null) {
                    listener.onError(new ProcessResult("201001"));
                }
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Reset printer status
     */
    private void resetPrinter() {
        try {
            extPrinter.reset();
        } catch (CommException | PrintException e) {
            // Reset failures are ignored
        }
    }

    /**
     * Prints the bitmap and feeds paper
     *
     * @param bitmap
     * @return 0 on success, otherwise the printer error code
     */
    private int printBitmapLine(Bitmap bitmap) {
        int printerResultCode;
        try {
            // Paper is fed only when printing did not throw.
            extPrinter.print(new BitmapLine(bitmap, EAlign.LEFT));
            extPrinter.feedPaper(175);
            printerResultCode = 0;
        } catch (CommException commEx) {
            // Example: link code -2 becomes 2, which resolves to "201002"; any link code other
            // than -1 to -3 becomes -1, which resolves to "199999".
            printerResultCode = mapCommErrorCode(commEx.getErrCode());
        } catch (PrintException printEx) {
            // Printer codes pass through unchanged; for example, -5 resolves to "209904".
            printerResultCode = printEx.getErrCode();
        }
        return printerResultCode;
    }

    /**
     * @param gray grey level
     */
    public void setGray(final int gray) {
        // The gray level is logged on the caller's thread and the change is queued. The task
        // connects first if needed, and failures are only logged because there is no listener to
        // report to.
        LogStaticWrapper.getLog().v("Grey:" + gray);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensureConnected(null)) {
                        LogStaticWrapper.getLog().e("setGray fail: Bluetooth connection failed");
                        return;
                    }

                    if (extPrinter == null) {
                        LogStaticWrapper.getLog().e("setGray fail: Please add the GLExtPrinter library.");
                        return;
                    }

                    extPrinter.setGrayLevel(gray);
                } catch (CommException commEx) {
                    commEx.printStackTrace();
                    LogStaticWrapper.getLog().exceptionLog(commEx);
                } catch (PrintException printEx) {
                    printEx.printStackTrace();
                    LogStaticWrapper.getLog().exceptionLog(printEx);
                }
            }
        });

    }

    /**
     * @param cutMode cut mode passed to the printer
     */
    private void cutPaper(int cutMode) {
        // Called from printBitmap on the worker thread; the connection is checked again before the
        // cut.
        LogStaticWrapper.getLog().v("cutPaper:" + cutMode);
        try {
            if (!ensureConnected(null)) {
                LogStaticWrapper.getLog().e("cut paper fail:");
                return;
            }

            extPrinter.cutPaper(cutMode);
        } catch (CommException commEx) {
            commEx.printStackTrace();
        } catch (PrintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Map to POSLink SDK printer error code
     *
     * @param printerErrCode
     * @return POSLink SDK printer error code
     */
    private String resolveResultCode(int printerErrCode) {
        // Every non-success result is logged, and unknown codes are logged twice: once as the
        // number and once as "Printer Error".
        String resultCode;
        if (resultCodes.containsKey(printerErrCode)) {
            resultCode = resultCodes.get(printerErrCode);
        } else {
            LogStaticWrapper.getLog().e("Print Error:" + printerErrCode);
            resultCode = "Printer Error";
        }

        if (!"000000".equals(resultCode)) {
            LogStaticWrapper.getLog().e("Print Error:" + resultCode);
        }
        return resultCode;
    }

    /**
     * Moves link error codes -3, -2 and -1 to 3, 2 and 1 so they do not collide with
     * PrintException codes in resultCodes; any other code becomes -1.
     */
    private int mapCommErrorCode(int commErrorCode) {
        int printerErrorCode;
        switch (commErrorCode) {
            case -3:
                printerErrorCode = 3;
                break;
            case -2:
                printerErrorCode = 2;
                break;
            case -1:
                printerErrorCode = 1;
                break;
            default:
                printerErrorCode = -1;
        }
        return printerErrorCode;
    }
}
