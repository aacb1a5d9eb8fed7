/*
 * Keeps the chosen scale vendor in Settings under its enum constant name and offers the list of
 * vendors with localized titles. Reading the choice maps an absent or unknown name to Generic.
 */
package com.velmeren.Devices.Scales;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Scale {

    private static final String VENDOR_TYPE_KEY = "SCALE_VENDOR_TYPE";

    public enum VendorType {
        Generic(R.string.scale_vendor_generic),
        Cas(R.string.scale_vendor_cas),
        Toledo(R.string.scale_vendor_toledo);

        private final int mTitleId;

        VendorType(int titleId) {
            mTitleId = titleId;
        }

        public static List<VendorType> getAllAvailable() {
            // Returns a fresh list on each call, so callers may change it without affecting the
            // others.
            return new ArrayList<>(Arrays.asList(values()));
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleId);
        }
    }

    public static VendorType getVendorType() {
        String saved = Settings.getString(VENDOR_TYPE_KEY);
        for (VendorType vendorType : VendorType.values()) {
            // Matching is by constant name, so renaming a constant makes a saved choice fall back
            // to Generic.
            if (vendorType.name().equals(saved)) {
                return vendorType;
            }
        }
        return VendorType.Generic;
    }

    public static void setVendorType(VendorType vendorType) {
        Settings.putString(VENDOR_TYPE_KEY, vendorType.name());
    }
}
