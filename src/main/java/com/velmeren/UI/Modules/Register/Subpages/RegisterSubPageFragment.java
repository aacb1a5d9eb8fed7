/*
 * Base class for register subpages, holding an order, a title resource and a badge count, and
 * reporting closing and badge changes to a listener cast to its own EventListener. Subclasses
 * close through notifyListenerOnCloseEvent, which hides the keyboard before notifying. The
 * lifecycle hooks do nothing here and can be overridden. The nested SubPage enum maps each subpage
 * to its fragment class and name resource, filters pages by availability and picks the home page
 * from settings.
 */
package com.velmeren.UI.Modules.Register.Subpages;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class RegisterSubPageFragment extends ICFragment {
    public static final int SUBPAGE_INDEX_NOT_FOUND = -1;
    private DBOrder mOrder;
    private int mTitleResId;
    /**
     * Starts at zero, so the first call that sets a non-zero count notifies the listener.
     */
    private int mBadgesCount = 0;

    public int getBadgesCount() {
        return mBadgesCount;
    }

    /**
     * Notifies only on an actual change; setting 2 twice in a row sends one notification, and the
     * listener receives the new value.
     */
    public void setBadgesCount(int count) {
        int prevCount = mBadgesCount;
        mBadgesCount = count;
        if (prevCount != count && getListener() != null) {
            getListener().onBadgeCountChanged(this, getBadgesCount());
        }
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public void setTitleResId(int titleResId) {
        mTitleResId = titleResId;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public interface EventListener extends ICFragment.EventListener {
        void onSubPageClosed(RegisterSubPageFragment subPageFragment);
        void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int newCount);
    }

    @Override
    public EventListener getListener() {
        return ((EventListener) super.getListener());
    }

    protected void notifyListenerOnCloseEvent() {
        // The keyboard is hidden before the listener check, so it goes down even when no listener
        // is set.
        hideKeyboard();

        if (getListener() != null) {
            getListener().onSubPageClosed(this);
        }
    }

    /**
     * No-op in the base class; subclasses may override this and the three hooks below.
     */
    public void resetToInitialState() {

    }

    public void selected() {

    }

    public void activated() {

    }

    public void didAppear() {

    }

    /**
     * Declaration order is the order of values(), which sets the order of getAllAvailable and the
     * search order of getSubPageForClass.
     */
    public enum SubPage  {
        Customers(RegisterCustomersListContainerFragment.class, R.string.app_name_customers),
        Products(InventoryFragment.class, R.string.register_subpage_inventory),
        /**
         * The only constant whose availability depends on the current company; the other two use
         * the default of true.
         */
        Walkin(WalkInRegisterSubpage.class, R.string.app_name_walk_in) {
            @Override
            public boolean isAvailable() {
                return DBWalkIn.isAvailableInCurrentCompany();
            }
        };

        public final Class<? extends RegisterSubPageFragment> subPageClass;
        public final int pageNameResId;

        private SubPage(Class<? extends RegisterSubPageFragment> subPageOject, int pageNameResId) {
            subPageClass = subPageOject;
            this.pageNameResId = pageNameResId;
        }

        @Override
        public String toString() {
            // Gives the localized page name rather than the constant name, so settings code must
            // use name(), as getAvailableHomePage does.
            return LocalizationManager.getString(pageNameResId);
        }

        public boolean isAvailable() {
            return true;
        }

        /**
         * For example, when walk-ins are unavailable in the current company, the result is
         * Customers then Products.
         */
        public static List<SubPage> getAllAvailable() {
            List<SubPage> pages = new ArrayList<>();
            for (SubPage page : SubPage.values()) {
                if (page.isAvailable()) {
                    pages.add(page);
                }
            }

            return pages;
        }

        public static SubPage getSubPageForClass(Class<? extends RegisterSubPageFragment> subPageClass) {
            for (SubPage subPage : SubPage.values()) {
                // Compares Class objects by identity, so only the exact registered class matches;
                // a subclass of one returns null.
                if (subPage.subPageClass == subPageClass) {
                    return subPage;
                }
            }
            return null;
        }

        public static SubPage getDefaultHomePage() {
            return Products;
        }

        public static SubPage getAvailableHomePage() {
            final SubPage defaultHomePage = getDefaultHomePage();
            // The stored setting is a constant name such as "Products", and the default home
            // page's name is used when nothing is stored.
            final String strValue = Settings.getString("REGISTER_HOME_PAGE", defaultHomePage.name());
            // valueOf is case-sensitive and throws IllegalArgumentException for a stored string
            // that is not a constant name.
            final SubPage homePage = SubPage.valueOf(strValue);
            // For example, a stored "Walkin" while walk-ins are unavailable falls back to
            // Products.
            return homePage.isAvailable() ? homePage : defaultHomePage;
        }
    }
}
