/*
 * Models one configured printer, either the terminal's built-in printer driven through POSLink or
 * a TCP printer driven as ESC/POS through the PAX GL libraries, and keeps its settings as one JSON
 * string in Settings under its address. The constructor sets per-type defaults and then lays any
 * saved properties over them, so edits are kept for later instances only after
 * saveDeviceProperties is called. Built-in jobs go straight to POSLink with a listener. Network
 * jobs are queued on one static single-thread executor, which connects, runs the job, disconnects,
 * updates the connected flag and then reports to the optional callback. Each change of that flag
 * is announced through BroadcastManager.
 */
package com.velmeren.Devices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.impl.GLExtPrinter;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.gl.extprinter.inf.ILine;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A receipt or kitchen printer: the PAX terminal's own printer (POSLink) or an ESC/POS printer on
 * the network ("host:port"). Its settings are kept in Settings under its address.
 */
public class Printer implements Cloneable {

    /**
     * Action of the broadcast that setConnected sends, and only when the connected flag actually
     * flips.
     */
    public static final String CONNECTION_STATUS_CHANGED = "PRINTER_CONNECTION_STATUS_CHANGED";
    /**
     * Settings key holding the default printer's address; clearing the default writes an empty
     * value here.
     */
    public static final String DEFAULT_PRINTER_KEY = "DEFAULT_PRINTER_ADDRESS";
    /**
     * Prefix of the per-printer Settings key; the built-in printer's key always ends in BUILT_IN
     * because its address is fixed.
     */
    private static final String PROPERTIES_KEY_PREFIX = "PRINTER_PROPERTIES_";
    /**
     * Used when a network address has no ":port" part, or its colon is at index 0.
     */
    public static final int DEFAULT_NETWORK_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    public enum Type {
        BUILT_IN,
        NETWORK,
        NETWORK_IMPACT
    }

    public enum CashDrawerOption {
        /**
         * NONE's pin of -1 is never sent, because openCashDrawer returns early for NONE; the other
         * pins become the m byte of the ESC p command.
         */
        NONE(R.string.cash_drawer_none, -1),
        DRAWER_1(R.string.cash_drawer_1, 0),
        DRAWER_2(R.string.cash_drawer_2, 1);

        private final int mTitleId;
        private final int mPin;

        CashDrawerOption(int titleId, int pin) {
            mTitleId = titleId;
            mPin = pin;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleId);
        }
    }

    /**
     * Static and single-threaded, so network jobs for every printer run one at a time in
     * submission order, and their callbacks arrive on this worker thread, not on the caller's.
     */
    private static final ExecutorService sPrintExecutor = Executors.newSingleThreadExecutor();

    private final Type mType;
    private final String mAddress;
    private String mName;
    private String mLocation;
    private boolean mEnabled = true;
    private boolean mPosPrinter = true;
    private boolean mKitchenPrinter;
    private boolean mItemGroupingEnabled;
    private boolean mCompactModifiersModeEnabled;
    private boolean mSingleItemPrintModeEnabled;
    /**
     * Boxed, but the constructor always assigns it, so the unboxing in loadDeviceProperties gets a
     * value.
     */
    private Integer mPrintableWidth;
    private Integer mLabelFontSize = 24;
    private CashDrawerOption mCashDrawerOption = CashDrawerOption.NONE;
    private List<String> mCategories;
    /**
     * Starts true, so a first successful job sends no broadcast; volatile because the executor
     * thread writes it while other threads read it.
     */
    private volatile boolean mConnected = true;

    public Printer(Type type, String name, String address) {
        mType = type;
        mName = name;
        // The built-in printer ignores the given address, so every built-in instance shares the
        // key "BUILT_IN" and one saved settings record.
        mAddress = type == Type.BUILT_IN ? "BUILT_IN" : address;
        // Default widths in dots: 384 for built-in, 576 for network; ReceiptBuilder divides these
        // by 12, giving 32 or 48 text columns.
        mPrintableWidth = type == Type.BUILT_IN ? 384 : 576;
        // Impact printers default to kitchen-only; the saved properties loaded next can still
        // override this.
        if (type == Type.NETWORK_IMPACT) {
            mPosPrinter = false;
            mKitchenPrinter = true;
        }
        // Must run last: it needs mAddress to build its key, and it falls back to the defaults set
        // above for each key it does not find.
        loadDeviceProperties();
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public String getDisplayAddress() {
        // For built-in, a localized label is shown instead of the internal "BUILT_IN" address.
        return mType == Type.BUILT_IN ? LocalizationManager.getString(R.string.printer_built_in) : mAddress;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isPosPrinter() {
        return mPosPrinter;
    }

    public void setPosPrinter(boolean posPrinter) {
        mPosPrinter = posPrinter;
    }

    public boolean isKitchenPrinter() {
        return mKitchenPrinter;
    }

    public void setKitchenPrinter(boolean kitchenPrinter) {
        mKitchenPrinter = kitchenPrinter;
    }

    public boolean isItemGroupingEnabled() {
        return mItemGroupingEnabled;
    }

    public void setItemGroupingEnabled(boolean itemGroupingEnabled) {
        mItemGroupingEnabled = itemGroupingEnabled;
    }

    public boolean isCompactModifiersModeEnabled() {
        return mCompactModifiersModeEnabled;
    }

    public void setCompactModifiersModeEnabled(boolean compactModifiersModeEnabled) {
        mCompactModifiersModeEnabled = compactModifiersModeEnabled;
    }

    public boolean isSingleItemPrintModeEnabled() {
        return mSingleItemPrintModeEnabled;
    }

    public void setSingleItemPrintModeEnabled(boolean singleItemPrintModeEnabled) {
        mSingleItemPrintModeEnabled = singleItemPrintModeEnabled;
    }

    // in dots; 8 dots a character column
    public Integer getPrintableWidth() {
        return mPrintableWidth;
    }

    public void setPrintableWidth(int printableWidth) {
        mPrintableWidth = printableWidth;
    }

    public Integer getLabelFontSize() {
        return mLabelFontSize;
    }

    public void setLabelFontSize(int labelFontSize) {
        mLabelFontSize = labelFontSize;
    }

    public CashDrawerOption getCashDrawerOption() {
        return mCashDrawerOption;
    }

    public void setCashDrawerOption(CashDrawerOption cashDrawerOption) {
        // Null is stored as NONE, so openCashDrawer and saveDeviceProperties, which calls name(),
        // never see null.
        mCashDrawerOption = cashDrawerOption != null ? cashDrawerOption : CashDrawerOption.NONE;
    }

    public List<CashDrawerOption> getAvailableCashDrawerOptions() {
        // The built-in path opens POSLink's drawer without a pin, so only one drawer choice
        // besides NONE is offered for it.
        if (mType == Type.BUILT_IN) {
            return Arrays.asList(CashDrawerOption.NONE, CashDrawerOption.DRAWER_1);
        }
        return Arrays.asList(CashDrawerOption.values());
    }

    // top-level category ids this kitchen printer takes; null for all
    public List<String> getCategories() {
        return mCategories;
    }

    public void setCategories(List<String> categories) {
        // Copies the list, so later changes to the caller's list do not alter this printer's
        // filter; null keeps meaning all categories.
        mCategories = categories != null ? new ArrayList<>(categories) : null;
    }

    // an impact printer prints text lines only, not rendered receipts
    public boolean isImpactPrinter() {
        return mType == Type.NETWORK_IMPACT;
    }

    public boolean isLineModeSupported() {
        return isImpactPrinter();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isDefaultPrinter() {
        return mAddress.equals(Settings.getString(DEFAULT_PRINTER_KEY));
    }

    public static void updateDefaultPrinter(boolean isDefault, Printer printer) {
        if (isDefault) {
            // Setting a default just replaces the single stored address, so at most one printer is
            // default at a time.
            Settings.putString(DEFAULT_PRINTER_KEY, printer.getAddress());
        } else if (printer.isDefaultPrinter()) {
            Settings.putString(DEFAULT_PRINTER_KEY, "");
        }
    }

    @Override
    public Printer clone() {
        try {
            // super.clone copies fields shallowly, which would share the categories list; the next
            // line gives the copy its own list.
            Printer copy = (Printer) super.clone();
            copy.setCategories(mCategories);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes every setting as one JSON object under the address key; failures are logged and
     * nothing is stored. Because JSONObject.put with a null value drops the key, a null location
     * is simply absent and reads back as null.
     */
    public void saveDeviceProperties() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("name", mName);
            properties.put("location", mLocation);
            properties.put("enabled", mEnabled);
            properties.put("posPrinter", mPosPrinter);
            properties.put("kitchenPrinter", mKitchenPrinter);
            properties.put("itemGrouping", mItemGroupingEnabled);
            properties.put("compactModifiers", mCompactModifiersModeEnabled);
            properties.put("singleItemPrintMode", mSingleItemPrintModeEnabled);
            properties.put("printableWidth", mPrintableWidth);
            properties.put("labelFontSize", mLabelFontSize);
            properties.put("cashDrawerOption", mCashDrawerOption.name());
            // Left out when null, so loading leaves mCategories null, which means all categories.
            if (mCategories != null) {
                properties.put("categories", new JSONArray(mCategories));
            }
            Settings.putString(PROPERTIES_KEY_PREFIX + mAddress, properties.toString());
        } catch (Exception e) {
            LogManager.log(e, "Failed to save printer properties");
        }
    }

    private void loadDeviceProperties() {
        String saved = Settings.getString(PROPERTIES_KEY_PREFIX + mAddress);
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        try {
            JSONObject properties = new JSONObject(saved);
            mName = properties.optString("name", mName);
            mLocation = properties.optString("location", null);
            mEnabled = properties.optBoolean("enabled", mEnabled);
            mPosPrinter = properties.optBoolean("posPrinter", mPosPrinter);
            mKitchenPrinter = properties.optBoolean("kitchenPrinter", mKitchenPrinter);
            // These three fall back to false when absent, not to their current values.
            mItemGroupingEnabled = properties.optBoolean("itemGrouping");
            mCompactModifiersModeEnabled = properties.optBoolean("compactModifiers");
            mSingleItemPrintModeEnabled = properties.optBoolean("singleItemPrintMode");
            mPrintableWidth = properties.optInt("printableWidth", mPrintableWidth);
            mLabelFontSize = properties.optInt("labelFontSize", mLabelFontSize);
            // An unknown saved name makes valueOf throw; the catch logs it, categories below stay
            // unread, and the fields already assigned above keep their loaded values.
            mCashDrawerOption = CashDrawerOption.valueOf(properties.optString("cashDrawerOption", CashDrawerOption.NONE.name()));
            JSONArray categories = properties.optJSONArray("categories");
            if (categories != null) {
                mCategories = new ArrayList<>();
                for (int i = 0; i < categories.length(); i++) {
                    mCategories.add(categories.getString(i));
                }
            }
        } catch (Exception e) {
            LogManager.log(e, "Failed to read printer properties");
        }
    }

    // region Printing

    public void openCashDrawer() {
        if (mCashDrawerOption == CashDrawerOption.NONE) {
            return;
        }
        if (mType == Type.BUILT_IN) {
            ProcessResult result = POSLinkCashDrawer.getInstance(getContext()).open();
            LogManager.log("Cash drawer open: %s", result != null ? result.getMessage() : null);
            return;
        }
        // ESC p m t1 t2: a pulse on drawer pin m
        final byte[] kick = new byte[]{0x1B, 0x70, (byte) mCashDrawerOption.mPin, 0x19, (byte) 0xFA};
        runNetworkJob(new NetworkJob() {
            @Override
            public void run(IComm comm, IExtPrinter printer) throws Exception {
                comm.send(kick);
            }
        }, null);
    }

    public void printReceipt(ReceiptBuilder receiptBuilder) {
        // No callback, so the outcome shows only in the log and the connected flag.
        printLines(receiptBuilder.getLines(), null);
    }

    private void printLines(final List<String> lines, final Callback<Printer> callback) {
        if (mType == Type.BUILT_IN) {
            // Built-in: every line, the last included, gets a trailing newline, and all are sent
            // as one text job.
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append('\n');
            }
            POSLinkPrinter.getInstance(getContext()).print(text.toString(), builtInListener(callback));
            return;
        }
        runNetworkJob(new NetworkJob() {
            @Override
            public void run(IComm comm, IExtPrinter printer) throws Exception {
                // Network: each line becomes its own single-unit TextLine; the paper is fed and
                // cut once, after the whole batch.
                List<ILine> printLines = new ArrayList<>();
                for (String line : lines) {
                    TextLine textLine = new TextLine();
                    textLine.addUnit(line, 1);
                    printLines.add(textLine);
                }
                printer.print(printLines);
                printer.feedPaper(64);
                printer.cutPaper(0);
            }
        }, callback);
    }

    public void printImage(final Bitmap bitmap, final Callback<Printer> callback) {
        if (mType == Type.BUILT_IN) {
            POSLinkPrinter.getInstance(getContext()).print(bitmap, builtInListener(callback));
            return;
        }
        runNetworkJob(new NetworkJob() {
            @Override
            public void run(IComm comm, IExtPrinter printer) throws Exception {
                // The bitmap is sent as one BitmapLine, rendered by the ESC/POS printer created at
                // mPrintableWidth.
                printer.print(new BitmapLine(bitmap));
                printer.feedPaper(64);
                printer.cutPaper(0);
            }
        }, callback);
    }

    /**
     * Adapts POSLink's outcome to the optional callback; the ProcessResult message becomes the
     * Exception message passed to onError.
     */
    private POSLinkPrinter.PrintListener builtInListener(final Callback<Printer> callback) {
        return new POSLinkPrinter.PrintListener() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(Printer.this);
                }
            }

            @Override
            public void onError(ProcessResult result) {
                LogManager.log("Built-in printer error: %s %s", result.getCode(), result.getMessage());
                if (callback != null) {
                    callback.onError(new Exception(result.getMessage()));
                }
            }
        };
    }

    private interface NetworkJob {
        void run(IComm comm, IExtPrinter printer) throws Exception;
    }

    private void runNetworkJob(final NetworkJob job, final Callback<Printer> callback) {
        sPrintExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String host = mAddress;
                int port = DEFAULT_NETWORK_PORT;
                // Splits at the last colon: "printer-host:9101" gives host "printer-host" and port
                // 9101; "printer-host" has no colon and gets 9100; a colon at index 0 leaves the
                // whole address as host.
                int colon = mAddress.lastIndexOf(':');
                if (colon > 0) {
                    host = mAddress.substring(0, colon);
                    try {
                        port = Integer.parseInt(mAddress.substring(colon + 1));
                    } catch (NumberFormatException e) {
                        LogManager.log(e, "Printer " + mAddress + " failed");
                        setConnected(false);
                        if (callback != null) {
                            callback.onError(e);
                        }
                        return;
                    }
                }
                // A new TCP client for each job; no connection stays open between jobs.
                final IComm comm = PaxGLComm.getInstance(getContext()).createTcpClient(host, port);
                comm.setConnectTimeout(CONNECT_TIMEOUT_MS);
                Exception failure = null;
                try {
                    comm.connect();
                    // The ESC/POS printer writes through commListener to this same connection,
                    // laid out for the printable width.
                    IExtPrinter printer = GLExtPrinter.createEscPosPrinter(commListener(comm), mPrintableWidth);
                    job.run(comm, printer);
                } catch (Exception e) {
                    failure = e;
                    LogManager.log(e, "Printer " + mAddress + " failed");
                } finally {
                    try {
                        comm.disconnect();
                    } catch (Exception e) {
                        LogManager.log(e, "Printer " + mAddress + " disconnect failed");
                    }
                }
                // The flag reflects only the outcome of the most recent job.
                setConnected(failure == null);
                if (callback != null) {
                    if (failure == null) {
                        callback.onSuccess(Printer.this);
                    } else {
                        callback.onError(failure);
                    }
                }
            }
        });
    }

    /**
     * Bridges the GL printer's I/O to the comm helper, rewrapping comm-helper exceptions as the
     * printer library's CommException with ERR_SEND or ERR_RECV.
     */
    private static ICommListener commListener(final IComm comm) {
        return new ICommListener() {
            @Override
            public void onSend(byte[] data) throws CommException {
                try {
                    comm.send(data);
                } catch (com.pax.gl.commhelper.exception.CommException e) {
                    throw new CommException(CommException.ERR_SEND, e);
                }
            }

            @Override
            public byte[] onRecv(int len) throws CommException {
                try {
                    return comm.recv(len);
                } catch (com.pax.gl.commhelper.exception.CommException e) {
                    throw new CommException(CommException.ERR_RECV, e);
                }
            }

            @Override
            public void onReset() {
                comm.reset();
            }
        };
    }

    private void setConnected(boolean connected) {
        // Broadcasts only on a change, so repeated successes or repeated failures stay quiet.
        if (mConnected != connected) {
            mConnected = connected;
            BroadcastManager.sendBroadcast(new Intent(CONNECTION_STATUS_CHANGED));
        }
    }

    // endregion

    private static Context getContext() {
        return ActivityManagerBase.getApplicationContext();
    }

    @Override
    public String toString() {
        // isDefaultPrinter reads Settings on every call.
        return String.format("Printer{%s, %s, %s, enabled=%s, pos=%s, kitchen=%s, default=%s}",
                mType, mName, mAddress, mEnabled, mPosPrinter, mKitchenPrinter, isDefaultPrinter());
    }
}
