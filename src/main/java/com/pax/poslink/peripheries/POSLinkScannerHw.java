/*
 * Keeps one process-wide wrapper around a ScannerHardwareImpl for the laser scanner, built from
 * the application context on the first getInstance call. Each method logs and then forwards to one
 * hardware call: scanOpen to startScan, scanClose to release, scanStop to stopScan, and scanRead
 * to scanResult with the given timeout. A PaxScannerHwException from the hardware passes straight
 * to the caller.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.text.TextUtils;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.internal.ScannerHardware;
import com.pax.poslink.internal.ScannerHardwareImpl;
import com.pax.poslink.util.LogStaticWrapper;

public class POSLinkScannerHw {
    private ScannerHardware hardware;
    private static POSLinkScannerHw instance;

    private POSLinkScannerHw(Context context){
        hardware = new ScannerHardwareImpl(context);
    }

    /**
     * get POSLinkScannerHw object instance according to context
     *
     * @param context -activity context
     * @return POSLinkScannerHw object
     */
    public static synchronized POSLinkScannerHw getInstance(Context context){
        // Later calls ignore their context and return the first instance.
        if(instance == null){
            instance = new POSLinkScannerHw(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * open hardware scanner
     *
     * @throws PaxScannerHwException
     */
    public void scanOpen() throws PaxScannerHwException{
        LogStaticWrapper.getLog().v("Open Scan...");
        hardware.startScan();
    }

    /**
     * close hardware scanner
     *
     * @throws PaxScannerHwException
     */
    public void scanClose() throws PaxScannerHwException{
        LogStaticWrapper.getLog().v("Close Scan...");
        hardware.release();
    }

    /**
     * stop hardware scanner
     *
     * @throws PaxScannerHwException
     */
    public void scanStop() throws PaxScannerHwException{
        LogStaticWrapper.getLog().v("Stop Scan...");
        hardware.stopScan();
    }

    /**
     * start scan to read data from the scanner
     *
     * @param timeoutMillis -int time out of millis
     * @return ScanResult of the operation
     * @throws PaxScannerHwException
     */
    public ScanResult scanRead(int timeoutMillis) throws PaxScannerHwException{
        LogStaticWrapper.getLog().v("Start Read...");
        // The timeout is passed to the hardware unchanged; POSLinkScanner uses 10000 ms. Content
        // is logged only when non-empty and only masked, while the format is always logged.
        ScanResult result = hardware.scanResult(timeoutMillis);

        String content = result.getContent();
        if (!TextUtils.isEmpty(content))
            LogStaticWrapper.getLog().v("Scan Read: length=" + content.length() + ", data=" +
                    maskContent(content));
        LogStaticWrapper.getLog().v("Scan Read: format=" + result.getFormat());
        return result;
    }

    /**
     * Keeps the first and last characters, so "ABCDE" becomes "A******E". Two or fewer characters
     * become "****".
     */
    private static String maskContent(String content){
        try{
            if(content.length()>2){
                return String.valueOf(content.charAt(0))+"******"
                                                +content.charAt(content.length()-1);
            }else
                return "****";
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
            return "******";
        }
    }
}
