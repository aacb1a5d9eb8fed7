/*
 * Shows and edits a settings page of company-wide and device-local options for a sales register,
 * with each option held by one form item. onCreateView finds the items in the layout and sets
 * their option lists, ranges, tooltips and input filters. onViewCreated then calls invalidateView,
 * which loads the stored values into the items and hides the ones that do not apply to the
 * company's business type or enabled features. When the user changes an item,
 * onFormItemValueChanged writes the value either to the current company record or to the Settings
 * store, sometimes broadcasting the change, and then saves and announces the company. Two
 * broadcast receivers keep the page current: one reruns invalidateView on permission or company
 * changes, the other refreshes the order type list.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.Scales.Scale;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.FingerprintManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SeekBarFormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Every field below is assigned once in onCreateView and then read by invalidateView, which fills
 * it, and by onFormItemValueChanged, which compares the changed item against it by identity to
 * decide where the new value is stored.
 */
public class FeaturesFragment extends SettingsSubPageFragment {
    /**
     * Only used to scroll to the database cleaning time item when that item starts editing.
     */
    private ScrollView mScrollView;
    private TextInputFormItem mDeviceNameItem;
    /**
     * Unlike the other items, this seek bar is looked up after the option lists are filled; it is
     * set to a range of 0 to 100 with limits of 35 and 65, and it holds the company's register
     * layout setting as an int.
     */
    private SeekBarFormItem mRegisterLayoutItem;
    private SwitchFormItem mCaptureSignatureFormItem;
    /**
     * A plain view that acts as a button opening the tip levels page; invalidateView shows it only
     * when the company has tips enabled and disables it in read-only mode.
     */
    private View mCustomizeTipsLayout;
    private OptionFormItem mTimeZoneItem;
    private OptionFormItem mDefaultRegisterPageFormItem;
    private OptionFormItem mSmartShelvesViewModeItem;
    private OptionFormItem mSmartShelvesItemSizeItem;
    private OptionFormItem mWeightFormatPrecisionItem;
    /**
     * Stepper limited to 0 to 16 columns, where 0 is stored as is and shown with the localized
     * auto label.
     */
    private StepperNumberInputFromItem mSmartShelvesGridColumnsItem;
    /**
     * Stepper limited to 1 to 10 columns, stored under the self-ordering columns key.
     */
    private StepperNumberInputFromItem mSelfOrderingMenuColumnsItem;
    private SwitchFormItem mGroupItemsItem;
    private SwitchFormItem mGroupDiscountsItem;
    private SwitchFormItem mShowClockItem;
    private SwitchFormItem mEnableScaleItem;
    private OptionFormItem mScaleVendorItem;
    private SwitchFormItem mSkipWeightConfirmationItem;
    private SwitchFormItem mLockOutAfterEverySaleFormItem;
    private SwitchFormItem mAutoAssignSalesPersonFormItem;
    private SwitchFormItem mAutoUpdateRewardsFormItem;
    private SwitchFormItem mAutoCloseModifiersItem;
    private SwitchFormItem mGenerateGCCodeItem;
    private SwitchFormItem mEnableSelfOrderingFormItem;
    private SwitchFormItem mEnableCheckPrintFormItem;
    private NumberInputFormItem mDailyOrderStartCount;
    private SwitchFormItem mEnableOrderReferencePromptFormItem;
    private OptionFormItem mDefaultOrderTypeItem;
    private OptionFormItem mDefaultModuleItem;
    private OptionFormItem mDefaultChargeButtonActionItem;
    private OptionFormItem mDefaultKitchenHeaderItem;
    private OptionFormItem mDefaultOrderStatusFilterItem;
    private NumberInputFormItem mSyncPeriodItem;
    private SwitchFormItem mSyncOrdersImmediatelyItem;
    private SwitchFormItem mSyncWalkInBookingImmediatelyItem;
    private SwitchFormItem mAdjustBookingOnServiceStartItem;
    private SwitchFormItem mBookingBoardingModeItem;
    private SwitchFormItem mSendToKitchenOnHoldItem;
    private SwitchFormItem mAutoPrintReceiptItem;
    private SwitchFormItem mAutoPrintGiftCardSlipsItem;
    private SwitchFormItem mSkipReceiptScreenItem;
    private OptionFormItem mModifiersLayoutItem;
    private SwitchFormItem mSentToKitchenVoidItem;
    /**
     * Holds the database service time read from and written to DBManager; starting to edit it
     * triggers a delayed scroll.
     */
    private DateFormItem mDbCleaningTimeItem;
    private NumberInputFormItem mDeviceRebootItem;
    private TextInputFormItem mPriceEmbeddedBarcodePatternItem;
    private SwitchFormItem mDrawerPinProtectionItem;
    private SwitchFormItem mIdleTimeoutItem;
    private SwitchFormItem mEnableFingerprintScanItem;
    private SwitchFormItem mEnableTipAdjustItem;
    private SwitchFormItem mAutoApplyCustomerPreferredPaymentTypesItem;
    private SwitchFormItem mOfflineDrawerCloseFormItem;

    /**
     * Called with true to start listening and false to stop; both calls pass the same receivers
     * and actions, so the unregistering call matches the registering one.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Gathers the permission-change actions, the company data-change event and the
        // company-switch event into one array so a single receiver can rerun invalidateView for
        // all of them.
        IntentActionsGroup intentActionsGroup = new IntentActionsGroup();
        intentActionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        intentActionsGroup.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class), "COMPANY_DID_SWITCH_EVENT");

        BroadcastManager.observeBroadcasts(observe, mInvalidateViewReceiver, intentActionsGroup.toArray());

        // Order type changes get their own receiver because they only need the order type option
        // list and its selection refreshed, not the whole page.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBOrderType.class), mOrderTypeReceiver);

    }

    /**
     * The only characters the price-embedded barcode pattern field accepts, in both upper and
     * lower case; the AllCaps filter applied after this one turns lowercase entries into
     * uppercase.
     */
    final String allowedCharacterSet = "02CcVvPpZz";

    /**
     * In Android's InputFilter contract, returning null keeps the inserted text unchanged, and
     * returning a CharSequence replaces the inserted text with it.
     */
    InputFilter patternInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // contains(source) tests whether the whole inserted text appears as a substring of the
            // allowed set, so empty text (as in a deletion) and runs such as "Cc" or "Vv" pass at
            // once; any other text falls through to the checks below.
            if (source == null || allowedCharacterSet.contains(source)) {
                return null;
            }

            // A single typed character that is not in the set is replaced with an empty string, so
            // the keystroke has no effect.
            if (source.length() == 1) {
                return "";
            }

            // Longer text, such as a paste, is reduced to its allowed characters: inserting "0x2C"
            // walks each character, drops 'x' and returns "02C".
            StringBuilder filteredMessageBuilder = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                Character ch = source.charAt(i);
                if (allowedCharacterSet.contains(ch.toString())) {
                    filteredMessageBuilder.append(ch);
                }
            }
            return filteredMessageBuilder.toString();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.fragment_settings_features, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.scroll_container);

        mDeviceNameItem = (TextInputFormItem)view.findViewById(R.id.device_name_item);

        mCaptureSignatureFormItem = (SwitchFormItem)view.findViewById(R.id.capture_signature_form_item);

        mCustomizeTipsLayout = view.findViewById(R.id.customize_tips_layout);

        mDefaultRegisterPageFormItem = (OptionFormItem) view.findViewById(R.id.default_register_page);
        mSmartShelvesViewModeItem = (OptionFormItem) view.findViewById(R.id.smart_shelves_view_mode_item);

        mOfflineDrawerCloseFormItem = (SwitchFormItem) view.findViewById(R.id.offline_drawer_close_item);

        mEnableScaleItem = (SwitchFormItem)view.findViewById(R.id.scale_item);
        mScaleVendorItem = (OptionFormItem) view.findViewById(R.id.scale_vendor_item);
        mSkipWeightConfirmationItem = (SwitchFormItem) view.findViewById(R.id.skip_weight_confirmation);
        mWeightFormatPrecisionItem = (OptionFormItem) view.findViewById(R.id.weight_format_precision);

        mEnableCheckPrintFormItem = (SwitchFormItem) view.findViewById(R.id.enable_check_print_form_item);
        mDailyOrderStartCount = (NumberInputFormItem) view.findViewById(R.id.daily_order_start_count);
        mEnableOrderReferencePromptFormItem = (SwitchFormItem) view.findViewById(R.id.enable_order_reference_prompt_form_item);

        mDefaultOrderTypeItem = (OptionFormItem)view.findViewById(R.id.default_order_type);
        mDefaultModuleItem = (OptionFormItem)view.findViewById(R.id.default_module);
        mDefaultChargeButtonActionItem = (OptionFormItem) view.findViewById(R.id.default_charge_button_action_item);
        mDefaultKitchenHeaderItem = (OptionFormItem) view.findViewById(R.id.default_kitchen_receipt_header_item);
        mDefaultOrderStatusFilterItem = (OptionFormItem) view.findViewById(R.id.default_order_status_filter_option_item);

        mEnableSelfOrderingFormItem = (SwitchFormItem)view.findViewById(R.id.enable_self_ordering_form_item);

        mLockOutAfterEverySaleFormItem = (SwitchFormItem)view.findViewById(R.id.lock_out_after_each_sale_form_item);
        mAutoAssignSalesPersonFormItem = (SwitchFormItem)view.findViewById(R.id.auto_assign_sales_person_form_item);
        mAutoUpdateRewardsFormItem = (SwitchFormItem)view.findViewById(R.id.auto_udpate_rewards_form_item);
        mGroupItemsItem = (SwitchFormItem)view.findViewById(R.id.group_items_item);
        mGroupDiscountsItem = (SwitchFormItem)view.findViewById(R.id.group_discounts_item);
        mSyncPeriodItem = (NumberInputFormItem) view.findViewById(R.id.sync_period_item);
        mGenerateGCCodeItem = (SwitchFormItem)view.findViewById(R.id.generate_gc_code_item);
        mSyncOrdersImmediatelyItem = (SwitchFormItem) view.findViewById(R.id.sync_orders_form_item);
        mSyncWalkInBookingImmediatelyItem = (SwitchFormItem) view.findViewById(R.id.sync_walk_in_and_booking_form_item);
        mAdjustBookingOnServiceStartItem = (SwitchFormItem) view.findViewById(R.id.adjust_booking_on_service_start);
        mBookingBoardingModeItem = (SwitchFormItem) view.findViewById(R.id.booking_boarding_mode);
        mShowClockItem = (SwitchFormItem) view.findViewById(R.id.show_clock_form_item);
        mSendToKitchenOnHoldItem = (SwitchFormItem) view.findViewById(R.id.send_onhold);
        mTimeZoneItem = (OptionFormItem) view.findViewById(R.id.timezone_item);

        mAutoPrintReceiptItem = (SwitchFormItem) view.findViewById(R.id.auto_print_receipt);
        mAutoPrintGiftCardSlipsItem = (SwitchFormItem) view.findViewById(R.id.auto_print_gift_card_slips);
        mSkipReceiptScreenItem = (SwitchFormItem) view.findViewById(R.id.skip_receipt_screen);
        mModifiersLayoutItem = (OptionFormItem) view.findViewById(R.id.modifiers_layout_options);
        mAutoCloseModifiersItem = (SwitchFormItem) view.findViewById(R.id.auto_close_modifiers);
        mSentToKitchenVoidItem = (SwitchFormItem) view.findViewById(R.id.send_void);
        mDbCleaningTimeItem = (DateFormItem) view.findViewById(R.id.db_cleaning_time_item);
        mDeviceRebootItem = (NumberInputFormItem) view.findViewById(R.id.device_reboot_frequency_item);
        mSmartShelvesItemSizeItem = (OptionFormItem) view.findViewById(R.id.smart_shelves_item_size_options);
        mSmartShelvesGridColumnsItem = (StepperNumberInputFromItem) view.findViewById(R.id.smart_shelves_grid_columns);
        mSelfOrderingMenuColumnsItem = (StepperNumberInputFromItem) view.findViewById(R.id.self_ordering_menu_columns);
        mDrawerPinProtectionItem = (SwitchFormItem) view.findViewById(R.id.drawer_pin_protection);
        mPriceEmbeddedBarcodePatternItem = (TextInputFormItem) view.findViewById(R.id.price_embedded_barcode_pattern);
        mIdleTimeoutItem = (SwitchFormItem) view.findViewById(R.id.idle_timeout_item);
        mEnableFingerprintScanItem = (SwitchFormItem) view.findViewById(R.id.fingerprint_scan_item);
        mEnableTipAdjustItem = (SwitchFormItem) view.findViewById(R.id.enable_tip_adjust_item);
        mAutoApplyCustomerPreferredPaymentTypesItem = (SwitchFormItem)view.findViewById(R.id.auto_apply_customer_preferred_payment_types_item);

        // Lists that do not change while the page is open are filled once here; lists that depend
        // on company state, such as register sub-pages and grid item sizes, are refilled on every
        // invalidateView.
        mTimeZoneItem.setOptionsModels(LocalizationManager.getTimeZoneInfosCache());
        mSmartShelvesViewModeItem.setOptionsModels(new ArrayList<>(Arrays.asList(SmartShelves.ViewMode.values())));

        // The order type list is also refilled by mOrderTypeReceiver whenever order type data
        // changes.
        mDefaultOrderTypeItem.setOptionsModels(DBOrderType.getAvailableOrderTypes());
        mWeightFormatPrecisionItem.setOptionsModels(new ArrayList<>(Arrays.asList(Settings.ScaleDecimalFormatter.values())));
        mDefaultModuleItem.setOptionsModels(new ArrayList<>(com.velmeren.Configuration.Module.Type.getDefaultTypes()));
        mDefaultChargeButtonActionItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBCompany.ChargeButtonAction.values())));
        mDefaultKitchenHeaderItem.setOptionsModels(new ArrayList<>(Arrays.asList(ReceiptBuilder.KitchenReceiptHeaderType.values())));
        mDefaultOrderStatusFilterItem.setOptionsModels(DBOrder.OrderStatus.getForCompany());

        mScaleVendorItem.setOptionsModels(Scale.VendorType.getAllAvailable());
        mModifiersLayoutItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBMenuModifier.LayoutMode.values())));

        mRegisterLayoutItem = (SeekBarFormItem)view.findViewById(R.id.register_layout_item);

        mRegisterLayoutItem.setMaxValue(100);
        mRegisterLayoutItem.setLeftLimit(35);
        mRegisterLayoutItem.setRightLimit(65);

        // The numpad is turned off for both steppers, so their values change only through the
        // stepper controls within the min and max set here.
        mSmartShelvesGridColumnsItem.setMinValue(0);
        mSmartShelvesGridColumnsItem.setMaxValue(16);
        mSmartShelvesGridColumnsItem.setShouldShowNumpad(false);

        mSelfOrderingMenuColumnsItem.setMinValue(1);
        mSelfOrderingMenuColumnsItem.setMaxValue(10);
        mSelfOrderingMenuColumnsItem.setShouldShowNumpad(false);

        // Tooltips are set once; their text comes from LocalizationManager, so it follows the
        // app's current language at the time the view is created.
        mCaptureSignatureFormItem.setTooltipText(LocalizationManager.getString(R.string.features_require_signature_tooltip));
        mOfflineDrawerCloseFormItem.setTooltipText(LocalizationManager.getString(R.string.offline_drawer_close_tooltip));
        mEnableScaleItem.setTooltipText(LocalizationManager.getString(R.string.features_scale_tooltip));
        mSkipWeightConfirmationItem.setTooltipText(LocalizationManager.getString(R.string.skip_weight_confirmation_tooltip));
        mLockOutAfterEverySaleFormItem.setTooltipText(LocalizationManager.getString(R.string.features_lock_after_sale_tooltip));
        mAutoAssignSalesPersonFormItem.setTooltipText(LocalizationManager.getString(R.string.auto_assign_sales_person_tooltip));
        mAutoUpdateRewardsFormItem.setTooltipText(LocalizationManager.getString(R.string.auto_update_customer_rewards_tooltip));
        mEnableCheckPrintFormItem.setTooltipText(LocalizationManager.getString(R.string.features_split_check_tooltip));
        mEnableOrderReferencePromptFormItem.setTooltipText(LocalizationManager.getString(R.string.ask_for_order_reference_tooltip));
        mGenerateGCCodeItem.setTooltipText(LocalizationManager.getString(R.string.generate_gc_code_tooltip));
        mGroupItemsItem.setTooltipText(LocalizationManager.getString(R.string.group_items_tooltip));
        mGroupDiscountsItem.setTooltipText(LocalizationManager.getString(R.string.group_discounts_tooltip));
        mSyncOrdersImmediatelyItem.setTooltipText(LocalizationManager.getString(R.string.sync_orders_tooltip));

        mAutoPrintReceiptItem.setTooltipText(LocalizationManager.getString(R.string.auto_print_receipts_tooltip));
        mAutoPrintGiftCardSlipsItem.setTooltipText(LocalizationManager.getString(R.string.auto_print_gift_card_slips_tooltip));
        mSkipReceiptScreenItem.setTooltipText(LocalizationManager.getString(R.string.skip_receipt_screen_tooltip));
        mAutoCloseModifiersItem.setTooltipText(LocalizationManager.getString(R.string.auto_close_modifiers_tooltip));
        mDrawerPinProtectionItem.setTooltipText(LocalizationManager.getString(R.string.drawer_pin_protection_tooltip));
        mIdleTimeoutItem.setTooltipText(LocalizationManager.getString(R.string.features_idle_timeout_tooltip));
        mAdjustBookingOnServiceStartItem.setTooltipText(LocalizationManager.getString(R.string.booking_adjust_on_service_start_tooltip));
        mAutoApplyCustomerPreferredPaymentTypesItem.setTooltipText(LocalizationManager.getString(R.string.auto_apply_customer_preferred_payment_types_tooltip));

        // The three NumberInputFormItem fields all receive the fragment manager and hide the
        // plus/minus keys on their numpad; no other items get this setup.
        mDailyOrderStartCount.setFragmentManager(getFragmentManager());
        mSyncPeriodItem.setFragmentManager(getFragmentManager());
        mDeviceRebootItem.setFragmentManager(getFragmentManager());

        mDailyOrderStartCount.setNumpadShowPlusMinus(false);
        mSyncPeriodItem.setNumpadShowPlusMinus(false);
        mDeviceRebootItem.setNumpadShowPlusMinus(false);

        // Opening the tip page is handled here rather than through the form listener because this
        // layout is a plain view, not a form item.
        mCustomizeTipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTipLevelPage();
            }
        });

        // Android applies input filters in array order, each on the previous filter's output:
        // first only allowed characters are kept, then the total length is capped at 13, then the
        // text is uppercased; typing "c" passes the first filter and is stored as "C".
        InputFilter[] filterArray = new InputFilter[3];
        filterArray[0] = patternInputFilter;
        filterArray[1] = new InputFilter.LengthFilter(13);
        filterArray[2] = new InputFilter.AllCaps();

        mPriceEmbeddedBarcodePatternItem.getEditText().setFilters(filterArray);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // invalidateView runs after onCreateView has assigned every field, so the stored values
        // are loaded before the user sees the page.
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /**
     * Pushes a TipSettingsFragment onto the navigation stack with custom cancel and done buttons;
     * if there is no navigation fragment, nothing happens.
     */
    private void showTipLevelPage(){
        final NavigationFragment navFragment = getNavigationFragment();
        if(navFragment != null) {
            final TipSettingsFragment tipsFragment = new TipSettingsFragment();

            Button doneBtn = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

            Button cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

            // Cancel pops the tip page without calling onSave.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navFragment.popFragmentAnimated(false);
                }
            });

            // Done pops the page only when onSave returns true; when it returns false the tip page
            // stays open.
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(tipsFragment.onSave())
                        navFragment.popFragmentAnimated(false);
                }
            });

            tipsFragment.getNavigationItem().setTitle(R.string.tip_levels);
            tipsFragment.getNavigationItem().setLeftButton(cancelButton);
            tipsFragment.getNavigationItem().setRightButton(doneBtn);

            // The buttons and title are placed on the navigation item before the push, so the page
            // appears with them already set.
            navFragment.pushFragmentAnimated(tipsFragment, false);
        }
    }

    /**
     * Rebuilds the whole page from stored state whenever one of the grouped actions from
     * observeBroadcasts arrives.
     */
    private BroadcastReceiver mInvalidateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private BroadcastReceiver mOrderTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The options are refilled before the default is set, so the selected order type is
            // looked up in the fresh list rather than in the old one.
            mDefaultOrderTypeItem.setOptionsModels(DBOrderType.getAvailableOrderTypes());
            mDefaultOrderTypeItem.setValue(DBOrderType.getDefaultOrderType());
        }
    };

    /**
     * Copies current stored values into every form item and then decides which items are hidden;
     * values are set before visibility so that visibility rules which read item values see the
     * freshly loaded ones.
     */
    @Override
    protected void invalidateView() {
        super.invalidateView();

        DBCompany company = DBCompany.currentCompany();
        Form form = getForm();
        // With no current company or no form there is nothing to show; this return happens before
        // the listener is detached, so the form's listener is left as it was.
        if (company == null || form == null) {
            return;
        }

        // Detaching the listener keeps each setValue below from being treated as a user edit that
        // would write the value back and save the company; it is reattached as the last step.
        form.setListener(null);

        // The tips row stays visible in read-only mode but cannot be clicked, and it is hidden
        // entirely when the company has tips turned off.
        mCustomizeTipsLayout.setEnabled(!isReadOnly());
        mCustomizeTipsLayout.setVisibility(company.tipsEnabled ? View.VISIBLE : View.GONE);

        mDeviceNameItem.setValue(ICDevice.getUserDefinedName());
        mCaptureSignatureFormItem.setValue(Settings.getBool("REQUIRE_SIGNATURE"));

        // These business-type flags drive most of the visibility rules at the end of the method.
        DBCompany.BusinessType businessType = company.getBusinessType();
        boolean isFoodRetailShop = businessType.isFoodBusiness();
        boolean isFoodLegacyRetailShop = businessType.isLegacyFoodBusiness();
        boolean isRestaurant = businessType.isRestaurant();
        // Quick-service restaurant is tested by direct enum comparison, separately from the
        // broader restaurant and food helpers.
        boolean isQSR = company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant;

        // The register page list is refilled on each refresh, before its value is set, so the
        // selected home page always comes from the current list.
        mDefaultRegisterPageFormItem.setOptionsModels(RegisterSubPageFragment.SubPage.getAllAvailable());
        RegisterSubPageFragment.SubPage currentHomePage = RegisterSubPageFragment.SubPage.getAvailableHomePage();
        mDefaultRegisterPageFormItem.setValue(currentHomePage);
        mSmartShelvesViewModeItem.setValue(SmartShelves.getViewMode());

        mEnableCheckPrintFormItem.setValue(company.isCheckPrintEnabled());
        mDailyOrderStartCount.setValue(company.getDailyOrderStartCount());
        mEnableOrderReferencePromptFormItem.setValue(company.isOrderReferencePromptEnabled());
        mDefaultOrderTypeItem.setValue(DBOrderType.getDefaultOrderType());
        mWeightFormatPrecisionItem.setValue(Settings.getScaleDecimalFormatter());
        mDefaultChargeButtonActionItem.setValue(company.getDefaultChargeButtonAction());
        mDefaultKitchenHeaderItem.setValue(ReceiptBuilder.getDefaultKitchenReceiptHeaderType());
        mDefaultOrderStatusFilterItem.setValue(DBOrder.OrderStatus.getDefault());

        mScaleVendorItem.setValue(Scale.getVendorType());
        mModifiersLayoutItem.setValue(DBMenuModifier.getLayoutMode());
        mDefaultModuleItem.setValue(company.getDefaultModuleType());

        mOfflineDrawerCloseFormItem.setValue(Settings.getBool("OFFLINE_DRAWER_CLOSE_ENABLED"));
        mEnableScaleItem.setValue(company.isScaleEnabled());
        mLockOutAfterEverySaleFormItem.setValue(company.shouldLockOutAfterEverySale());
        mAutoAssignSalesPersonFormItem.setValue(company.shouldAutoAssignSalesPerson());
        mGroupItemsItem.setValue(company.shouldGroupOrderItems());
        mGroupDiscountsItem.setValue(company.shouldGroupDiscounts());
        mGenerateGCCodeItem.setValue(DBCompany.shouldAutoGenerateGCCode());
        mEnableSelfOrderingFormItem.setValue(company.isSelfOrderingEnabled());
        mTimeZoneItem.setValue(LocalizationManager.getCurrentTimeZoneInfo());
        mRegisterLayoutItem.setValue(company.getRegisterLayoutSetting());

        // The interval is stored in milliseconds and shown in minutes with integer division; when
        // unset, the default 900000 ms gives 900000 / 60000 = 15 minutes.
        int defaultSyncPeriodMin = Settings.getInt("SYNC_INTERVAL_KEY", 900000) / 60000;
        mSyncPeriodItem.setValue(defaultSyncPeriodMin);
        mShowClockItem.setValue(Settings.getBool("showClock"));
        mSyncOrdersImmediatelyItem.setValue(Settings.getBool("syncOrdersImmediately"));
        mSyncWalkInBookingImmediatelyItem.setValue(Settings.getBool("SYNC_WALK_IN_BOOKING_IMMEDIATELY"));
        mAdjustBookingOnServiceStartItem.setValue(Settings.getBool("ADJUST_BOOKING_ON_SERVICE_START"));
        mBookingBoardingModeItem.setValue(Settings.getBool("BOOKING_BOARDING_MODE"));
        // When these keys are unset, the switch defaults to on for restaurants and off for other
        // business types.
        mSendToKitchenOnHoldItem.setValue(Settings.getBool("sendOnHold", isRestaurant));
        mSentToKitchenVoidItem.setValue(Settings.getBool("sendVoid", isRestaurant));

        mAutoUpdateRewardsFormItem.setValue(Settings.getBool("AUTO_UPDATE_REWARDS"));
        mIdleTimeoutItem.setValue(Settings.getBool("IDLE_TIMEOUT"));

        mSmartShelvesItemSizeItem.setOptionsModels(SmartShelves.GridItemSize.getAllAvailable());
        // Item size is stored as an id and mapped back to its enum value; when unset, Medium's id
        // is used.
        mSmartShelvesItemSizeItem.setValue(SmartShelves.GridItemSize.fromId(Settings.getInt("APP_INVENTORY_ITEM_SIZE", SmartShelves.GridItemSize.Medium.getId())));
        mSmartShelvesGridColumnsItem.setValue(Settings.getInt("APP_QSR_MENU_NUMBER_OF_COLUMNS", 0));
        // Replaces the stepper's numeric text with the localized auto label, since a raw 0 would
        // be shown otherwise.
        if (mSmartShelvesGridColumnsItem.getValue() == 0) { //0 is treat as auto number of columns
            mSmartShelvesGridColumnsItem.getValueTextView().setText(R.string.smart_shelves_items_grid_columns_auto);
        }

        // When no column count is stored, the default comes from an integer resource, so it can
        // differ between resource configurations.
        mSelfOrderingMenuColumnsItem.setValue(Settings.getInt("SELF_ORDERING_MENU_COLUMNS", getResources().getInteger(R.integer.self_ordering_default_columns)));

        // Reboot frequency defaults to 3 when unset, and onFormItemValueChanged keeps it between 0
        // and 30.
        mDeviceRebootItem.setValue(Settings.getInt("DEVICE_REBOOT_FREQUENCY", 3));

        mAutoPrintReceiptItem.setValue(Settings.getBool("autoPrintReceipt"));
        mAutoPrintGiftCardSlipsItem.setValue(Settings.getBool("autoPrintGiftCardSlips"));
        mAutoCloseModifiersItem.setValue(Settings.getBool("AUTO_CLOSE_MODIFIERS"));
        mSkipReceiptScreenItem.setValue(Settings.getBool("SKIP_RECEIPT_SCREEN"));
        mSkipWeightConfirmationItem.setValue(Settings.getBool("SKIP_WEIGHT_CONFIRMATION"));
        mPriceEmbeddedBarcodePatternItem.setValue(Settings.getString("PRICE_EMBEDDED_BARCODE_PATTERN"));

        mDbCleaningTimeItem.setValue(DBManager.getDbServiceTime());

        mEnableTipAdjustItem.setValue(company.isTipAdjustEnabled());
        mAutoApplyCustomerPreferredPaymentTypesItem.setValue(company.isAutoApplyCustomerPreferredPaymentTypesEnabled());

        // The scale vendor, weight precision and weight confirmation items are shown only when the
        // scale switch just loaded is on; toggling the switch changes their visibility only on the
        // next invalidateView.
        mScaleVendorItem.setHidden(!mEnableScaleItem.getValue());
        mWeightFormatPrecisionItem.setHidden(!mEnableScaleItem.getValue());
        mSkipWeightConfirmationItem.setHidden(!mEnableScaleItem.getValue());
        // Self ordering needs both the self-checkout app configuration and the company's
        // self-checkout flag; if either is off, the item is hidden.
        mEnableSelfOrderingFormItem.setHidden(!Settings.isAppConfig("selfCheckout") || !company.enableSelfCheckout);
        mDefaultOrderTypeItem.setHidden(!isRestaurant);
        mDefaultModuleItem.setHidden(!isRestaurant);
        mDefaultChargeButtonActionItem.setHidden(!isQSR);
        mDefaultKitchenHeaderItem.setHidden(!isRestaurant);
        // Sending held orders to the kitchen is offered only to quick-service restaurants and
        // legacy food businesses, even though its default value is based on the broader restaurant
        // flag.
        mSendToKitchenOnHoldItem.setHidden(!isQSR && !isFoodLegacyRetailShop);
        mSentToKitchenVoidItem.setHidden(!isRestaurant);
        // The modifier layout choice needs both a restaurant business type and a tablet device.
        mModifiersLayoutItem.setHidden(!isRestaurant || !ICDevice.isTablet());
        mAutoCloseModifiersItem.setHidden(!isRestaurant);
        mSkipReceiptScreenItem.setHidden(!Settings.isRegisterAppConfig());
        mAutoUpdateRewardsFormItem.setHidden(!DBLoyaltyProgram.isSynergy());
        // Walk-in and booking sync is shown only for Service businesses that have booking enabled.
        mSyncWalkInBookingImmediatelyItem.setHidden(businessType != DBCompany.BusinessType.Service || !company.bookingEnabled);
        mDefaultRegisterPageFormItem.setHidden(isFoodRetailShop);
        mAutoPrintGiftCardSlipsItem.setHidden(!company.isIntegratedGiftCardProcessingEnabled());
        mSmartShelvesViewModeItem.setHidden(!SmartShelves.isEnabled() || isRestaurant);

        // Check printing is offered only to legacy food businesses.
        mEnableCheckPrintFormItem.setHidden(!businessType.isLegacyFoodBusiness());

        mDrawerPinProtectionItem.setValue(Settings.getBool("DRAWER_AUTH_PROTECTION", false));

        // The drawer PIN switch is shown whenever the cash register state is anything other than
        // Disabled; it uses setVisible rather than setHidden.
        boolean drawerEnabled = DBCashRegister.getCurrentState() != DBCashRegister.State.Disabled;
        mDrawerPinProtectionItem.setVisible(drawerEnabled);
        boolean isGiftCardWebPayment = (company.getGiftCardWebPaymentType() == WebPaymentTask.WebPaymentType.GiftCard);

        // Automatic gift card code generation is shown only when the company's gift card web
        // payment type is GiftCard.
        mGenerateGCCodeItem.setHidden(!isGiftCardWebPayment);

        // Reads back the view mode set earlier in this method, so item size and grid columns
        // follow the stored SmartShelves mode.
        boolean gridMode = mSmartShelvesViewModeItem.getValue() == SmartShelves.ViewMode.Grid;

        // Item size needs grid mode on a tablet, while grid columns need grid mode in a
        // restaurant, so the two items can be hidden independently.
        mSmartShelvesItemSizeItem.setHidden(!gridMode || !ICDevice.isTablet());
        mSmartShelvesGridColumnsItem.setHidden(!gridMode || !isRestaurant);

        mSelfOrderingMenuColumnsItem.setHidden(!company.enableSelfCheckout);

        mEnableFingerprintScanItem.setValue(Settings.getBool("FINGERPRINT_SCAN_ENABLED"));
        // Fingerprint scanning keeps its stored value but is hidden on devices whose reader is not
        // compatible.
        mEnableFingerprintScanItem.setHidden(!FingerprintManager.isDeviceCompatibleWithReader());

        // Reattaching the listener here means only changes made after this refresh reach
        // onFormItemValueChanged.
        form.setListener(this);
    }

    /**
     * Stores the value of whichever item changed; each check is a separate if, but since every
     * field is a distinct object, at most one branch matches, and the company is then saved and
     * announced in every case that gets past the guards.
     */
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // Changes arriving while the fragment is not resumed are ignored completely, before the
        // base class is told about them.
        if(!isResumed()) return;

        super.onFormItemValueChanged(formItem, newValue);

        DBCompany company = DBCompany.currentCompany();
        // Without a current company nothing is stored, including device-only settings that do not
        // use the company.
        if (company == null) {
            return;
        }

        if (formItem == mDeviceNameItem) {
            ICDevice.setUserDefinedName((String) newValue);
        }

        if(formItem == mCaptureSignatureFormItem) {
            Settings.putBool("REQUIRE_SIGNATURE", (Boolean) newValue);
        }

        if(formItem == mSmartShelvesViewModeItem) {
            SmartShelves.setViewMode((SmartShelves.ViewMode) newValue);
        }

        if (formItem == mEnableCheckPrintFormItem) {
            company.setCheckPrintEnabled((Boolean) newValue);
        }

        if (formItem == mDailyOrderStartCount) {
            company.setDailyOrderStartCount(((Number) newValue).intValue());
        }

        if (formItem == mEnableOrderReferencePromptFormItem) {
            company.setOrderReferencePromptEnabled((Boolean)newValue);
        }

        if (formItem == mDefaultRegisterPageFormItem) {
            RegisterSubPageFragment.SubPage page = (RegisterSubPageFragment.SubPage)newValue;
            // A cleared selection stores the name of the default home page, so the key always
            // holds a valid page name.
            Settings.putString("REGISTER_HOME_PAGE", page == null ? RegisterSubPageFragment.SubPage.getDefaultHomePage().name() : page.name());
        }

        if (formItem == mDefaultOrderTypeItem) {
            DBOrderType.setDefaultOrderType((DBOrderType) newValue);
        }

        if (formItem == mDefaultModuleItem) {
            company.setDefaultModuleType((com.velmeren.Configuration.Module.Type) newValue);
        }

        if (formItem == mDefaultChargeButtonActionItem) {
            company.setDefaultChargeButtonAction((DBCompany.ChargeButtonAction)newValue);
        }

        if (formItem == mDefaultKitchenHeaderItem) {
            ReceiptBuilder.setDefaultChargeButtonAction((ReceiptBuilder.KitchenReceiptHeaderType)newValue);
        }

        if (formItem == mDefaultOrderStatusFilterItem) {
            // A cleared selection stores -1; otherwise the status's id is stored.
            Settings.putInt("DEFAULT_ORDER_STATUS_FILTER", newValue == null ? -1 : ((DBOrder.OrderStatus) newValue).id);
        }

        // Device services are restarted after the scale flag changes so the new setting takes
        // effect without reopening the app.
        if (formItem == mEnableScaleItem) {
            company.setScaleEnabled((Boolean)newValue);
            DeviceManager.restartServicesIfNeeded();
        }

        if (formItem == mOfflineDrawerCloseFormItem) {
            Settings.putBool("OFFLINE_DRAWER_CLOSE_ENABLED", (Boolean) newValue);
        }

        if (formItem == mScaleVendorItem) {
            final Scale.VendorType finalNewVendor = (Scale.VendorType)newValue;
            // Nothing happens when the new vendor is null or equal to the current one; otherwise
            // the vendor is saved only if the user confirms the restart.
            boolean applyNewVendor = finalNewVendor != null && Scale.getVendorType() != finalNewVendor;
            if (applyNewVendor) {
                ICAlertDialog.confirm(R.string.app_general_please_confirm,
                                      R.string.cc_restart_required,
                                      R.string.restart,
                                      R.string.app_general_cancel,
                                      new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int id) {
                                              // The vendor is stored before the restart request is
                                              // broadcast, so the restarted app reads the new
                                              // vendor; cancelling passes no listener and leaves
                                              // the stored vendor unchanged.
                                              Scale.setVendorType(finalNewVendor);
                                              BroadcastManager.sendBroadcast(new Intent("APP_RESTART_REQUEST"));
                                          }
                                      },
                                      null);
            }
        }

        if (formItem == mSkipWeightConfirmationItem) {
            Settings.putBool("SKIP_WEIGHT_CONFIRMATION", (Boolean)newValue);
        }

        if (formItem == mEnableSelfOrderingFormItem) {
            company.setSelfOrderingEnabled((Boolean)newValue);
        }

        if (formItem == mGenerateGCCodeItem) {
            DBCompany.setShouldAutoGenerateGCCode((Boolean)newValue);
        }

        if (formItem == mLockOutAfterEverySaleFormItem) {
            company.setLockOutAfterEverySale((Boolean)newValue);
        }

        if (formItem == mAutoAssignSalesPersonFormItem) {
            company.setAutoAssignSalesPerson((Boolean)newValue);
        }

        if (formItem == mAutoUpdateRewardsFormItem) {
            Settings.putBool("AUTO_UPDATE_REWARDS", (Boolean)newValue);
        }

        if (formItem == mGroupItemsItem) {
            company.setGroupOrderItems((Boolean)newValue);
        }

        if (formItem == mGroupDiscountsItem) {
            company.setGroupDiscounts((Boolean)newValue);
        }

        if (formItem == mTimeZoneItem) {
            // The device time zone is changed through LocalizationManager with a callback rather
            // than being written to Settings.
            LocalizationManager.setDeviceTimeZoneWithPermission(((TimeZoneInfo)newValue).getTimeZone(), new Callback<TimeZone>() {
                @Override
                public void onSuccess(TimeZone nuwTimeZone) {
                    // A null time zone on success shows no message.
                    if (nuwTimeZone == null) {
                        return;
                    }
                    ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.time_zone_update_success_format, nuwTimeZone.getID()));
                }

                @Override
                public void onError(Exception exc) {
                    // On error, the system time settings screen is opened so the user can change
                    // the zone there.
                    LocalizationManager.showSystemTimeSettings();
                }
            });
        }

        if(formItem == mRegisterLayoutItem) {
            company.setRegisterLayoutSetting(((Number)newValue).intValue());
        }

        if (formItem == mSyncPeriodItem) {
            Number minPeriod = ((Number) newValue);
            // The entered minutes are clamped to 5 to 60: entering 3 gives 5 and entering 90 gives
            // 60, and either shows an error toast and puts the clamped value back in the item.
            int syncPeriodMin = Math.min(Math.max(minPeriod.intValue(), 5), 60);
            if (minPeriod.intValue() != syncPeriodMin) {
                ICAlertDialog.toastError(R.string.sync_schedule_value_error);
            }
            mSyncPeriodItem.setValue(syncPeriodMin);
            // Stored in milliseconds, as invalidateView expects: 5 minutes becomes 5 * 60000 =
            // 300000, which is both saved and sent in the interval-changed broadcast.
            int syncPeriodMs = syncPeriodMin * 60000;
            Settings.putInt("SYNC_INTERVAL_KEY", syncPeriodMs);

            Intent intent = new Intent("SYNC_INTERVAL_DID_CHANGE");
            intent.putExtra("SYNC_INTERVAL_KEY", syncPeriodMs);
            BroadcastManager.sendBroadcast(intent);
        }

        if (formItem == mShowClockItem) {
            boolean showClock = (Boolean) newValue;
            Settings.putBool("showClock", showClock);

            // The new flag is broadcast along with being saved, so listeners get the value
            // directly from the intent.
            Intent intent = new Intent("showClockSettingsDidChange");
            intent.putExtra("showClock", showClock);
            BroadcastManager.sendBroadcast(intent);
        }

        if (formItem == mSyncOrdersImmediatelyItem) {
            Settings.putBool("syncOrdersImmediately", (Boolean) newValue);
        }

        if (formItem == mSyncWalkInBookingImmediatelyItem) {
            Settings.putBool("SYNC_WALK_IN_BOOKING_IMMEDIATELY", (Boolean) newValue);
        }

        if (formItem == mAdjustBookingOnServiceStartItem) {
            Settings.putBool("ADJUST_BOOKING_ON_SERVICE_START", (Boolean)newValue);
        }

        if (formItem == mBookingBoardingModeItem) {
            Settings.putBool("BOOKING_BOARDING_MODE", (Boolean)newValue);
        }

        if (formItem == mSendToKitchenOnHoldItem) {
            Settings.putBool("sendOnHold", (Boolean) newValue);
        }

        if (formItem == mAutoPrintReceiptItem) {
            Settings.putBool("autoPrintReceipt", (Boolean) newValue);
        }

        if (formItem == mAutoPrintGiftCardSlipsItem) {
            Settings.putBool("autoPrintGiftCardSlips", (Boolean) newValue);
        }

        if (formItem == mModifiersLayoutItem) {
            DBMenuModifier.setLayoutMode((DBMenuModifier.LayoutMode) newValue);
        }

        if (formItem == mAutoCloseModifiersItem) {
            Settings.putBool("AUTO_CLOSE_MODIFIERS", (Boolean) newValue);
        }

        if (formItem == mSkipReceiptScreenItem) {
            Settings.putBool("SKIP_RECEIPT_SCREEN", (Boolean) newValue);
        }

        if (formItem == mSentToKitchenVoidItem) {
            Settings.putBool("sendVoid", (Boolean) newValue);
        }

        if (formItem == mDbCleaningTimeItem) {
            DBManager.setDbServiceTime((Date) newValue);
        }

        if (formItem == mDeviceRebootItem) {
            Number rebootPeriod = (Number) newValue;
            // Reboot frequency is clamped to 0 to 30, so entering 45 stores 30, shows an error
            // toast and puts 30 back in the item.
            int rebootPeriodDays = Math.min(Math.max(rebootPeriod.intValue(), 0), 30);
            if (rebootPeriod.intValue() != rebootPeriodDays) {
                ICAlertDialog.toastError(R.string.device_reboot_frequency_value_error);
            }
            mDeviceRebootItem.setValue(rebootPeriodDays);
            Settings.putInt("DEVICE_REBOOT_FREQUENCY", rebootPeriodDays);
        }

        // Item size and grid column changes share one layout-changed intent, which carries only
        // the extra for the item that changed.
        if (formItem == mSmartShelvesItemSizeItem || formItem == mSmartShelvesGridColumnsItem) {
            Intent intent = new Intent("APP_ITEMS_LAYOUT_CHANGED");
            if(formItem == mSmartShelvesItemSizeItem) {
                SmartShelves.GridItemSize newSize = (SmartShelves.GridItemSize) newValue;
                // Size is stored as its id, matching the fromId lookup in invalidateView, while
                // the broadcast carries the enum value itself.
                Settings.putInt("APP_INVENTORY_ITEM_SIZE", newSize.getId());
                intent.putExtra("APP_INVENTORY_ITEM_SIZE", newSize);
            }

            if(formItem == mSmartShelvesGridColumnsItem) {
                int newColumns = ((Number) newValue).intValue();
                Settings.putInt("APP_QSR_MENU_NUMBER_OF_COLUMNS", newColumns);
                intent.putExtra("APP_QSR_MENU_NUMBER_OF_COLUMNS", newColumns);
            }
            BroadcastManager.sendBroadcast(intent);
        }

        if (formItem == mSelfOrderingMenuColumnsItem) {
            Settings.putInt("SELF_ORDERING_MENU_COLUMNS", ((Number) newValue).intValue());
        }

        if (formItem == mDrawerPinProtectionItem) {
            // Turning drawer protection on is saved at once; turning it off needs the current
            // employee's PIN first.
            final boolean protectionEnabled = (boolean) newValue;
            if (protectionEnabled) {
                Settings.putBool("DRAWER_AUTH_PROTECTION", protectionEnabled);
            } else {
                DBEmployee currentEmployee = DBEmployee.getCurrentUser();
                // With no current employee, nothing is stored and no dialog is shown.
                if (currentEmployee != null) {
                    // Shared by both of the last two callbacks of the PIN dialog; it rereads the
                    // stored flag, which is still on, and resets the switch to it.
                    final Runnable onAuthFailed = new Runnable() {
                        @Override
                        public void run() {
                            boolean currentProtectionEnabled = Settings.getBool("DRAWER_AUTH_PROTECTION");
                            mDrawerPinProtectionItem.invalidateValue(currentProtectionEnabled);
                        }
                    };
                    PincodeDialog.authorizeAsEmployee(currentEmployee, R.string.please_authorize_for_drawer_operation, new Runnable() {
                        @Override
                        public void run() {
                            // Only after a successful PIN entry is the flag cleared and the switch
                            // updated to match.
                            Settings.putBool("DRAWER_AUTH_PROTECTION", protectionEnabled);
                            mDrawerPinProtectionItem.invalidateValue(protectionEnabled);
                        }
                    }, onAuthFailed, onAuthFailed);
                }
            }
        }

        if (formItem == mPriceEmbeddedBarcodePatternItem) {
            Settings.putString("PRICE_EMBEDDED_BARCODE_PATTERN", (String) newValue);
        }

        if (formItem == mIdleTimeoutItem) {
            // The new flag is saved and also broadcast in the intent, so listeners need not read
            // Settings.
            boolean enableIdleTimeout = (boolean)newValue;
            Settings.putBool("IDLE_TIMEOUT", enableIdleTimeout);

            Intent intent = new Intent("IDLE_TIMEOUT_DID_CHANGE");
            intent.putExtra("IDLE_TIMEOUT", enableIdleTimeout);
            BroadcastManager.sendBroadcast(intent);
        }

        if (formItem == mEnableFingerprintScanItem) {
            Settings.putBool("FINGERPRINT_SCAN_ENABLED", (Boolean)newValue);
        }

        if (formItem == mEnableTipAdjustItem) {
            company.setTipAdjustEnabled((Boolean)newValue);
        }

        if (formItem == mAutoApplyCustomerPreferredPaymentTypesItem) {
            company.setAutoApplyCustomerPreferredPaymentTypesEnabled((Boolean) newValue);
        }

        if (formItem == mWeightFormatPrecisionItem) {
            // Weight precision is stored as the formatter's id.
            Settings.putInt("SCALE_DECIMAL_FORMAT", ((Settings.ScaleDecimalFormatter) newValue).getId());
        }

        // Every change that gets past the guards marks the company updated, saves it without its
        // relations and broadcasts a company data change, even when only a device setting was
        // written.
        company.markAsUpdated();
        company.saveWithoutRelations();

        IntentBuilder.dataDidChange(DBCompany.class).broadcast();
    }

    /**
     * Unlike onFormItemValueChanged, the base class is notified before the resumed check, so it
     * sees every start of editing.
     */
    @Override
    public void onFormItemStartEditing(FormItem formItem) {
        super.onFormItemStartEditing(formItem);
        if(!isResumed()) return;

        if(formItem == mDbCleaningTimeItem) {
            // The Handler uses the current thread's looper, and the scroll runs 200 ms later,
            // moving the container to the item's bottom coordinate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(0, mDbCleaningTimeItem.getBottom());
                }
            }, 200);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears focus from the device name field when the page is paused.
        mDeviceNameItem.clearFocus();
    }

    @Override
    protected int getEditingAccessPermissionId() {
        return 349;
    }

    @Override
    protected int getReadOnlyMessageId() {
        return R.string.features_readonly;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }
}
