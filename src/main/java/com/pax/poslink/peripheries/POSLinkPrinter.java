/*
 * Prints receipts on a payment terminal, either on the terminal's own printer or by sending the
 * escape-coded text as a PRINTER manage request to another device through PosLink. Text jobs go
 * from print to printFormattedString: with a local printer the text is rendered to a bitmap and
 * passed to printBitmapViaManager, otherwise it goes to printViaPosLink. Bitmap jobs go straight
 * to printBitmapViaManager. Every job runs on a worker thread and holds the static printLock until
 * its listener has been called, so only one job runs at a time. The printer is driven by
 * reflection calls to a PrintManager singleton loaded at runtime.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.poslink.POSLinkCreator;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.print.PrintDataException;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A Printer Helper class mainly used for printer. This class offers three methods:
 * <ul>
 * <li> method 1: using escape characters and a communication setting {@link CommSetting}; the print data is
 * sent through POSLink as a PRINTER manage request.
 * <li> method 2:  using escape characters and print results are achieved via local printer API of the POS
 * terminal where your app is. So communication setting is not needed in this method.
 * <li> method 3:  print a bitmap
 * </ul>
 */
public class POSLinkPrinter {
    /**
     * Static, so jobs from both executors and from the text and bitmap paths share one monitor,
     * and one print job at a time drives the printer.
     */
    private static final Object printLock = new Object();

    /**
     * Process-wide singleton built lazily by getInstance; the Context passed on later calls is
     * ignored.
     */
    private static POSLinkPrinter instance;

    /**
     * Always the application context (see getInstance); used to load the print manager, render
     * text and build PosLink.
     */
    private Context context;
    /**
     * Single worker thread for async jobs, so async jobs start in the order they were submitted;
     * the sync path uses TaskExecutor instead.
     */
    private ExecutorService printExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("POSLinkPrintThread");
            return thread;
        }
    });

    /**
     * Render width in pixels for text jobs; 0 or less means pick a width by device model in
     * printFormattedString.
     */
    private int printWidth;
    /**
     * Kept so printBitmapViaManager can reapply it after prnInit on every job.
     */
    private int grayLevel = GreyLevel.DEFAULT;
    /**
     * Passed to PrintDataConverter when rendering text; null leaves the choice to the converter.
     */
    private Typeface typeface;

    private POSLinkPrinter(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads racing on the first call can't build two instances. It stores
     * getApplicationContext(), so the singleton never keeps the caller's own component context.
     */
    public static synchronized POSLinkPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkPrinter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Print a formatted string (local).
     * <p>
     * The string includes escape characters which indicate how to print the string.
     * The API will parse these escape characters and these characters will specify which system field will
     * be printed and which font size will be used. For example:
     * <p>String printData = "\C\$Header\$Date\$Time\2Thank You!\n\3Have a good day :)\n";
     *
     * @param printString format string
     * @param listener    print listener
     * @param isSyncCall  whether run in sync call mode
     */
    public void print(String printString, PrintListener listener, boolean... isSyncCall) {
        print(printString, null, listener, isSyncCall);
    }

    /**
     * Print a formatted string by a communication setting.
     * <p>
     * The string includes escape characters which indicate how to print the string.
     * The API will parse these escape characters and these characters will specify which system field will
     * be printed and which font size will be used. For example:
     * <p>String printData = "\C\$Header\$Date\$Time\2Thank You!\n\3Have a good day :)\n";
     *
     * @param printString    format string
     * @param communication  communication mode
     * @param listener       print listener
     * @param isSyncCall        whether run in sync call mode
     */
    public void print(String printString, CommSetting communication, PrintListener listener, boolean... isSyncCall) {
        // Cut mode comes from the device model: a full cut on models in cutModeModels, -1 (no cut)
        // elsewhere.
        print(printString, getDefaultCutMode(), communication, listener, isSyncCall);
    }

    /**
     * Print a formatted string (local).
     * <p>
     * The string includes escape characters which indicate how to print the string.
     * The API will parse these escape characters and these characters will specify which system field will
     * be printed and which font size will be used. For example:
     * <p>String printData = "\C\$Header\$Date\$Time\2Thank You!\n\3Have a good day :)\n";
     *
     * @param printString print string
     * @param cutMode     cut mode
     * @param listener    print listener
     * @param isSyncCall  whether run in sync call mode
     */
    public void print(String printString, int cutMode, PrintListener listener, boolean... isSyncCall) {
        // A null CommSetting means that, without a local printer, the job fails with "209900"
        // instead of using PosLink.
        print(printString, cutMode, null, listener, isSyncCall);
    }

    /**
     * Print a formatted string.
     * <p>
     * The string includes escape characters which indicate how to print the string.
     * The API will parse these escape characters and these characters will specify which system field will
     * be printed and which font size will be used. For example:
     * <p>String printData = "\C\$Header\$Date\$Time\2Thank You!\n\3Have a good day :)\n";
     *
     * @param printString    print string
     * @param cutMode        cut mode
     * @param communication  communication mode
     * @param listener       print listener
     * @param isSyncCall     whether run in sync call mode
     */
    public void print(final String printString, final int cutMode, final CommSetting communication,
                      final PrintListener listener, boolean... isSyncCall) {
        // The Handler is bound to the caller's Looper, if it has one; printViaPosLink later uses
        // it to post the listener call back to that thread. On a thread with no Looper the
        // listener runs on the worker thread.
        final Handler handler = Looper.myLooper() != null ? new Handler() : null;
        // Varargs flag: no value or false means async on printExecutor; true sends the task to
        // TaskExecutor.
        boolean async = isSyncCall.length == 0 || !isSyncCall[0];
        Runnable task = new Runnable() {
            @Override
            public void run() {
                LogStaticWrapper.getLog().v("pre lock: " + this);
                // Held for the whole job, including the wait on the latch, so a second job can't
                // start until this one's listener has fired.
                synchronized (printLock) {
                    LogStaticWrapper.getLog().v("acquire lock: " + this);
                    // Counted down only from the wrapping listener's callbacks, so every branch of
                    // printFormattedString must end in a listener call, or this worker would block
                    // forever in await.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    printFormattedString(printString, cutMode, communication, new PrintListener() {
                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onError(ProcessResult result) {
                            if (listener != null) {
                                listener.onError(result);
                            }
                            countDownLatch.countDown();
                        }
                    }, handler);

                    // On interrupt the flag is restored and the lock released, even though the
                    // job's outcome may not be reported yet.
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        LogStaticWrapper.getLog().exceptionLog(e);
                        Thread.currentThread().interrupt();
                    }
                    notifyPrintLock();
                    printLock.notifyAll();
                }
            }
        };
        // Only the thread that runs the task differs; in both modes the job is serialized on
        // printLock.
        if (async) {
            printExecutor.execute(task);
        } else {
            TaskExecutor.getInstance().execute(task);
        }
    }

    private void notifyPrintLock() {
        LogStaticWrapper.getLog().v("notify lock");
    }

    public void setTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }

    private void printFormattedString(final String printData, final int cutMode, final CommSetting commSetting,
                                      final PrintListener printListener, Handler handler) {
        // Null or "" fails at once with code "209912", before any printer or PosLink call.
        if (TextUtils.isEmpty(printData)) {
            printListener.onError(new ProcessResult("209912", "Illegal Argument: Print string is empty"));
            return;
        }

        LogStaticWrapper.getLog().v("formatPrintStr len:" + printData.length() + "; cutMode:" + cutMode
                + "; Has commSetting:" + (commSetting != null) + " DeviceModel:" + Build.MODEL);
        // A local printer takes precedence: when one is available, commSetting is ignored and the
        // text is always rendered locally.
        if (PrinterAvailability.isLocalPrinterAvailable(context)) {
            int width = printWidth;
            // Width rule: a positive printWidth wins, then the model's entry in
            // MODEL_MAP_RECOMMEND_WIDTH. If neither applies, models whose name starts with "E" use
            // 576 and all others 404. Example: printWidth 0 on a model not in the map named "E900"
            // gives 576.
            Integer w = width > 0 ? Integer.valueOf(width) : RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(Build.MODEL);
            try {
                // Parsing and rendering happen here; a bad escape sequence or barcode becomes
                // error "209918" instead of reaching the printer.
                Bitmap printBitmap = PrintDataConverter.convertPrintDataToBitmap(context, PrintDataConverter.parse(printData), w != null ? w : (Build.MODEL.startsWith("E") ? 576 : 404), typeface);
                printBitmapViaManager(printBitmap, cutMode, printListener);
            } catch (PrintDataException | PrintDataConverter.BarcodeParser.BarcodeFormatException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                printListener.onError(new ProcessResult("209918"));
            }
        } else {
            // With no local printer and no CommSetting there is nowhere to print, so the job fails
            // with "209900".
            if (commSetting != null) {
                printViaPosLink(printData, commSetting, printListener, handler);
            } else {
                printListener.onError(new ProcessResult("209900"));
            }
        }
    }

    /**
     * Sends the raw escape-coded text, unrendered, as a PRINTER ManageRequest, so formatting is
     * left to the device at the other end of commSetting.
     */
    private void printViaPosLink(String printData, CommSetting commSetting, final PrintListener printListener, Handler handler) {
        final ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("PRINTER");
        request.PrintData = printData;
        PosLink poslink = POSLinkCreator.createPoslink(context);
        poslink.ManageRequest = request;
        poslink.SetCommSetting(commSetting);
        // ProcessTrans runs on the worker thread while printLock is held; its result is read only
        // inside the runnable below.
        final ProcessTransResult result = poslink.ProcessTrans();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only ProcessTransResultCode.OK counts as success; any other code is passed on by
                // its enum name together with result.Msg.
                if (result.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    printListener.onSuccess();
                } else {
                    printListener.onError(new ProcessResult(result.Code.name(), result.Msg));
                }
            }
        };
        // When the caller had a Looper the listener runs on the caller's thread, and the worker
        // still waits on the latch until that posted runnable has run.
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Print a bitmap (local).
     *
     * @param printBitmap the bitmap to print
     * @param listener    print listener
     * @param isSyncCall  whether run in sync call mode
     */
    public void print(Bitmap printBitmap, PrintListener listener, boolean... isSyncCall) {
        print(printBitmap, getDefaultCutMode(), listener, isSyncCall);
    }

    /**
     * Print a bitmap (local).
     *
     * @param printBitmap the bitmap to print
     * @param listener    print listener
     * @param position    0 left; 1 center; 2 right
     * @param isSyncCall  whether run in sync call mode
     */
    public void print(Bitmap printBitmap, PrintListener listener, int position, boolean... isSyncCall) {
        print(printBitmap, getDefaultCutMode(), listener, position, isSyncCall);
    }

    /**
     * Print a bitmap (local).
     *
     * @param printBitmap the bitmap to print
     * @param listener    print listener
     */
    public void print(Bitmap printBitmap, PrintListener listener) {
        // Passes false explicitly, so this overload always runs async on printExecutor.
        print(printBitmap, getDefaultCutMode(), listener, false);
    }

    /**
     * Set the print paper width, set 0 to use default(recommend) width
     * <p>
     * Hint: This parameter must reference the
     * {@link #getRecommendWidth()}, e.g. setPrintWidth(getRecommendWidth())
     *
     * @param width the print paper width
     */
    public void setPrintWidth(int width) {
        // The value is stored even when it is small; below 100 only a warning is logged. 0
        // restores the model-based width.
        this.printWidth = width;
        LogStaticWrapper.getLog().v("PrintWidth:" + printWidth);
        if (printWidth < 100) {
            Log.w("POSLinkPrinter", "your print width may be too small");
        }
    }

    /**
     * Get the paper width value by model
     *
     * @return the recommend width value
     */
    public int getRecommendWidth() {
        // Looks up by Build.MODEL only; printWidth set through setPrintWidth has no effect on this
        // value.
        Integer recommendWidth = RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(Build.MODEL);
        return recommendWidth != null ? recommendWidth : (Build.MODEL.startsWith("E") ? 576 : 404);
    }

    /**
     * Full cut for models listed in cutModeModels; -1 (CutMode.DO_NOT_CUT) for all others.
     */
    private int getDefaultCutMode() {
        if (cutModeModels.contains(Build.MODEL)) {
            return CutMode.FULL_PAPER_CUT;
        } else {
            return CutMode.DO_NOT_CUT;
        }
    }

    /**
     * Print a bitmap (local).
     *
     * @param printBitmap the bitmap to print
     * @param cutMode     cut mode
     * @param listener    print listener
     * @param position    0 left; 1 center; 2 right
     * @param isSyncCall     whether run in sync call mode
     */
    public void print(Bitmap printBitmap, int cutMode, PrintListener listener, int position, boolean... isSyncCall) {
        // Reports null to the listener at once, without queueing a job.
        if (printBitmap == null) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));

            return;
        }
        // Padding targets getRecommendWidth(), not printWidth. A position other than 1 or 2 prints
        // the bitmap unchanged, the same as 0 (left).
        switch (position) {
            case 0:

                break;
            case 1:
                printBitmap = padBitmapCentered(printBitmap, getRecommendWidth());
                break;
            case 2:
                printBitmap = padBitmapRight(printBitmap, getRecommendWidth());
                break;
            default:

        }
        // Hands off to the synchronized bitmap overload, which queues the job.
        print(printBitmap, cutMode, listener, isSyncCall);
    }

    /**
     * Print a bitmap (local).
     *
     * @param printBitmap the bitmap to print
     * @param cutMode     cut mode
     * @param listener    print listener
     * @param isSyncCall  whether run in sync call mode
     */
    public synchronized void print(final Bitmap printBitmap, final int cutMode, final PrintListener listener, boolean... isSyncCall) {
        // Synchronized on the instance, which covers only queueing; the print itself is serialized
        // by printLock in the task.
        if (printBitmap == null) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }
        // Same varargs rule as the text path: no value or false runs async on printExecutor, true
        // sends the task to TaskExecutor.
        boolean async = isSyncCall.length == 0 || !isSyncCall[0];
        Runnable task = new Runnable() {
            @Override
            public void run() {
                LogStaticWrapper.getLog().v("pre bitmap lock: " + this);
                // Shares printLock with text jobs, so a bitmap job waits for any text job in
                // progress, including a PosLink one.
                synchronized (printLock) {
                    LogStaticWrapper.getLog().v("acquire bitmap lock: " + this);
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    // The bitmap is printed as given, with no scaling to printWidth.
                    printBitmapViaManager(printBitmap, cutMode, new PrintListener() {
                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onError(ProcessResult result) {
                            if (listener != null) {
                                listener.onError(result);
                            }
                            countDownLatch.countDown();
                        }
                    });

                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        LogStaticWrapper.getLog().exceptionLog(e);
                        Thread.currentThread().interrupt();
                    }
                    notifyPrintLock();
                    printLock.notifyAll();
                }
            }
        };
        if (async) {
            printExecutor.execute(task);
        } else {
            TaskExecutor.getInstance().execute(task);
        }
    }

    /**
     * Runs prnInit, gray setting, optional cut preset, prnBitmap, then prnStart with a status
     * poll. Success is reported only once startPrint returns. Any reflection or printer exception
     * along the way becomes a single onError.
     */
    private void printBitmapViaManager(Bitmap printBitmap, int cutMode, PrintListener listener) {
        LogStaticWrapper.getLog().v("Start Print: w=" + printBitmap.getWidth()
                + ", h=" + printBitmap.getHeight() + "; CutMode:" + cutMode);
        try {
            // prnInit comes first, and the stored grayLevel is reapplied after it, so each job
            // prints at the last value given to setGray.
            initPrinter();
            setGray(grayLevel);
            Object printManager = getPrintManager(context);
            Method prnBitmap = printManager.getClass().getMethod("prnBitmap", Bitmap.class);
            // Checks the device's reported cut mode, not the argument. getCutMode returns -1 when
            // the reflective call fails, so a failing query also skips the preset.
            if (getCutMode() != CutMode.DO_NOT_CUT) {
                presetCutPaper(cutMode);
            }
            prnBitmap.invoke(printManager, printBitmap);
            startPrint();
            LogStaticWrapper.getLog().v("Print Success...");
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            // The device's error usually arrives as the cause of the reflection wrapper. If that
            // cause is missing or has no readable exceptionCode field, getErrorMessage throws and
            // the fallback below reports "Printer Init Fail".
            try {
                String printError = getErrorMessage(e.getCause());
                if (listener != null) {
                    listener.onError(new ProcessResult(printError));
                }
            } catch (Exception e1) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
                if (listener != null) {
                    listener.onError(new ProcessResult("Printer Init", "Printer Init Fail"));
                }
            }
        }
    }

    /**
     * Cut settings are applied before prnBitmap and prnStart, so the cut happens as part of that
     * print run.
     */
    private void presetCutPaper(int cutMode) throws Exception {
        Object printManager = getPrintManager(context);
        Method prnPresetCutPaper = printManager.getClass().getMethod("prnPresetCutPaper", int.class);
        prnPresetCutPaper.invoke(printManager, cutMode);
    }

    private void initPrinter() throws Exception {
        Object printManager = getPrintManager(context);
        Method prnInit = printManager.getClass().getMethod("prnInit");
        prnInit.invoke(printManager);
    }

    /**
     * Maps the cause's exceptionCode byte through errorCodes. A code not in the map is logged and
     * reported as "Printer Error". It throws when the Throwable lacks the field, which the caller
     * relies on for its fallback.
     */
    private static String getErrorMessage(Throwable e) throws NoSuchFieldException, IllegalAccessException {
        byte id = getExceptionCode(e);
        String printError = "Printer Error";
        // The byte is widened to int to match the map keys, so negative device codes such as -16
        // are found as well.
        if (errorCodes.containsKey((int) id)) {
            printError = errorCodes.get((int) id);
        } else {
            LogStaticWrapper.getLog().e("Print Error:" + id);
        }
        LogStaticWrapper.getLog().e("Print Error:" + printError);
        return printError;
    }

    /**
     * -1 on any failure, the same value as CutMode.DO_NOT_CUT, so callers can't tell a failed
     * query from a device set to no cut.
     */
    private int getCutMode() {
        try {
            Object printManager = getPrintManager(context);
            Method prnGetCutMode = printManager.getClass().getMethod("prnGetCutMode");
            return (int) prnGetCutMode.invoke(printManager);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * After prnStart it polls prnStatus every 100 ms for at most 3000 ms, leaving early once the
     * status is anything but 1. It never throws for a status that stays 1; it just stops waiting.
     */
    private void startPrint() throws Exception {
        Object printManager = getPrintManager(context);
        Method prnStart = printManager.getClass().getMethod("prnStart");
        prnStart.invoke(printManager);
        long start = System.currentTimeMillis();
        // Example: if the status stays 1, about 30 polls run and the method returns after roughly
        // 3 seconds as if printing had finished.
        while (System.currentTimeMillis() - start < 3000) {
            if (getPrinterStatus() != 1) {
                break;
            }
            SystemClock.sleep(100);
        }
    }

    /**
     * Returns 0 when the reflective call fails, which ends the polling loop in startPrint at once.
     */
    private int getPrinterStatus() {
        try {
            Object printManager = getPrintManager(context);
            Method prnStatus = printManager.getClass().getMethod("prnStatus");
            // The boxed result is cast to byte and widened to int, so it keeps its sign.
            return (byte) prnStatus.invoke(printManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Set print grey level，
     * default = 4 HIGHER_TWO_LAYER_THERMAL
     *
     * @param grey grey level
     */
    public void setGray(int grey) {
        // Stored before the device call, so the value survives for later jobs even if prnSetGray
        // fails here; failures are only logged.
        grayLevel = grey;
        LogStaticWrapper.getLog().v("Grey:" + grayLevel);
        try {
            Object printManager = getPrintManager(context);
            Method prnSetGray = printManager.getClass().getMethod("prnSetGray", int.class);
            prnSetGray.invoke(printManager, grey);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Immediately cut the paper
     *
     * @param cutMode full or partial cut
     */
    public void cutPaper(int cutMode) {
        // Reports nothing to the caller: a non-zero state code and any exception are only logged.
        LogStaticWrapper.getLog().v("cutPaper:" + cutMode);
        try {
            Object printManager = getPrintManager(context);
            Method prnCutPaper = printManager.getClass().getMethod("prnCutPaper", int.class);
            int stateCode = (int) prnCutPaper.invoke(printManager, cutMode);
            // prnCutPaper's return value is read as an int; anything but 0 is logged as a failed
            // cut.
            if (stateCode != 0) {
                LogStaticWrapper.getLog().e("cut paper fail:" + stateCode);
            }
        } catch (Exception e) {
            // Same mapping as getErrorMessage, done inline. The mapped code is also looked up in
            // ProcessResult.codeMessages for the log. Errors while decoding are ignored.
            try {
                byte id = getExceptionCode(e.getCause());
                String printError = "CutPaper Error";
                if (errorCodes.containsKey((int) id)) {
                    printError = errorCodes.get((int) id);
                } else {
                    LogStaticWrapper.getLog().e("CutPaper Error:" + id);
                }
                LogStaticWrapper.getLog().e("CutPaper Error:" + printError + ", Error Message: " + ProcessResult.codeMessages.get(printError));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads the PrintManager class on every call through the class loader from NeptuneBase.loadDex
     * and calls its static getInstance. Each reflective helper therefore gets the manager again
     * instead of caching it.
     */
    private static Object getPrintManager(Context context) throws Exception {
        @SuppressWarnings("rawtypes")
        Class managerClass = NeptuneBase.loadDex(context).loadClass("com.pax.api.PrintManager");
        Method getInstanceMethod = managerClass.getMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }

    /**
     * Values passed to setGray and through it to prnSetGray; DEFAULT is what grayLevel starts
     * with.
     */
    public interface GreyLevel {
        int STANDARD = 1;
        int TWO_LAYER_THERMAL = 3;
        int HIGHER_TWO_LAYER_THERMAL = 4;
        int DEFAULT = HIGHER_TWO_LAYER_THERMAL;
        int LOWEST_PERCENTAGE = 50;
        int HIGHEST_PERCENTAGE = 500;
    }

    /**
     * Values for prnPresetCutPaper and prnCutPaper. DO_NOT_CUT (-1) is also the value getCutMode
     * returns when the query fails.
     */
    public interface CutMode {
        int FULL_PAPER_CUT = 0;
        int PARTIAL_PAPER_CUT = 1;
        int DO_NOT_CUT = -1;
    }

    /**
     * Widths in pixels, used both to render text and to pad bitmaps for the center and right
     * positions.
     */
    public interface RecommendWidth {
        int E500_RECOMMEND_WIDTH = 576;
        int A920_RECOMMEND_WIDTH = 404;
        int A930_RECOMMEND_WIDTH = 404;
        int E600_RECOMMEND_WIDTH = 404;
        int E800_RECOMMEND_WIDTH = 576;
        int E700_RECOMMEND_WIDTH = 576;
        int A80_RECOMMEND_WIDTH = 404;
        /**
         * Keyed by exact Build.MODEL string; a model missing here makes lookups return null, and
         * printFormattedString then falls back to 576 or 404.
         */
        Map<String, Integer> MODEL_MAP_RECOMMEND_WIDTH = new HashMap<String, Integer>() {
            {
                put("A920", A920_RECOMMEND_WIDTH);
                put("A930", A930_RECOMMEND_WIDTH);
                put("E500", E500_RECOMMEND_WIDTH);
                put("E600", E600_RECOMMEND_WIDTH);
                put("E700", E700_RECOMMEND_WIDTH);
                put("E800", E800_RECOMMEND_WIDTH);
                put("A80", A80_RECOMMEND_WIDTH);
            }
        };
    }

    /**
     * Print Listener.
     */
    public interface PrintListener {

        /**
         * Called once per job that reaches the worker thread; with a Looper on the caller, PosLink
         * results arrive on the caller's thread.
         */
        void onSuccess();

        /**
         * ProcessResult carries a result code, such as "209912" for empty input or a code mapped
         * through errorCodes.
         */
        void onError(ProcessResult result);
    }

    /**
     * Public list of models; the print paths shown here do not check it.
     */
    public static final List<String> SUPPORT_PRINT_DEVICE_MODEL =
            Arrays.asList("A920", "E500", "A80", "A930", "E600", "E700", "E800");

    /**
     * Models whose default cut mode is a full cut; see getDefaultCutMode.
     */
    private static final List<String> cutModeModels =
            Arrays.asList("E500", "E800");

    /**
     * Maps the device's exceptionCode byte, widened to int, to the result code string handed to
     * ProcessResult; codes not listed become "Printer Error".
     */
    private static final Map<Integer, String> errorCodes = new HashMap<Integer, String>(16) {
        {
            put(0, "000000");
            put(1, "209903");
            put(2, "209904");
            put(3, "209905");
            put(4, "209906");
            put(8, "209907");
            put(9, "209908");
            put(97, "209915");
            put(21, "209916");
            put(16, "209917");
            put(-16, "209909");
            put(-4, "209910");
            put(-2, "209911");
            put(-5, "209913");
            put(-6, "209914");
            put(99, "200099");
            put(98, "200098");
            put(101, "200101");
            put(100, "200100");
            put(102, "200102");
        }
    };

    /**
     * Print Data Formatter
     * <p>
     * Note: The line separator of Android is "\n".
     */
    public static class PrintDataFormatter {
        /**
         * Holds the escape-coded text built so far; each add method appends to it and returns this
         * for chaining.
         */
        private StringBuilder buffer;

        public PrintDataFormatter() {
            buffer = new StringBuilder();
        }

        public PrintDataFormatter(String printData) {
            this();
            buffer.append(printData);
        }

        /**
         * Replaces the contents instead of appending to them.
         */
        public void set(String printData) {
            clear();
            buffer.append(printData);
        }

        /**
         * Each Java literal such as "\\L" puts a single backslash before the letter in the output,
         * the same form as the example string in the print docs.
         */
        public PrintDataFormatter addLeftAlign() {
            buffer.append("\\L");
            return this;
        }

        public PrintDataFormatter addCenterAlign() {
            buffer.append("\\C");
            return this;
        }

        public PrintDataFormatter addRightAlign() {
            buffer.append("\\R");
            return this;
        }

        public PrintDataFormatter addContent(String content) {
            buffer.append(content);
            return this;
        }

        public PrintDataFormatter addLineSeparator() {
            buffer.append("\n");
            return this;
        }

        public PrintDataFormatter addDate() {
            buffer.append("\\$Date");
            return this;
        }

        public PrintDataFormatter addTime() {
            buffer.append("\\$Time");
            return this;
        }

        public PrintDataFormatter addSmallFont() {
            buffer.append("\\1");
            return this;
        }

        public PrintDataFormatter addNormalFont() {
            buffer.append("\\2");
            return this;
        }

        public PrintDataFormatter addBigFont() {
            buffer.append("\\3");
            return this;
        }

        public PrintDataFormatter addHeader() {
            buffer.append("\\$Header");
            return this;
        }

        public PrintDataFormatter addTrailer() {
            buffer.append("\\$Trailer");
            return this;
        }

        public PrintDataFormatter addSN() {
            buffer.append("\\$SN#");
            return this;
        }

        public PrintDataFormatter addInvert() {
            buffer.append("\\I");
            return this;
        }

        public PrintDataFormatter addDisclaimer() {
            buffer.append("\\$Disclaimer");
            return this;
        }

        /**
         * Output form is \$BARD,width,height,length,data. Example: addBarcode(2, 60, "1234")
         * appends \$BARD,2,60,4,1234, where 4 is data.length().
         */
        public PrintDataFormatter addBarcode(int width, int height, String data) {
            buffer.append("\\$BARD");
            buffer.append(",").append(width).append(",").append(height).append(",")
                    .append(data.length()).append(",").append(data);
            return this;
        }

        /**
         * Empties the buffer but keeps the same StringBuilder, so the formatter can be reused.
         */
        public void clear() {
            buffer.delete(0, buffer.length());
        }

        public String build() {
            return buffer.toString();
        }

    }

    /**
     * Makes a width-wide bitmap with a white background and draws the source in grayscale
     * (saturation 0) at the horizontal center. The height is the source's height.
     */
    static Bitmap padBitmapCentered(Bitmap bitmap, int width) {
        Bitmap result = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(cm);
        Paint whitePaint = new Paint();
        whitePaint.setColorFilter(grayFilter);
        whitePaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, bitmap.getHeight(), whitePaint);

        // Integer division happens before the conversion to float. Example: width 404 with a
        // 301-pixel bitmap gives (103)/2 = 51. A source wider than width gets a negative offset
        // and is cropped on both sides.
        float offset = (width - bitmap.getWidth()) / 2;

        Paint paint = new Paint();
        paint.setColorFilter(grayFilter);
        canvas.drawBitmap(bitmap, offset, 0, paint);
        return result;
    }

    /**
     * Same as padBitmapCentered but puts the source flush against the right edge.
     */
    static Bitmap padBitmapRight(Bitmap bitmap, int width) {
        Bitmap result = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(cm);
        Paint whitePaint = new Paint();
        whitePaint.setColorFilter(grayFilter);
        whitePaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, bitmap.getHeight(), whitePaint);

        // Example: width 404 with a 300-pixel bitmap gives offset 104. A wider source is cropped
        // on the left.
        float offset = width - bitmap.getWidth();

        Paint paint = new Paint();
        paint.setColorFilter(grayFilter);
        canvas.drawBitmap(bitmap, offset, 0, paint);
        return result;
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio.
     */
    static Bitmap fitToWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales down only a bitmap wider than the given width; a narrower one is returned as it is.
     */
    static Bitmap fitToWidthShrinkOnly(Bitmap bitmap, int width) {
        return bitmap.getWidth() > width ? fitToWidth(bitmap, width) : bitmap;
    }

    /**
     * The terminal has a local printer when the platform's PrintManager can be reached.
     */
    static class PrinterAvailability {
        static boolean isLocalPrinterAvailable(Context context) {
            try {
                return getPrintManager(context) != null;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Reads a public byte field named exceptionCode from the Throwable's own class. It throws
     * NoSuchFieldException when the class has none, which callers treat as an unknown error.
     */
    private static byte getExceptionCode(Throwable e) throws NoSuchFieldException, IllegalAccessException {
        return e.getClass().getField("exceptionCode").getByte(e);
    }

    /**
     * Convert signData string to a bitmap.
     *
     * @param signData sign data
     * @return Bitmap
     */
    public static Bitmap convertSignDataToBitmap(String signData) {
        // Parses "x,y" points separated by '^'. Their bounding box sets the bitmap size, with a
        // 10-pixel margin on each side, and consecutive points are joined by 2-pixel black lines.
        // Any parse failure outside the first pass returns null.
        Bitmap map = null;
        String[] signatureSplit;
        int i;
        List<Integer> ySort = null;
        List<Integer> xSort = null;
        try {
            // String.split drops trailing empty strings. Both loops stop at length - 1, so the
            // last segment is never read as a point.
            signatureSplit = signData.split("\\^");
            // Fewer than two segments leaves no point to read.
            if (signatureSplit.length <= 1) {
                LogStaticWrapper.getLog().e("Sign Data is Invalid.");
                return null;
            }
            xSort = new ArrayList<>(signatureSplit.length);
            ySort = new ArrayList<>(signatureSplit.length);
            // First pass: collect the coordinates used to find the bounding box.
            for (i = 0; i < signatureSplit.length - 1; i++) {
                // malformed points are skipped
                try {
                    String dotStr = signatureSplit[i];
                    int index = dotStr.indexOf(",");
                    String x = dotStr.substring(0, index);
                    String y = dotStr.substring(index + 1);
                    // Points whose y is 65535 are left out of the bounding box.
                    if (Integer.parseInt(y) != 65535) {
                        xSort.add(Integer.parseInt(x));
                        ySort.add(Integer.parseInt(y));
                    }
                } catch (Exception ignored) {
                }
            }
            // Sorted separately, so index 0 holds the minimum and the last index the maximum of
            // each axis independently.
            Collections.sort(ySort);
            Collections.sort(xSort);
            // If no point was usable, zeros are added instead, so the bitmap is 21 by 21 (0 - 0 +
            // 1 + 20) rather than failing on get(0).
            if (xSort.isEmpty()) {
                for (i = 0; i < signatureSplit.length - 1; i++) {
                    ySort.add(0);
                    xSort.add(0);
                }
            }

            int x0 = Integer.parseInt(xSort.get(0).toString());
            int y0 = Integer.parseInt(ySort.get(0).toString());
            // Example: segments "10,20", "30,50" and a final one give x0 = 10 and y0 = 20. Width
            // is 30 - 10 + 1 + 20 = 41 and height is 50 - 20 + 1 + 20 = 51.
            int src_w = Integer.parseInt(xSort.get(xSort.size() - 1).toString()) - x0 + 1 + 20;
            int src_h = Integer.parseInt(ySort.get(ySort.size() - 1).toString()) - y0 + 1 + 20;
            map = Bitmap.createBitmap(src_w, src_h, Bitmap.Config.ARGB_8888);
            map.eraseColor(Color.WHITE);
            Point p1 = new Point();
            Point p2 = new Point();
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2.0f);
            Canvas canvas = new Canvas();
            canvas.setBitmap(map);
            // Draws from point i-1 to point i. Unlike the first pass, a malformed segment here
            // throws to the outer catch and the whole method returns null.
            for (i = 1; i < signatureSplit.length - 1; i++) {
                String p1Str = signatureSplit[i - 1];
                int index = signatureSplit[i - 1].indexOf(",");
                String startYStr = p1Str.substring(index + 1);
                String startXStr = p1Str.substring(0, index);
                int startY = Integer.parseInt(startYStr);
                // A y of 65535 at either end skips that segment, so no line is drawn into or out
                // of such a point. In the example above, the line runs from (10,10) to (30,40).
                if (startY != 65535) {
                    int startX = Integer.parseInt(startXStr);
                    p1.x = clampToMax(startX + 10 - x0, 65535);
                    p1.y = clampToMax(startY + 10 - y0, 65535);
                    String p2Str = signatureSplit[i];
                    index = signatureSplit[i].indexOf(",");
                    String endYStr = p2Str.substring(index + 1);
                    String endXStr = p2Str.substring(0, index);
                    int endY = Integer.parseInt(endYStr);
                    if (endY != 65535) {
                        int endX = Integer.parseInt(endXStr);
                        p2.x = clampToMax(endX + 10 - x0, 65535);
                        p2.y = clampToMax(endY + 10 - y0, 65535);
                        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
                    }
                }
            }
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            LogStaticWrapper.getLog().e("Sign Data is Invalid.");
            return null;
        }
        return map;
    }

    /**
     * Caps only the upper bound; negative values pass through unchanged.
     */
    private static int clampToMax(int val, int max) {
        if (val > max) {
            return max;
        }
        return val;
    }
}
