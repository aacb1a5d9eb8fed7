/*
 * Lists the peripheral-device settings pages, each with a title and icon string resource and the
 * fragment class that shows it. Most entries fix their fragment class when the enum is built. The
 * pin pad entry instead holds a selector that looks up the class from the current company's
 * merchant type on every getFragmentClass call, so the class follows the company and is null when
 * there is none. getAvailableSubPages reads the current kitchen display, customer display and
 * company and builds the ordered list of pages that those records and the app config allow.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachineFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CustomerDisplaySettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.EVIMSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.KitchenDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.LocalSyncSettingsFragment;

import java.util.ArrayList;
import java.util.List;

public enum PeripheralDevicesSettingsSubPage {
    CashMachine(CashMachineFragment.class, R.string.cash_machine, R.string.ic_local_atm),
    LocalSyncSettings(LocalSyncSettingsFragment.class, R.string.local_sync_server_settings, R.string.ic_share),
    Printers(PrintersFragment.class, R.string.printers, R.string.ic_print),
    KitchenDisplaySettings(KitchenDevicesFragment.class, R.string.kitchen_display_server_settings, R.string.ic_local_cafe),
    CustomerDisplaySettings(CustomerDisplaySettingsFragment.class, R.string.customer_display_server_settings, R.string.ic_desktop_windows),
    PinPadSettings(R.string.pinpad_settings, R.string.ic_phonelink_setup, new FragmentClassSelector() {
        @Override
        public Class<? extends SettingsSubPageFragment> getFragmentClass() {
            return getPinPadSettingsFragmentClass();
        }
    }),
    EVIMSettings(EVIMSettingsFragment.class, R.string.evim_settings, R.string.ic_compare_arrows);

    /**
     * Supplies a fragment class at call time rather than when the enum constant is built.
     */
    private interface FragmentClassSelector {
        Class<? extends SettingsSubPageFragment> getFragmentClass();
    }

    private Class<? extends SettingsSubPageFragment> mFragmentClass;
    private FragmentClassSelector mFragmentClassSelector;
    public int title;
    public int icon;

    /**
     * A selector, when set, wins over the stored class; for PinPadSettings mFragmentClass is null,
     * so the selector is its only source.
     */
    public Class<? extends SettingsSubPageFragment> getFragmentClass() {
        if (mFragmentClassSelector != null) {
            return mFragmentClassSelector.getFragmentClass();
        }
        return mFragmentClass;
    }

    PeripheralDevicesSettingsSubPage(Class<? extends SettingsSubPageFragment> fragmentClass, int title, int icon) {
        this.mFragmentClass = fragmentClass;
        this.title = title;
        this.icon = icon;
    }

    /**
     * Passes a null class so that getFragmentClass always falls through to the selector.
     */
    PeripheralDevicesSettingsSubPage(int title, int icon, FragmentClassSelector fragmentClassSelector) {
        this(null, title, icon);
        this.mFragmentClassSelector = fragmentClassSelector;
    }

    /**
     * Pages come in a fixed order: CashMachine when allowed, LocalSyncSettings and Printers
     * always, then kitchen, customer display, pin pad and EVIM as their checks pass. For example,
     * with no company and no displays the result is [LocalSyncSettings, Printers].
     */
    public static List<PeripheralDevicesSettingsSubPage> getAvailableSubPages() {
        ArrayList<PeripheralDevicesSettingsSubPage> result = new ArrayList<>();

        DBKitchenDisplay kitchenDisplay = DBKitchenDisplay.currentDisplay();
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        DBCompany company = DBCompany.currentCompany();

        // Each company-dependent flag tests companyExists first, and && short-circuits, so no
        // method is called on a null company.
        boolean companyExists = company != null;
        boolean showCashMachineSettings = Settings.isAppConfig("selfCheckout") && companyExists && company.enableSelfCheckout;
        boolean showKitchenDisplaySettings = kitchenDisplay != null && kitchenDisplay.isEnabled;
        boolean showCustomerDisplaySettings = customerDisplay != null && customerDisplay.isEnabled;
        boolean showKitchenDisplaySettingsForCompany = companyExists && company.getBusinessType().isFoodBusiness();
        boolean letShowPinPadSettings = companyExists && company.getMerchantType().hasPinPadNetworkSettings();
        boolean letShowEVIMSettings = companyExists && company.isGolfEnabled();

        if (showCashMachineSettings) {
            result.add(CashMachine);
        }

        result.add(LocalSyncSettings);
        result.add(Printers);

        // The kitchen page needs both an enabled kitchen display and a food business type.
        if (showKitchenDisplaySettings && showKitchenDisplaySettingsForCompany) {
            result.add(KitchenDisplaySettings);
        }

        if (showCustomerDisplaySettings) {
            result.add(CustomerDisplaySettings);
        }

        if (letShowPinPadSettings) {
            result.add(PinPadSettings);
        }

        if (letShowEVIMSettings) {
            result.add(EVIMSettings);
        }

        return result;
    }

    /**
     * Returns null when there is no current company, so callers of PinPadSettings.getFragmentClass
     * must handle null.
     */
    private static Class<? extends SettingsSubPageFragment> getPinPadSettingsFragmentClass() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        } else {
            return company.getMerchantType().getSettingsFragmentClass();
        }
    }
}
