/*
 * Shows one customer's header above a tab strip whose tabs map to eight sub-page fragments, and
 * carries out the actions picked from the customer menu. Sub-pages are created once, in
 * *_TAB_POSITION order. Each rebuild adds only the tabs that the form-field settings and the
 * company allow, and tags each tab with its sub-page index; the pager adapter and the pending-tab
 * selection read that tag back. setCustomer, onResume and data-change broadcasts all lead into the
 * header refresh and the tab rebuild. House-account actions chain through two mode fields: a
 * failed lookup syncs the customer, creates the account, then replays the requested action.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerBonuses.AddBonusAmountTask;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerAppointmentsSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDiscountsProgressFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerInfoFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerMembershipsSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerNotesFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerOrderItemsFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerPrepaidPackagesSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerReceiptsFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerSubPageFragment;
import com.velmeren.UI.Modules.Customers.Edit.SubContactEditDialog;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CustomerDetailFragment extends ICFragment implements HouseAccountTask.HouseAccountCompletionListener,
        SingleCustomerPutTask.OnFinishListener, CustomerMenuPopUpWindow.EventListener, CustomerNotesListFragment.EventListener
{
    /**
     * Each constant is both a sub-page's index in mSubPages, fixed by the add order in
     * setupSubPages, and the tag put on its tab. Changing one order without the other makes tabs
     * open the wrong page.
     */
    public static final int INFO_TAB_POSITION = 0;
    public static final int RECEIPT_TAB_POSITION = 1;
    public static final int ORDER_ITEMS_POSITION = 2;
    public static final int NOTES_TAB_POSITION = 3;
    public static final int APPOINTMENTS_TAB_POSITION = 4;
    public static final int MEMBERSHIPS_TAB_POSITION = 5;
    public static final int PACKAGES_TAB_POSITION = 6;
    public static final int DISCOUNTS_PROGRESS_TAB_POSITION = 7;

    /**
     * Callbacks for the host. getListener casts the stored listener to this type, so the host must
     * implement it to receive order items created by a house-account load.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);

        void showCustomerDetails(DBCustomer customer);
    }

    private View mView;
    private View mMenuButton;
    private ViewGroup mCustomerCreditLayout;
    private TextView mCustomerNameTextView;
    private TextView mCustomerCreditTextView;
    private TextView mCustomerPhoneTextView;
    private TextView mCustomerCreditTitleTextView;
    private TextView mCustomerRewardTextView;
    private ViewGroup mCustomerRewardLayout;
    private ImageTextPlaceholderView mCustomerIcon;

    private TabLayout mTabLayout;
    private ICViewPager mViewPager;

    private CustomerEditFormHelper mEditFormHelper;

    /**
     * The operation of the house-account request in flight. onHouseAccountRequestCompleted reads
     * it to decide how to treat the response.
     */
    private HouseAccountFragment.FormMode mHouseAccountMode;
    /**
     * The action the user asked for, kept so that a successful account creation can replay it
     * (load money or show the balance).
     */
    private HouseAccountFragment.FormMode mPreviousHouseAccountMode;

    private DBCustomer mCustomer;

    /**
     * Sub-page fragments in tab-position order. setupSubPages fills the list once and it lives as
     * long as the fragment, so setCustomer reaches every page, whether its tab is shown or not.
     */
    private List<CustomerSubPageFragment> mSubPages = new ArrayList<>();
    /**
     * When true, the tab strip is hidden but the pager is still rebuilt, so the current page keeps
     * showing without tabs.
     */
    private boolean mHideSubPagesTabs = false;
    /**
     * Sub-page index (a *_TAB_POSITION value) to select once a tab with that tag exists; null
     * means no request is pending. selectInitialTab clears it only on a match, so a request for a
     * hidden page stays pending across rebuilds.
     */
    private Integer mTabToSelectIndex = null;

    public List<CustomerSubPageFragment> getSubPages() {
        return mSubPages;
    }

    public Integer getTabToSelectIndex(){
       return mTabToSelectIndex;
    }

    public void setTabToSelectIndex(Integer index){
        mTabToSelectIndex = index;
    }

    /**
     * Applies the flag at once. Before the view exists, updateTabsSettings returns early and the
     * flag takes effect on the next rebuild.
     */
    public void hideSubPagesTabs(boolean hide) {
        mHideSubPagesTabs = hide;
        updateTabsSettings();
    }

    /**
     * Rebuilds the tab strip and the pager from scratch. It needs both the inflated view and a
     * customer; without either, the previous tabs stay as they were.
     */
    private void updateTabsSettings() {
        if (mTabLayout == null) return;
        DBCustomer customer = getCustomer();
        if (customer == null) return;

        mTabLayout.setVisibility(mHideSubPagesTabs ? View.GONE : View.VISIBLE);

        DBCompany company = DBCompany.currentCompany();
        // Sub-contacts, meaning customers with a parent, get no receipts, memberships, packages or
        // discount-progress tabs.
        boolean isTopLevelCustomer = !customer.hasParent();

        // A missing settings row hides its tab, and further down it makes the tab title fall back
        // to a localized default.
        DBFormFieldSettings notesSettings = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Notes.getDescriptorId(), 0);
        DBFormFieldSettings appointmentsSettings  = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Appointments.getDescriptorId(),0);
        DBFormFieldSettings receiptsSettings = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Receipts.getDescriptorId(),0);

        boolean showNotesTab = notesSettings != null && notesSettings.show;
        boolean showReceiptsTab = isTopLevelCustomer && receiptsSettings != null && receiptsSettings.show;
        // Order items use the receipts visibility setting but, unlike receipts, are also shown for
        // sub-contacts.
        boolean showOrderItemsTab = receiptsSettings != null && receiptsSettings.show;
        // Appointments also need the register app configuration and, below, a company with booking
        // enabled that is not a quick-service restaurant. With no current company that company
        // check is skipped, while memberships and packages stay hidden.
        boolean showAppointmentsTab = (appointmentsSettings != null && appointmentsSettings.show) & Settings.isRegisterAppConfig();
        boolean showMembershipsTab = false;
        boolean showDiscountsProgressTab = isTopLevelCustomer && !DBDiscount.getDiscountsWithProgressTrackingEnabled().isEmpty();
        boolean showPackagesTab = false;

        if (company != null) {
            showAppointmentsTab &= company.bookingEnabled & company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant;
            showMembershipsTab = isTopLevelCustomer && company.enableMembership;
            showPackagesTab = isTopLevelCustomer && company.enableKitPrepaidPackage;
        }

        // The adapter is detached before the tabs are emptied and refilled. getCount and getItem
        // both read mTabLayout, so the new adapter is attached only after every tab is in place.
        mViewPager.setAdapter(null);
        mTabLayout.removeAllTabs();

        String receiptsTabName = receiptsSettings == null ? LocalizationManager.getString(R.string.register_receipts) : receiptsSettings.name;
        String notesTabName = notesSettings == null ? LocalizationManager.getString(R.string.notes) : notesSettings.name;
        String appointmentsTabName = appointmentsSettings == null ? LocalizationManager.getString(R.string.appointments) : appointmentsSettings.name;

        // Tabs are added in position order and skipped when disabled, so a tab's index and its
        // sub-page index differ once any tab is hidden. For example, with receipts and order items
        // hidden, tab 1 is Notes with tag 3.
        initTab(INFO_TAB_POSITION, R.string.ic_person, LocalizationManager.getString(R.string.info), true);
        initTab(RECEIPT_TAB_POSITION, R.string.ic_receipt, receiptsTabName, showReceiptsTab);
        initTab(ORDER_ITEMS_POSITION, R.string.ic_library_books, LocalizationManager.getString(R.string.register_subpage_orders_item), showOrderItemsTab);
        initTab(NOTES_TAB_POSITION, R.string.ic_description, notesTabName, showNotesTab);
        initTab(APPOINTMENTS_TAB_POSITION, R.string.ic_event, appointmentsTabName, showAppointmentsTab);
        initTab(MEMBERSHIPS_TAB_POSITION, R.string.ic_card_membership, LocalizationManager.getString(R.string.memberships),  showMembershipsTab);
        initTab(PACKAGES_TAB_POSITION, R.string.ic_card_membership, LocalizationManager.getString(R.string.prepaid_orders), showPackagesTab);
        initTab(DISCOUNTS_PROGRESS_TAB_POSITION, R.string.ic_loyalty, LocalizationManager.getString(R.string.discounts_progress), showDiscountsProgressTab);

        mViewPager.setAdapter(new PageAdapter(getChildFragmentManager()));
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    /**
     * Passes the customer to every sub-page, then refreshes. If the customer is the same one,
     * matched by mobileId, only the header is refreshed and the tabs and selection are kept. A
     * different customer, or null on either side, queues tab 0 and runs the full refresh.
     */
    public void setCustomer(DBCustomer customer) {
        DBCustomer oldCustomer = mCustomer;

        // When both customers exist, the old customer's mobileId must be non-null, since equals is
        // called on it.
        boolean sameCustomer = oldCustomer != null && customer != null && oldCustomer.mobileId.equals(customer.mobileId);
        mCustomer = customer;

        for (CustomerSubPageFragment subPage : getSubPages()) {
            subPage.setCustomer(mCustomer);
        }

        if (sameCustomer) {
            invalidateView();
        } else {
            setTabToSelectIndex(0);
            invalidateViewAndSelectInitialTab();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sub-pages are built here rather than in onCreateView, so one set serves every view the
        // fragment creates.
        super.onCreate(savedInstanceState);
        setupSubPages();

        mEditFormHelper = new CustomerEditFormHelper(getNavigationFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and handed back when the fragment's view is created again.
        // Only a refresh is needed then, so the view lookups below run once.
        if (mView != null) {
            invalidateViewAndSelectInitialTab();
            return mView;
        }
        mView = inflater.inflate(R.layout.fragment_customer_detail, container, false);

        mCustomerCreditLayout = (ViewGroup) mView.findViewById(R.id.customer_credit_layout);
        mCustomerNameTextView = (TextView) mView.findViewById(R.id.customer_detail_name);
        mCustomerPhoneTextView = (TextView) mView.findViewById(R.id.customer_phone);
        mCustomerCreditTitleTextView = (TextView) mView.findViewById(R.id.customer_credit_title);
        mCustomerCreditTextView = (TextView) mView.findViewById(R.id.customer_credit);
        mCustomerRewardLayout = (ViewGroup) mView.findViewById(R.id.customer_reward_layout);
        mCustomerRewardTextView = (TextView) mView.findViewById(R.id.customer_reward);
        mCustomerIcon = (ImageTextPlaceholderView) mView.findViewById(R.id.customer_detail_icon);
        mMenuButton = mView.findViewById(R.id.customer_menu);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomerMenu();
            }
        });

        mTabLayout = (TabLayout) mView.findViewById(R.id.customer_detail_tab_layout);
        mViewPager = (ICViewPager) mView.findViewById(R.id.pager);

        // Only tab selection is wired to the pager here. Nothing in this class moves the selected
        // tab when the pager changes page.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        invalidateViewAndSelectInitialTab();

        return mView;
    }

    /**
     * Opens the menu anchored to the menu button. The negative y offset, equal to the button's
     * height, places the pop-up's top at the button's top instead of below it.
     */
    private void showCustomerMenu() {
        CustomerMenuPopUpWindow popUpWindow = new CustomerMenuPopUpWindow(getActivity(), getCustomer());
        popUpWindow.setListener(this);
        popUpWindow.showAsDropDown(mMenuButton, 0, -mMenuButton.getHeight());
    }

    /**
     * Adds one sub-page per *_TAB_POSITION, in that same order, so the list index equals the tab
     * tag. The Info and Notes pages report back to this fragment. The final loop covers a customer
     * set before onCreate, when the list was still empty and setCustomer had no pages to pass it
     * to.
     */
    private void setupSubPages() {
        CustomerInfoFragment customerInfoFragment = new CustomerInfoFragment();
        customerInfoFragment.setListener(this);
        getSubPages().add(customerInfoFragment);

        CustomerReceiptsFragment customerReceiptFragment = new CustomerReceiptsFragment();
        getSubPages().add(customerReceiptFragment);

        CustomerOrderItemsFragment customerOrderItemsFragment = new CustomerOrderItemsFragment();
        getSubPages().add(customerOrderItemsFragment);

        CustomerNotesFragment customerHistoryFragment = new CustomerNotesFragment();
        customerHistoryFragment.setNotesListener(this);
        customerHistoryFragment.setListener(this);
        getSubPages().add(customerHistoryFragment);

        CustomerAppointmentsSubFragment customerAppointmentsSubFragment = new CustomerAppointmentsSubFragment();
        getSubPages().add(customerAppointmentsSubFragment);

        CustomerMembershipsSubFragment customerMembershipsSubFragment = new CustomerMembershipsSubFragment();
        getSubPages().add(customerMembershipsSubFragment);

        CustomerPrepaidPackagesSubFragment customerPrepaidPackagesSubFragment = new CustomerPrepaidPackagesSubFragment();
        getSubPages().add(customerPrepaidPackagesSubFragment);

        CustomerDiscountsProgressFragment customerDiscountsProgressFragment = new CustomerDiscountsProgressFragment();
        getSubPages().add(customerDiscountsProgressFragment);

        for (CustomerSubPageFragment subPage : getSubPages()) {
            subPage.setCustomer(getCustomer());
        }
    }

    /**
     * Adds a tab only when it is enabled; a tab whose custom view is null is dropped without
     * notice. The tag records the sub-page index, so the adapter and the selection logic find the
     * page however many tabs come before it.
     */
    protected void initTab(int position, int icon, String description, boolean enabled) {
        if (!enabled) {
            return;
        }
        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setCustomView(R.layout.tab_customer_details);

        View tabCustomView = tab.getCustomView();
        if (tabCustomView == null) return;

        MaterialGlyphView tabIcon = (MaterialGlyphView) tabCustomView.findViewById(R.id.tab_icon);
        TextView tabTitle =  (TextView) tabCustomView.findViewById(R.id.tab_name);

        tabIcon.setText(icon);
        tabTitle.setText(description);
        tab.setTag(position);
        mTabLayout.addTab(tab);
    }

    /**
     * Pager adapter over the visible tabs only. Its count is the tab count, and each position
     * resolves to a sub-page through that tab's tag.
     */
    final class PageAdapter extends FragmentStatePagerAdapter {
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The tab tag holds the sub-page index, since hidden tabs are skipped
            Integer tabPosition = (Integer) mTabLayout.getTabAt(position).getTag();
            return getSubPages().get(tabPosition);
        }

        @Override
        public int getCount() {
            return mTabLayout.getTabCount();
        }

        /**
         * No pager state is saved, so the page fragments are not restored from a saved bundle. The
         * pages are the long-lived instances held in mSubPages.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onResume() {
        // A full refresh on every resume picks up changes to the customer or the settings made
        // while the fragment was away, and applies any pending tab request.
        super.onResume();

        invalidateViewAndSelectInitialTab();
    }

    /**
     * Listens for user-permission changes, which affect how personal info is masked, and for
     * changes to companies, customers and form-field settings.
     */
    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);

        IntentActionsGroup actionsGroup = new IntentActionsGroup();
        actionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        actionsGroup.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class),
                SyncableEntity.getDataDidChangeEventName(DBFormFieldSettings.class));

        BroadcastManager.observeBroadcasts(enable, mModulesRelatedDataDidChangeReceiver, actionsGroup.toArray());
    }

    /**
     * While a customer is shown, setting the same object again takes the same-customer path in
     * setCustomer. Broadcasts therefore push the customer to the sub-pages and refresh the header,
     * but leave the tab strip as it was.
     */
    private BroadcastReceiver mModulesRelatedDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCustomer(getCustomer());
        }
    };

    public void resetToInitialState() {
        // Only scrolls the root view back to the top. The tabs and the customer are left
        // untouched.
        if (getView() != null) {//scroll to the top
            getView().scrollTo(0, 0);
        }
    }

    /**
     * Refreshes the header from the current customer. With no customer the whole view is hidden
     * and the navigation done button is disabled. The text fields are filled only when a current
     * company also exists.
     */
    private void invalidateView() {
        if (mView == null) {
            return;
        }
        DBCustomer customer = getCustomer();
        DBCompany company = DBCompany.currentCompany();

        boolean enabled = customer != null;
        mView.setVisibility(enabled ? View.VISIBLE : View.GONE);

        Button doneButton = getNavigationItem().getRightButton();
        if (doneButton != null) {
            doneButton.setEnabled(customer != null);
        }
        if (enabled && company != null) {

            // Names and contact info are masked unless the current user holds the permission
            // checked here.
            boolean hidePersonalInfo = !DBEmployee.hasPermissionForCurrentUser(15);
            mCustomerNameTextView.setText(customer.getFullName(hidePersonalInfo));

            mCustomerPhoneTextView.setText(customer.getContactInfo(hidePersonalInfo));

            mCustomerCreditLayout.setVisibility(TextUtils.isEmpty("") ? View.GONE : View.VISIBLE);
            // The title depends on the sign of the balance: a negative balance shows the balance
            // label, and zero or a positive balance shows the store-credit label.
            mCustomerCreditTitleTextView.setText(customer.balance < 0 ? R.string.customer_balance : R.string.payment_method_StoreCredit);
            mCustomerCreditTextView.setText("");

            mCustomerRewardLayout.setVisibility(TextUtils.isEmpty("") ? View.GONE : View.VISIBLE);
            mCustomerRewardTextView.setText("");

            loadCustomerAvatar(customer);
        }
    }

    /**
     * The order matters. The header is refreshed first, then the tabs are rebuilt, and only then
     * is the pending tab selected, since selection searches the newly built tabs.
     */
    private void invalidateViewAndSelectInitialTab(){
        invalidateView();
        updateTabsSettings();
        selectInitialTab();
    }

    /**
     * Selects the first tab whose tag equals the pending sub-page index, then clears the request.
     * If no tab matches, because that page is hidden or the tabs are not built yet, the request
     * waits for a later call.
     */
    private void selectInitialTab(){
        Integer selectedTabIndex = getTabToSelectIndex();

        if(selectedTabIndex != null && mTabLayout != null){
            // the index is a sub-page index, which each tab holds as its tag: hidden tabs are skipped
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                if(tab != null && selectedTabIndex.equals(tab.getTag())){
                    tab.select();
                    setTabToSelectIndex(null);
                    break;
                }
            }
        }
    }

    /**
     * Clears the image first, so a previous customer's avatar does not linger when this customer
     * has no URL. The initials placeholder is set in every case.
     */
    private void loadCustomerAvatar(DBCustomer customer) {
        mCustomerIcon.getImageView().setImageUrl(null, null);
        if (customer.imageUrl != null) {
            mCustomerIcon.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
        }

        mCustomerIcon.setPlaceholderText(customer.getInitials());
    }

    /**
     * Handles the result of every house-account request according to mHouseAccountMode. For
     * example, Add Money for a customer with a PIN but no account sends Get, and the Get fails.
     * The customer is synced and the account created, and the create's success finds LoadMoney as
     * the previous mode and builds the order item.
     */
    @Override
    public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String error, HouseAccountTask.HouseAccountResponse response) {
        ICProgressDialog.dismiss();

        if (success) {
            switch (mHouseAccountMode) {
                case CheckBalance:
                    ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_account_balance), Money.formatCurrency(response.houseAccount.remainingAmount)));
                    break;
                case LoadMoney:
                    // The response becomes an order item, which goes to the host through
                    // onOrderItemCreated.
                    DBOrderItem item = HouseAccountFragment.createHouseAccountItem(0, response);
                    notifyListenerOrderItemCreated(getCustomer(), item);
                    break;
                case CreateAccount:
                    // With no recorded previous mode, a successful create finishes without a
                    // message or an order item.
                    if (mPreviousHouseAccountMode != null) {
                        switch (mPreviousHouseAccountMode) {
                            case LoadMoney:
                            case CreateAccount:
                                DBOrderItem orderItem = HouseAccountFragment.createHouseAccountItem(0, response);
                                notifyListenerOrderItemCreated(getCustomer(), orderItem);
                                break;
                            case CheckBalance:
                                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_account_balance), Money.formatCurrency(response.houseAccount.remainingAmount)));
                        }
                    }
                    break;
            }
            // Cleared on success only. Any new menu action resets it anyway in
            // performAccountOperation.
            mPreviousHouseAccountMode = null;
        } else {
            // A failed balance check or load falls back to creating the account. A failed create
            // only shows the error, so the fallback runs at most once per action.
            switch (mHouseAccountMode) {
                case CheckBalance:
                case LoadMoney:
                    syncCustomerAndCreateAccount();
                    break;
                default:
                    ICAlertDialog.toastError(error);
                    break;
            }
        }
    }

    /**
     * Before the account is created, the parent customer if there is one, otherwise this customer,
     * must be in sync. A modified record is pushed with SingleCustomerPutTask and creation
     * continues in onCustomerSyncFinish. An unmodified record goes straight to createAccount,
     * which then shows its own progress dialog.
     */
    private void syncCustomerAndCreateAccount() {
        DBCustomer parentCustomer = mCustomer.getParentCustomer();
        if (parentCustomer != null) {
            if (parentCustomer.isInModifiedState()) {
                new SingleCustomerPutTask(parentCustomer, this).execute();
                ICProgressDialog.processing();
            } else {
                createAccount(true);
            }
        } else {
            if (mCustomer.isInModifiedState()) {
                new SingleCustomerPutTask(mCustomer, this).execute();
                ICProgressDialog.processing();
            } else {
                createAccount(true);
            }
        }
    }

    @Override
    public void onCustomerSyncFinish(boolean success, String error) {
        if (success) {
            createAccount(false);
        } else {
            ICProgressDialog.dismiss();
            ICAlertDialog.toastError(error);
        }
    }

    /**
     * Sends a Create request with this customer's name, cell phone, email and an encrypted PIN
     * built from constants here. The mode is set first, so the completion handler treats the
     * response as a create.
     */
    private void createAccount(boolean showProgress) {
        mHouseAccountMode = HouseAccountFragment.FormMode.CreateAccount;
        HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
        info.operation = HouseAccountTask.AccountOperation.Create.getValue();
        info.firstName = mCustomer.firstName;
        info.lastName = mCustomer.lastName;
        info.cellPhone = mCustomer.cellPhone;
        info.email = mCustomer.email;
        info.pin = CryptographyManager.aes256EncryptToBase64("4444", "ENCRYPTION_KEY_PLACEHOLDER").trim();
        new HouseAccountTask(info, this).execute();
        if (showProgress) ICProgressDialog.processing();
    }

    private void notifyListenerOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemCreated(customer, orderItem);
        }
    }

    @Override
    public void onAddMoneyPressed() {
        performAccountOperation(HouseAccountFragment.FormMode.LoadMoney);
    }

    @Override
    public void onCheckBalancePressed() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            ICAlertDialog.error(R.string.no_current_company);
            return;
        }

        // Companies that auto-balance pay-later transactions ask the server for the customer's
        // outstanding balance instead of the house-account balance.
        if (company.autoBalancePayLaterTransactions) {
            requestOutstandingBalance();
        } else {
            performAccountOperation(HouseAccountFragment.FormMode.CheckBalance);
        }
    }

    /**
     * Posts the customer id to the balance endpoint and shows the value under data.balance. A
     * missing data node, or a balance that optDouble turns into NaN, is reported through
     * notifyListenerOfError. The progress dialog is dismissed before those checks.
     */
    private void requestOutstandingBalance() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            ICAlertDialog.error(R.string.customer_id_missing_warning);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customer.id);

        final String balanceFieldName = "balance";

        AuthenticatedJsonTask balanceRequest = new AuthenticatedJsonTask(0, "customers/balance", params) {
            @Override
            protected void onReceivedValidJson(JSONObject jResponse) {
                super.onReceivedValidJson(jResponse);
                ICProgressDialog.dismiss();

                JSONObject dataNode = (JSONObject) jResponse.opt("data");
                if (dataNode == null) {
                    notifyListenerOfError(new Exception("No 'data' node in response"));
                    return;
                }

                double balance = dataNode.optDouble(balanceFieldName);
                if (Double.isNaN(balance)) {
                    notifyListenerOfError(new Exception(String.format("Failed to get balance from '%s' key in response", balanceFieldName)));
                    return;
                }

                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.outstanding_balance), Money.formatCurrency(balance)));
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                ICProgressDialog.dismiss();
                ICAlertDialog.error(e.getMessage());
            }
        };

        balanceRequest.execute();

        ICProgressDialog.processing();
    }

    /**
     * Has three outcomes. With no cell phone it opens the edit form on the cell-phone field and
     * sends nothing. If the customer or its parent has a PIN, it sends a Get for the account.
     * Otherwise it goes straight to syncing and creating the account, with the mode kept for
     * replay.
     */
    private void performAccountOperation(HouseAccountFragment.FormMode mode) {
        mPreviousHouseAccountMode = null;
        DBCustomer parentCustomer = mCustomer.getParentCustomer();

        if (TextUtils.isEmpty(mCustomer.cellPhone)) {
            mEditFormHelper.showEditFormForCustomer(getActivity(), getCustomer(), DBFormFieldSettings.CustomerFormField.CellPhone);
        } else if ((parentCustomer != null && !TextUtils.isEmpty(parentCustomer.pinCode)) ||
                !TextUtils.isEmpty(mCustomer.pinCode)) {

            mPreviousHouseAccountMode = mode;
            mHouseAccountMode = mode;
            HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();

            // The parent's PIN is used whenever a parent exists, even if it is empty while this
            // customer's is set. In that empty case an encrypted empty string is sent instead.
            String pin = (parentCustomer == null ? mCustomer : parentCustomer).pinCode;
            info.operation = HouseAccountTask.AccountOperation.Get.getValue();
            info.cellPhone = mCustomer.cellPhone;
            info.pin = TextUtils.isEmpty(pin) ?
                    CryptographyManager.aes256EncryptToBase64("", "ENCRYPTION_KEY_PLACEHOLDER").trim() : pin;
            new HouseAccountTask(info, this).execute();
            ICProgressDialog.processing();
        } else {
            mPreviousHouseAccountMode = mode;
            syncCustomerAndCreateAccount();
        }
    }

    @Override
    public void onCheckRewardsPressed() {
        Callback<CustomerInfo.LoyaltyInfo> loyaltyInfoCallback = new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                ICProgressDialog.dismiss();
                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_rewards_amount_format),
                        Money.formatCurrency(loyaltyInfo.availableAmount.doubleValue())));
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_retrieve_rewards_amount), e.getMessage()));
            }
        };

        GetBonusAmountTask loadBonusTask = new GetBonusAmountTask(mCustomer.id, DBCustomer.BonusType.Loyalty, loyaltyInfoCallback);
        ICProgressDialog.processing();
        loadBonusTask.execute();
    }

    @Override
    public void onAddRewardsPressed() {
        checkEmployeePermissionsForBonuses(new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee result) {
                final CustomerAddBonusesPopUpFragment amountSelectionPopup = new CustomerAddBonusesPopUpFragment();
                amountSelectionPopup.setListener(new CustomerAddBonusesPopUpFragment.EventListener() {
                    @Override
                    public void onAmountSelected(Double amount) {
                        // The pop-up closes before validation, so an invalid amount ends the flow
                        // and the user must start it again.
                        amountSelectionPopup.dismiss();
                        if (amount == null || amount <= 0) {
                            ICAlertDialog.error(LocalizationManager.getString(R.string.invalid_amount_requested));
                            return;
                        }

                        // On success the dialog shows the new amount returned by the task, not the
                        // amount that was added.
                        Callback<Double> onBonusAmountAddedCallback = new Callback<Double>() {
                            @Override
                            public void onSuccess(Double newAmount) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_rewards_amount_format),
                                        Money.formatCurrency(newAmount)));
                            }

                            @Override
                            public void onError(Exception e) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_add_rewards_amount), e.getMessage()));
                            }
                        };

                        AddBonusAmountTask addBonusTask = new AddBonusAmountTask(mCustomer.id, DBCustomer.BonusType.Loyalty, amount, onBonusAmountAddedCallback);
                        ICProgressDialog.processing();
                        addBonusTask.execute();
                    }

                    @Override
                    public void onAmountSelectionCanceled() {
                    }
                });

                PopupFragment.show(getFragmentManager(), amountSelectionPopup);
            }

            @Override
            public void onError(final Exception e) {
                if (e != null)
                    ICAlertDialog.error(e.getMessage());
            }
        });
    }

    @Override
    public void onCheckStoreCreditPressed() {
        Callback<CustomerInfo.LoyaltyInfo> loyaltyInfoCallback = new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                String successMessage = String.format(LocalizationManager.getString(R.string.available_store_credit_amount),
                        Money.formatCurrency(loyaltyInfo.availableAmount.doubleValue()));
                DBCustomer customer = getCustomer();
                if(customer != null){
                    double pendingStoreCredit = customer.getPendingStoreCredit();
                    // Any nonzero pending amount, negative ones included, is appended.
                    if(pendingStoreCredit != 0){
                        successMessage = String.format("%s (+ %s)",
                                successMessage,
                                LocalizationManager.getString(R.string.pending_store_credit_amount, Money.formatCurrency(pendingStoreCredit)));
                    }
                }
                ICProgressDialog.dismiss();
                ICAlertDialog.success(successMessage);
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_retrieve_store_credit_amount), e.getMessage()));
            }
        };

        GetBonusAmountTask loadBonusTask = new GetBonusAmountTask(mCustomer.id, DBCustomer.BonusType.StoreCredit, loyaltyInfoCallback);
        ICProgressDialog.processing();
        loadBonusTask.execute();
    }

    @Override
    public void onAddStoreCreditPressed() {
        checkEmployeePermissionsForBonuses(new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee result) {
                final CustomerAddBonusesPopUpFragment amountSelectionPopup = new CustomerAddBonusesPopUpFragment();
                amountSelectionPopup.setListener(new CustomerAddBonusesPopUpFragment.EventListener() {
                    @Override
                    public void onAmountSelected(Double amount) {
                        amountSelectionPopup.dismiss();
                        // Null, zero and negative amounts are refused after the pop-up has closed,
                        // as in the rewards flow.
                        if (amount == null || amount <= 0) {
                            ICAlertDialog.error(LocalizationManager.getString(R.string.invalid_amount_requested));
                            return;
                        }

                        Callback<Double> onBonusAmountAddedCallback = new Callback<Double>() {
                            @Override
                            public void onSuccess(Double newAmount) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_store_credit_amount),
                                        Money.formatCurrency(newAmount)));
                            }

                            @Override
                            public void onError(Exception e) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_add_store_credit_amount), e.getMessage()));
                            }
                        };

                        AddBonusAmountTask addBonusTask = new AddBonusAmountTask(mCustomer.id, DBCustomer.BonusType.StoreCredit, amount, onBonusAmountAddedCallback);
                        ICProgressDialog.processing();
                        addBonusTask.execute();
                    }

                    @Override
                    public void onAmountSelectionCanceled() {
                    }
                });

                PopupFragment.show(getFragmentManager(), amountSelectionPopup);
            }

            @Override
            public void onError(final Exception e) {
                if (e != null)
                    ICAlertDialog.error(e.getMessage());
            }
        });
    }

    /**
     * Runs the action through PincodeDialog for the current user, under the permission checked
     * here, with prompts asking for a manager's PIN. Only onSuccess is forwarded to the given
     * callback, and only when that callback is non-null.
     */
    private void checkEmployeePermissionsForBonuses(final Callback<DBEmployee> callback){
        DBEmployee authorizedEmployee = DBEmployee.getCurrentUser();
        PincodeDialog.runActionWithPermission(
                authorizedEmployee,
                87,
                R.string.enter_managers_pincode_to_change_bonuses,
                R.string.user_has_no_permissions_to_change_bonuses,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee result) {
                        if(callback != null) callback.onSuccess(result);
                    }
                },
                getFragmentManager());
    }

    @Override
    public void onAddNotePressed() {
        final DBCustomer customer = getCustomer();
        if (customer == null) return;

        DBCustomerNote note = new DBCustomerNote();
        final DBCustomerNoteType defaultNoteType = DBCustomerNoteType.getDefaultNoteType();
        if(defaultNoteType != null){
            note.setType(defaultNoteType);
        }
        note.setCustomer(customer);
        showEditFromForNote(note, R.string.new_note);
    }

    @Override
    public void onAddAppointmentPressed() {
        DBBooking booking = new DBBooking();
        booking.setHeader(new DBBookingHeader());
        booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        booking.setCustomer(getCustomer());

        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.BOOKING))
                .putUserInfo("booking", booking).broadcast();
    }

    @Override
    public void onAddSubContact() {
        DBCustomer customer = getCustomer();
        if (customer == null) return;

        DBCustomer subContactCustomer = DBCustomer.createNew();
        subContactCustomer.setParentCustomer(customer);
        SubContactEditDialog.show(subContactCustomer, getChildFragmentManager());
    }

    @Override
    public void onMakeSale() {
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("customer", getCustomer()).broadcast();
    }

    /**
     * Pushes a note editor with Cancel and Done buttons. Done saves only when the form validates
     * and yields a note, then broadcasts DBCustomerNote changes and pops the editor. Cancel pops
     * without saving. New and existing notes use the same flow.
     */
    private void showEditFromForNote(DBCustomerNote note, int titleResId) {
        if (note == null) {
            return;
        }

        final CustomerNoteEditFragment fragment = new CustomerNoteEditFragment();
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.getNavigationFragment().popFragmentAnimated(false);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment.validateItemValues()) {
                    DBCustomerNote result = fragment.formToModel();
                    if (result == null) {
                        return;
                    }

                    // Saved with relations before the broadcast, so observers read the stored
                    // note.
                    result.saveWithRelations();
                    BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);

                    fragment.getNavigationFragment().popFragmentAnimated(false);
                }
            }
        });

        fragment.setNote(note);
        fragment.getNavigationItem().setTitle(titleResId);
        fragment.getNavigationItem().setLeftButton(cancelButton);
        fragment.getNavigationItem().setRightButton(doneButton);
        fragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        getNavigationFragment().pushFragmentAnimated(fragment, false);
    }

    @Override
    public void onNoteSelected(DBCustomerNote note) {
        showEditFromForNote(note, R.string.note_edit);
    }

    @Override
    public void onNoteEditSelected(DBCustomerNote note) {
        showEditFromForNote(note, R.string.note_edit);
    }

    @Override
    public void onNoteDeleteSelected(DBCustomerNote note) {
        deleteNote(note);
    }

    /**
     * Soft delete: the note is flagged and saved without its relations, not removed. Unlike the
     * editor's save, no change broadcast is sent here.
     */
    private void deleteNote(DBCustomerNote note){
        if(note == null) return;
        note.markAsDeleted();
        note.saveWithoutRelations();
    }

    @Override
    public void onEditProfilePressed() {
        DBCustomer customer = getCustomer();
        if (customer == null) return;
        int modelFormType = customer.hasParent() ? 3 : 0;
        mEditFormHelper.setModelFormType(modelFormType);
        mEditFormHelper.showEditFormForCustomer(getActivity(), customer, null);
    }

    /**
     * Queues the packages tab and tries to select it at once; if that tab is not built yet, the
     * request waits for the next rebuild. Does nothing when the company has prepaid packages
     * turned off.
     */
    public void openPackagesTab(){
        DBCompany company = DBCompany.currentCompany();
        if(company != null && company.enableKitPrepaidPackage){
            setTabToSelectIndex(PACKAGES_TAB_POSITION);
            selectInitialTab();
        }
    }
}
