/*
 * Keeps a static registry of app modules, each pairing a Type with a page fragment class, a
 * localized description and an icon resource, and decides which of them the current company, app
 * configuration and employee permissions allow. The static initializer fills ALL_MODULES once, in
 * a fixed order. getEnabledModules filters that list through each module's isAvailable override
 * and caches the result until reloadEnabledModules clears it. The type lookups read that cached
 * list, so they reflect availability as it was when the cache was filled. Each module lazily
 * creates and holds one page fragment, which is dropped on reset or on company-switch and
 * session-restored broadcasts.
 */
package com.velmeren.Configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.BackOffice.BackOfficeFragment;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayFragment;
import com.velmeren.UI.Modules.Customers.CustomersFragment;
import com.velmeren.UI.Modules.Delivery.DeliveryModuleFragment;
import com.velmeren.UI.Modules.DeliveryMap.DeliveryMapFragment;
import com.velmeren.UI.Modules.EZTeePro.EZTeeProModuleFragment;
import com.velmeren.UI.Modules.HostView.HostViewFragment;
import com.velmeren.UI.Modules.KitchenDisplay.KitchenDisplayFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Pickup.PickupFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingModuleFragment;
import com.velmeren.UI.Modules.Settings.SettingsFragment;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetDialog;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetFragment;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;
import com.velmeren.UI.Modules.Walkin.WalkInModuleFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.WebViewBasedDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Module {
    public static final String ACTIVATE_MODULE_BROADCAST = "ACTIVATE_MODULE_BROADCAST";
    public static final String ACTIVATE_MODULE_KEY_FOR_TYPE = "ACTIVATE_MODULE_KEY_FOR_TYPE";
    public static final String ACTIVATE_MODULE_USER_INFO = "ACTIVATE_MODULE_USER_INFO";
    public static final String DISPLAY_LAST_SYNC_ERROR = "DISPLAY_LAST_SYNC_ERROR";

    /**
     * Filled by the static initializer; its order sets the order of the enabled list and so the
     * indices that getModuleIndex returns.
     */
    private static final List<Module> ALL_MODULES = new ArrayList<>();
    /**
     * Null means not yet computed; the next getEnabledModules call rebuilds it. Only the static
     * initializer and reloadEnabledModules set it back to null, so it never goes stale by itself.
     */
    private static ArrayList<Module> sEnabledModulesCache;
    /**
     * At most one page fragment per module, created on first request and reused until cleared.
     */
    private ModuleDetailFragment mModulePageFragment = null;

    public Type type;
    public int iconResourceId;
    public Class<? extends ModuleDetailFragment> fragmentClass;
    /**
     * Filled once in the constructor with the string LocalizationManager returns for the resource
     * id, and not refreshed afterwards.
     */
    private String descriptionKey;

    // Drops the cached page fragment when the company switches or the session is restored.
    private final BroadcastReceiver mSessionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike reset(), this drops the fragment without calling onModuleReset; the next
            // getModulePageFragment call builds a fresh instance.
            mModulePageFragment = null;
        }
    };

    /**
     * Creates the fragment by reflection, so fragmentClass needs an accessible no-argument
     * constructor. Any failure falls back to a plain ModuleDetailFragment, which is then cached
     * like a real page. For example, USER_PROFILE passes a null class, so newInstance throws, and
     * that module always gets the fallback page.
     */
    public ModuleDetailFragment getModulePageFragment() {
        if (mModulePageFragment == null) {
            try {
                mModulePageFragment = this.fragmentClass.newInstance();
            } catch (Exception e) {
                // Fall back to an empty page when the module fragment can't be created.
                mModulePageFragment = new ModuleDetailFragment();
                e.printStackTrace();
            }
        }
        return mModulePageFragment;
    }

    /**
     * Lets the live fragment clean up through onModuleReset before it is dropped, so the next
     * request creates a new one.
     */
    public void reset() {
        if (mModulePageFragment != null) {
            mModulePageFragment.onModuleReset();
        }
        mModulePageFragment = null;
    }

    public String getDescriptionKey() { return descriptionKey; }

    /**
     * Every module registers its own receiver. Because modules are built in the static
     * initializer, registration happens once per module when the class loads.
     */
    public Module(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int descriptionId, int iconResourceId) {
        this.type = type;
        this.fragmentClass = fragmentClass;
        this.descriptionKey = LocalizationManager.getString(descriptionId);
        this.iconResourceId = iconResourceId;

        BroadcastManager.observeBroadcasts(true, mSessionChangeReceiver, "COMPANY_WILL_SWITCH_EVENT", "SESSION_RESTORED_EVENT");
    }

    /**
     * Lets callers check for a page without triggering its creation.
     */
    public boolean isModulePageFragmentLoaded() {
        return mModulePageFragment != null;
    }

    /**
     * Forwards activation only to a fragment that already exists; it never creates one.
     */
    public void onActivated(){
        if (mModulePageFragment != null) {
            mModulePageFragment.onActivated();
        }
    }

    @Override
    public String toString() {
        // Returns the captured description rather than the Type's localized title, and it does not
        // use the getDescriptionKey override some modules define.
        return descriptionKey;
    }

    public abstract void showModuleFragmentInRootActivity(final RootActivity rootActivity, Map<String, Object> data);

    /**
     * Numeric ids are what fromId matches on. Several types share a title string: LINEAR and
     * RESTAURANT reuse the register title, and EZTEE_PRO reuses the tee sheet title. HELP and
     * LINEAR get no module in the static registry, so getModuleByType returns null for them.
     */
    public enum Type {
        USER_PROFILE(1, R.string.app_name_user_profile),
        REGISTER(2, R.string.app_name_register),
        CUSTOMERS(3, R.string.app_name_customers),
        BOOKING(4, R.string.app_name_booking),
        SETTINGS(5, R.string.app_name_settings),
        BACK_OFFICE(6, R.string.app_name_back_office),
        SELF_CHECKOUT(7, R.string.app_name_self_checkout),
        HELP(8, R.string.app_name_help),
        TIME_CLOCK(9, R.string.time_clock),
        WALK_IN(10, R.string.app_name_walk_in),
        CUSTOMER_DISPLAY(11, R.string.app_name_customer_display),
        KITCHEN_DISPLAY(12, R.string.app_name_kitchen_display),
        LINEAR(13, R.string.app_name_register),
        TABLE_VIEW(14, R.string.app_name_table_view),
        RESTAURANT(15, R.string.app_name_register),
        ORDERS(16, R.string.app_name_orders),
        TEE_SHEET(17, R.string.tee_sheet),
        EZTEE_PRO(18, R.string.tee_sheet),
        SELF_ORDERING(19, R.string.app_name_self_ordering),
        DELIVERY(20, R.string.delivery),
        DELIVERY_MAP(21, R.string.delivery_map),
        DELIVERY_PICKUP_ORDERS(22, R.string.pick_up);

        public int id;
        public int titleId;

        Type(int id, int titleId) {
            this.id = id;
            this.titleId = titleId;
        }

        @Override
        public String toString() {
            // Looks the title up on every call instead of caching it.
            return LocalizationManager.getString(titleId);
        }

        /**
         * Scans the values linearly. An unknown id falls back to REGISTER: fromId(13) returns
         * LINEAR, while fromId(99) returns REGISTER.
         */
        public static Type fromId(int id) {
            for (Type type : Type.values()) {
                if (id == type.id) {
                    return type;
                }
            }

            return REGISTER;
        }

        /**
         * A missing company is treated as Retail. A FullServiceRestaurant gets [TABLE_VIEW,
         * REGISTER, ORDERS, CUSTOMERS]; every other business type gets the last three. The result
         * is not checked against the enabled modules.
         */
        public static List<Type> getDefaultTypes() {
            List<Type> result = new ArrayList<>();

            DBCompany company = DBCompany.currentCompany();
            DBCompany.BusinessType businessType = (company == null ? DBCompany.BusinessType.Retail : company.getBusinessType());
            if (businessType == DBCompany.BusinessType.FullServiceRestaurant) {
                result.add(TABLE_VIEW);
            }
            result.add(REGISTER);
            result.add(ORDERS);
            result.add(CUSTOMERS);
            return result;
        }
    }

    /**
     * Must be called whenever an input to isAvailable changes, because nothing else invalidates
     * the cache.
     */
    public static void reloadEnabledModules() {
        setEnabledModulesCache(null);
    }

    private static void addItem(Module item) {
        ALL_MODULES.add(item);
    }

    private static ArrayList<Module> getEnabledModulesCache() {
        return sEnabledModulesCache;
    }

    private static void setEnabledModulesCache(ArrayList<Module> enabledModulesCache) {
        sEnabledModulesCache = enabledModulesCache;
    }

    /**
     * Resets every registered module, whether or not it is currently enabled.
     */
    public static void resetAll() {
        for(Module module : ALL_MODULES) {
            module.reset();
        }
    }

    /**
     * Redirects REGISTER to RESTAURANT when REGISTER is not enabled but RESTAURANT is. For
     * example, with a QuickServiceRestaurant company REGISTER's availability check fails, so if
     * RESTAURANT passes, RESTAURANT is returned. Every other type comes back unchanged.
     */
    public static Type getTypeForCompany(Module.Type type) {
        switch (type) {
            case REGISTER:
                if (getModuleByType(type) == null && getModuleByType(Module.Type.RESTAURANT) != null) {
                    return Module.Type.RESTAURANT;
                }
                break;
            case ORDERS:
            case TABLE_VIEW:
            case RESTAURANT:
            case USER_PROFILE:
            default:
                break;
        }
        return type;
    }

    /**
     * Base availability that the registry overrides combine, with their own conditions, through &
     * or &&.
     */
    public boolean isAvailable() {return true;}

    /**
     * Returns the cached list itself, so a caller that modifies it also changes what later lookups
     * see.
     */
    public static List<Module> getEnabledModules() {
        if (getEnabledModulesCache() != null) {
            return getEnabledModulesCache();
        }
        ArrayList<Module> result = new ArrayList<>();
        for (Module item : ALL_MODULES) {
            if (item.isAvailable()) {
                result.add(item);
            }
        }
        setEnabledModulesCache(result);
        return result;
    }

    public static Module getModuleByType(Module.Type type) {
        int moduleIndex = getModuleIndex(type);
        // The index refers to the enabled list, so get() reads from the same cached list that
        // getModuleIndex searched.
        return (moduleIndex != -1) ? getEnabledModules().get(moduleIndex) : null;
    }

    public static int getModuleIndex(Module.Type type) {
        List<Module> modules = getEnabledModules();
        for (Module module : modules) {
            if (module.type == type) {
                // Returns the position of the first enabled module with this type, or -1 below
                // when that type is not enabled.
                return modules.indexOf(module);
            }
        }

        return -1;
    }

    static {
        // Registered with no fragment class, so its page is always the fallback
        // ModuleDetailFragment.
        Module replaceModule = new ReplaceModule(Type.USER_PROFILE, null, R.string.app_name_user_profile, R.string.ic_person);
        ALL_MODULES.add(replaceModule);

        replaceModule = new ReplaceModule(Type.REGISTER, RegisterFragment.class, R.string.app_name_register, R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                final DBCompany company = DBCompany.currentCompany();

                // The non-short-circuit & evaluates every operand, including the permission
                // lookup. Permission 68 is also required by RESTAURANT and DELIVERY_MAP.
                boolean result = super.isAvailable() & Settings.isCheckoutCapableAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(68);

                // Excludes QuickServiceRestaurant, Timeshare and FullServiceRestaurant, and
                // applies when there is no company. RESTAURANT accepts only the two restaurant
                // types, so REGISTER and RESTAURANT are never enabled together, and a Timeshare
                // company gets neither. getTypeForCompany depends on this split.
                result &= (company != null && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant
                        && company.getBusinessType() != DBCompany.BusinessType.Timeshare && company.getBusinessType() != DBCompany.BusinessType.FullServiceRestaurant);

                return result;
            }
        };
        ALL_MODULES.add(replaceModule);

        replaceModule = new ReplaceModule(Type.TABLE_VIEW, HostViewFragment.class, R.string.app_name_table_view, R.string.ic_restaurant) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();

                boolean result = super.isAvailable() & Settings.isRegisterAppConfig()
                        & DBEmployee.hasPermissionForCurrentUser(334);

                // TABLE_VIEW applies only to FullServiceRestaurant, which matches the extra
                // default type that getDefaultTypes adds for that business.
                result &= (company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant);

                return result;
            }
        };
        ALL_MODULES.add(replaceModule);

        replaceModule = new ReplaceModule(Type.RESTAURANT, RestaurantFragment.class, R.string.app_name_register, R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                final DBCompany company = DBCompany.currentCompany();

                boolean result = super.isAvailable() & Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(68);

                // Accepts exactly the two restaurant types that REGISTER's check rejects.
                result &= (company != null && (company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant
                        || company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant));

                return result;
            }
        };
        ALL_MODULES.add(replaceModule);

        replaceModule = new ReplaceModule(Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, R.string.ic_receipt) {
            @Override
            public boolean isAvailable() {
                // ORDERS and DELIVERY_PICKUP_ORDERS both require permission 69.
                return super.isAvailable() & Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(69);
            }

            @Override
            public String getDescriptionKey() {
                // Decided on each call: restaurant businesses keep the captured orders
                // description, and all others get the tickets string.
                if (DBCompany.getCurrentBusinessType().isRestaurant()) {
                    return super.getDescriptionKey();
                } else {
                    return LocalizationManager.getString(R.string.tickets);
                }
            }
        };
        ALL_MODULES.add(replaceModule);

        replaceModule = new ReplaceModule(Type.DELIVERY_PICKUP_ORDERS, PickupFragment.class, R.string.pick_up, R.string.ic_traffic) {
            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable() & Settings.isRegisterAppConfig();
                DBCompany company = DBCompany.currentCompany();
                // Also requires the company to have store pickup enabled; with no company the
                // check fails.
                result &= (company != null && company.enableStorePickup);
                result &= DBEmployee.hasPermissionForCurrentUser(69);
                return result;
            }
        };
        ALL_MODULES.add(replaceModule);

        replaceModule = new ReplaceModule(Type.CUSTOMERS, CustomersFragment.class, R.string.app_name_customers, R.string.ic_people) {
            @Override
            public boolean isAvailable() {
                return super.isAvailable() & Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(15);
            }
        };
        ALL_MODULES.add(replaceModule);

        // The description uses app_name_delivery_map, while the DELIVERY_MAP type's own title uses
        // delivery_map.
        Module fullscreenDialogModule = new FullscreenDialogModule(Type.DELIVERY_MAP, DeliveryMapFragment.class,
                R.string.app_name_delivery_map, R.string.ic_map) {
            @Override
            public boolean isAvailable() {
                final boolean result = super.isAvailable() & Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(68);

                final DBCompany company = DBCompany.currentCompany();

                // Also requires the company to have delivery zones.
                return result & (company != null && company.hasDeliveryZones);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new DialogFragment();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        // The variable name does not match its contents; it holds a ReplaceModule, as do the later
        // assignments to it. Time clock requires a checkout-capable config and permission 358.
        Module linearModule = new ReplaceModule(Type.TIME_CLOCK, TimeClockFragment.class, R.string.time_clock, R.string.ic_schedule) {
            @Override
            public boolean isAvailable() {
                return super.isAvailable() & Settings.isCheckoutCapableAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(358);
            }
        };
        ALL_MODULES.add(linearModule);

        linearModule = new ReplaceModule(Type.BOOKING, BookingFragment.class, R.string.app_name_booking, R.string.ic_event) {
            @Override
            public boolean isAvailable() {
                final DBCompany company = DBCompany.currentCompany();

                // Requires bookingEnabled, and the check below also rules out
                // QuickServiceRestaurant companies.
                boolean result = super.isAvailable() & Settings.isRegisterAppConfig() & (company != null && company.bookingEnabled) &
                        DBEmployee.hasPermissionForCurrentUser(70);

                result &= (company != null && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant);

                return result;
            }
        };
        ALL_MODULES.add(linearModule);

        linearModule = new ReplaceModule(Type.SETTINGS, SettingsFragment.class, R.string.app_name_settings, R.string.ic_settings) {
            @Override
            public boolean isAvailable() {
                // Skips super.isAvailable and depends only on the app config. DELIVERY requires
                // the "delivery" config, so SETTINGS and DELIVERY are never enabled together.
                return !Settings.isAppConfig("delivery");
            }
        };
        ALL_MODULES.add(linearModule);

        fullscreenDialogModule = new FullscreenDialogModule(Type.BACK_OFFICE, BackOfficeFragment.class,
                R.string.app_name_back_office, R.string.ic_cloud) {
            @Override
            public boolean isAvailable() {
                return super.isAvailable() & Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(173);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new WebViewBasedDialog();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        fullscreenDialogModule = new FullscreenDialogModule(Type.TEE_SHEET, TeeSheetFragment.class,
                R.string.tee_sheet, R.string.ic_golf_course) {
            @Override
            public boolean isAvailable() {
                final DBEmployee currentUser = DBEmployee.getCurrentUser();
                final DBCompany company = DBCompany.currentCompany();
                // The inner && stops the Settings check when super fails, while the outer & still
                // evaluates the user and company conditions. Requires a logged-in user, golf
                // enabled and the WebTeeSheet type; EZTEE_PRO requires EZTeeProDesktop, so at most
                // one tee sheet module is enabled.
                return (super.isAvailable() && Settings.isRegisterAppConfig()) &
                        (currentUser != null && company != null && company.isGolfEnabled() &&
                                company.getTeeSheetType() == DBCompany.TeeSheetType.WebTeeSheet);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new TeeSheetDialog();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        linearModule = new ReplaceModule(Type.EZTEE_PRO, EZTeeProModuleFragment.class, R.string.tee_sheet, R.string.ic_golf_course) {
            @Override
            public boolean isAvailable() {
                final DBEmployee currentUser = DBEmployee.getCurrentUser();
                final DBCompany company = DBCompany.currentCompany();
                return (super.isAvailable() && Settings.isRegisterAppConfig()) &
                        (currentUser != null && company != null && company.isGolfEnabled() &&
                                company.getTeeSheetType() == DBCompany.TeeSheetType.EZTeeProDesktop);
            }
        };
        ALL_MODULES.add(linearModule);

        linearModule = new ReplaceModule(Type.DELIVERY, DeliveryModuleFragment.class, R.string.delivery, R.string.ic_receipt) {
            @Override
            public boolean isAvailable() {
                // Shown only in the "delivery" app config, the opposite of SETTINGS.
                return super.isAvailable() & Settings.isAppConfig("delivery");
            }
        };
        ALL_MODULES.add(linearModule);

        fullscreenDialogModule = new FullscreenDialogModule(Type.SELF_CHECKOUT, SelfCheckoutFragment.class,
                R.string.app_name_self_checkout, R.string.ic_desktop_mac) {

            @Override
            public String getPageTitle() {
                final DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
                if (selfCheckout != null && !TextUtils.isEmpty(selfCheckout.applicationTitle)) {
                    return selfCheckout.applicationTitle;
                }

                return super.getPageTitle();
            }

            @Override
            public boolean isAvailable() {
                final DBCompany company = DBCompany.currentCompany();
                // Requires both the "selfCheckout" app config and the company's self-checkout
                // flag.
                boolean result = super.isAvailable() & Settings.isAppConfig("selfCheckout");
                result &= company != null && company.enableSelfCheckout;

                return result;
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new SelfCheckoutFragment.DialogFragment();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        fullscreenDialogModule = new FullscreenDialogModule(Type.WALK_IN, WalkInModuleFragment.class,
                R.string.app_name_walk_in, R.string.ic_directions_walk) {
            @Override
            public boolean isAvailable() {
                // Depends only on the "walkin" app config, skipping super.isAvailable.
                return Settings.isAppConfig("walkin");
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.ClosableCustomerFacingDialogFragment();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        fullscreenDialogModule = new FullscreenDialogModule(Type.CUSTOMER_DISPLAY, CustomerDisplayFragment.class,
                R.string.app_name_customer_display, R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                // Depends only on the customer display app config.
                return Settings.isCustomerDisplayAppConfig();
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.LogOutableCustomerFacingDialogFragment();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        // The title is chosen once, at class initialization, from the business type at that
        // moment. The constructor captures the description then, so a later company switch does
        // not change it.
        int kitchenDisplayTitleId = R.string.app_name_kitchen_display_retail;
        if (DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            kitchenDisplayTitleId = R.string.app_name_kitchen_display;
        }
        fullscreenDialogModule = new FullscreenDialogModule(Type.KITCHEN_DISPLAY, KitchenDisplayFragment.class,
                kitchenDisplayTitleId, R.string.ic_local_shipping) {
            @Override
            public boolean isAvailable() {
                // Depends only on the "kitchenDisplay" app config.
                return Settings.isAppConfig("kitchenDisplay");
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.LogOutableDialogFragment();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        fullscreenDialogModule = new FullscreenDialogModule(Type.SELF_ORDERING, SelfOrderingModuleFragment.class,
                R.string.app_name_self_ordering, R.string.ic_desktop_mac) {

            @Override
            public String getPageTitle() {
                // Always uses the self-ordering string, with no per-record title as SELF_CHECKOUT
                // has.
                return LocalizationManager.getString(R.string.app_name_self_ordering);
            }

            @Override
            public boolean isAvailable() {
                final DBCompany company = DBCompany.currentCompany();
                // Checks the same enableSelfCheckout flag as SELF_CHECKOUT but no app config, so
                // it can appear in any configuration where that flag is set.
                boolean result = super.isAvailable();
                result &= company != null && company.enableSelfCheckout;

                return result;
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.ClosableCustomerFacingDialogFragment();
            }
        };
        ALL_MODULES.add(fullscreenDialogModule);

        // Leaves the cache empty after registration, so the first getEnabledModules call builds
        // the list from the complete registry.
        setEnabledModulesCache(null);
    }
}
