/*
 * Ties the generic PaymentDevice to the shared PAX controller, offers a lazily created shared
 * instance, and starts the POSLink SDK for the application through initSdk. It also maps processor
 * codes to a small enum.
 */
package com.velmeren.Devices.PAX;

import android.text.TextUtils;

import com.pax.poslink.POSLinkAndroid;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.UI.RootPage.ICApplication;

public class PaxPaymentDevice extends PaymentDevice {

    // the processor behind the PAX terminal, given after "PX:" in the company's credit card merchant id
    public enum PaymentProcessor {
        Unknown(""),
        Tsys("TSYS");

        private final String mCode;

        PaymentProcessor(String code) {
            mCode = code;
        }

        /**
         * Compares the trimmed value case-insensitively with each code, skipping Unknown so its
         * empty code never matches: "tsys " gives Tsys, while empty or unrecognized text gives
         * Unknown.
         */
        public static PaymentProcessor fromString(String value) {
            if (TextUtils.isEmpty(value)) {
                return Unknown;
            }
            for (PaymentProcessor processor : values()) {
                if (processor != Unknown && processor.mCode.equalsIgnoreCase(value.trim())) {
                    return processor;
                }
            }
            return Unknown;
        }
    }

    private static PaxPaymentDevice sInstance;

    /**
     * synchronized so two threads can't each create an instance.
     */
    public static synchronized PaxPaymentDevice getInstance() {
        if (sInstance == null) {
            sInstance = new PaxPaymentDevice();
        }
        return sInstance;
    }

    private PaxPaymentDevice() {
        super(PaxDeviceController.getInstance());
    }

    public static void initSdk(ICApplication application) {
        POSLinkAndroid.init(application);
    }
}
