/*
 * Keeps process-wide device state in static fields and picks devices from the current company and
 * settings. setup must run first: it stores the application context, starts the USB service and
 * then the display and sync links for this app's configuration. The payment device is chosen again
 * from the merchant type on each getDefaultPaymentDevice call. Printers gather in one shared list,
 * fed by the saved default address and by background network searches; getDefaultPrinter and the
 * search's merge step both hold the class lock while they check addresses and add.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.EPX.EpxDeviceController;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.SocketClient;
import com.velmeren.R;
import com.velmeren.UI.RootPage.ICApplication;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The devices this register works with, and the links and services that reach them. */
public final class DeviceManager {
    private static Context sContext;
    /**
     * CopyOnWriteArrayList lets readers such as getEnabledKitchenPrinters and logPrinters iterate
     * without the class lock while a search adds printers; each loop sees a snapshot.
     */
    private static final List<Printer> sPrinters = new CopyOnWriteArrayList<>();
    /**
     * Cached so the EPX case keeps the same PaymentDevice across calls; the other merchant types
     * overwrite it on every call.
     */
    private static PaymentDevice sDefaultPaymentDevice;
    private static CfdManager sCfdManager;

    public enum AssertionType {
        OrderEditingNotAllowed
    }

    /** A customer-facing display built into this device. */
    public interface CfdManager {
        void displayItemInfo(DBOrder order);

        void clear();
    }

    private DeviceManager() { }

    public static void setup(ICApplication application) {
        sContext = application.getApplicationContext();
        // A failure to start UsbService is only logged, and the links below are still started.
        try {
            sContext.startService(new Intent(sContext, UsbService.class));
        } catch (RuntimeException e) {
            LogManager.log(e, "USB service not started");
        }
        restartServicesIfNeeded();
    }

    /** Starts the links this kind of app serves (or stops them) as the settings now say. */
    public static void restartServicesIfNeeded() {
        // The first matching app configuration wins: a register starts both servers and local
        // sync, the display apps only connect their client, and any other configuration starts
        // nothing.
        if (Settings.isRegisterAppConfig()) {
            CustomerDisplayServer.getInstance().start();
            KitchenDisplayServer.getInstance().start();
            LocalSyncManager.getInstance().restartIfNeeded();
        } else if (Settings.isCustomerDisplayAppConfig()) {
            CustomerDisplayClient.getInstance().connect();
        } else if (Settings.isAppConfig("kitchenDisplay")) {
            KitchenDisplayClient.getInstance().connect();
        }
    }

    public static CfdManager getCfdManager() {
        return sCfdManager;
    }

    public static PaymentDevice getDefaultPaymentDevice() {
        DBCompany company = DBCompany.currentCompany();
        // No current company counts as Unknown, which ends in the null branch.
        DBCompany.MerchantType merchantType = company != null ? company.getMerchantType() : DBCompany.MerchantType.Unknown;
        if (merchantType == DBCompany.MerchantType.PAX) {
            sDefaultPaymentDevice = PaxPaymentDevice.getInstance();
        } else if (merchantType == DBCompany.MerchantType.EPX) {
            // A new EPX device is built only when none is cached or the cached one is the
            // PaxPaymentDevice or SquarePaymentDevice singleton, so repeated calls return the same
            // wrapper around EpxDeviceController's instance.
            if (sDefaultPaymentDevice == null || sDefaultPaymentDevice instanceof PaxPaymentDevice || sDefaultPaymentDevice instanceof SquarePaymentDevice) {
                sDefaultPaymentDevice = new PaymentDevice(EpxDeviceController.getInstance());
            }
        } else if (merchantType == DBCompany.MerchantType.Square || merchantType == DBCompany.MerchantType.SquareTerminal) {
            sDefaultPaymentDevice = SquarePaymentDevice.getInstance();
        } else {
            // Unknown and any other merchant type clear the cache, so a later EPX call builds a
            // fresh wrapper.
            sDefaultPaymentDevice = null;
        }
        return sDefaultPaymentDevice;
    }

    /**
     * Returns the first printer in list order that is both enabled and marked default; only when
     * there is none does it try the address saved under Printer.DEFAULT_PRINTER_KEY.
     */
    public static synchronized Printer getDefaultPrinter() {
        for (Printer printer : sPrinters) {
            if (printer.isEnabled() && printer.isDefaultPrinter()) {
                return printer;
            }
        }
        // the default printer saved in Settings under its address is restored once: while no known printer has it
        String address = Settings.getString(Printer.DEFAULT_PRINTER_KEY);
        if (android.text.TextUtils.isEmpty(address)) {
            return null;
        }
        // A known printer with the saved address that isn't an enabled default gives null instead
        // of a second entry for that address.
        for (Printer printer : sPrinters) {
            if (printer.getAddress().equals(address)) {
                return null;
            }
        }
        // The saved address serves as both name and address; only the literal "BUILT_IN" makes a
        // built-in printer, any other value a network one. It stays in the list even when
        // disabled, so the next call finds it known.
        Printer printer = new Printer("BUILT_IN".equals(address) ? Printer.Type.BUILT_IN : Printer.Type.NETWORK, address, address);
        sPrinters.add(printer);
        return printer.isEnabled() ? printer : null;
    }

    /** The printers this register knows, with the saved default one. */
    public static List<Printer> getPrinters() {
        // Called for its effect of adding the saved default to the list; the returned copy can't
        // change the shared list.
        getDefaultPrinter();
        return new ArrayList<>(sPrinters);
    }

    /**
     * Looks for the printers this register reaches and keeps the new ones: the PAX terminal's own printer when a PAX
     * terminal is set up (Settings › PIN pad), and the ESC/POS printers that answer on the printer port on the local
     * network. Then runs the callback on the main thread.
     */
    public static void searchPrinters(final Runnable callback) {
        // The search runs on its own thread named "PrinterSearch"; the built-in printer is offered
        // only for a current MerchantType.PAX company whose controller reports it is set up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Printer> found = new ArrayList<>();
                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getMerchantType() == DBCompany.MerchantType.PAX && PaxDeviceController.isSetUp()) {
                    found.add(new Printer(Printer.Type.BUILT_IN, LocalizationManager.getString(R.string.printer_built_in), null));
                }
                for (String address : SocketClient.searchLocalNetwork(Printer.DEFAULT_NETWORK_PORT)) {
                    found.add(new Printer(Printer.Type.NETWORK, address, address));
                }
                // Each found printer is compared by address with the list as it grows, so a
                // printer found twice in one search is added once and known printers keep their
                // state.
                synchronized (DeviceManager.class) {
                    for (Printer printer : found) {
                        boolean isKnown = false;
                        for (Printer known : sPrinters) {
                            isKnown |= known.getAddress().equals(printer.getAddress());
                        }
                        if (!isKnown) {
                            sPrinters.add(printer);
                        }
                    }
                }
                // The callback goes to the main thread after every search, also when nothing new
                // was found.
                new Handler(Looper.getMainLooper()).post(callback);
            }
        }, "PrinterSearch").start();
    }

    public static List<Printer> getEnabledKitchenPrinters() {
        List<Printer> printers = new ArrayList<>();
        for (Printer printer : sPrinters) {
            if (printer.isEnabled() && printer.isKitchenPrinter()) {
                printers.add(printer);
            }
        }
        return printers;
    }

    /**
     * True if at least one enabled kitchen printer exists or the kitchen display server lists a
     * connected device.
     */
    public static boolean hasConnectedKitchenDevices() {
        return !getEnabledKitchenPrinters().isEmpty()
                || !KitchenDisplayServer.getInstance().getConnectedDevices().isEmpty();
    }

    public static void logPrinters() {
        LogManager.log("Printers: %d", sPrinters.size());
        for (Printer printer : sPrinters) {
            LogManager.log("Printer %s at %s: enabled %s, default %s, kitchen %s, connected %s",
                    printer.getName(), printer.getDisplayAddress(), printer.isEnabled(),
                    printer.isDefaultPrinter(), printer.isKitchenPrinter(), printer.isConnected());
        }
    }

    public static void recordAnalyticsEvent(String event) {
        recordAnalyticsEvent(event, null);
    }

    public static void recordAnalyticsEvent(String event, String value) {
        // Only logs: event "Sale" with value "Card" gives "Analytics event: Sale (Card)", and a
        // null value adds nothing.
        LogManager.log("Analytics event: %s%s", event, value == null ? "" : " (" + value + ")");
    }

    public static void recordException(String message) {
        LogManager.log(message);
        // The exception is built here, so the report carries this call's stack trace and the
        // message alone.
        FirebaseCrashlytics.getInstance().recordException(new Exception(message));
    }

    /** Reports the error when the condition holds. */
    public static void assertError(boolean condition, AssertionType type) {
        // Unlike Java's assert, a true condition means the failure happened: it is logged with the
        // type's name and reported to Crashlytics as an IllegalStateException.
        if (condition) {
            LogManager.log(new Exception(type.name()), "Assertion failed");
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(type.name()));
        }
    }
}
