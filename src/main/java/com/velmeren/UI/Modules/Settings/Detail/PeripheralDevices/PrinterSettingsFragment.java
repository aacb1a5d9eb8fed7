/*
 * Shows and edits the settings of one Printer handed in as user data. modelToForm copies the
 * printer into the form items and sets which items are visible. It detaches the form listener
 * while doing so, so these writes do not reach onFormItemValueChanged. formToModel validates the
 * form and writes the values back into a printer. onSave applies them to mPrinter and persists
 * them, while the sample-print button applies them to a clone. onFormItemValueChanged re-applies
 * the visibility rules as switches change, and a connection broadcast locks or unlocks the form.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class PrinterSettingsFragment extends BaseDeviceSettingsSubPage {
    /**
     * Set in onCreateView only when mUserData is a Printer. While it is null, modelToForm, the
     * broadcast receiver and the sample-print button all return early, and formToModel returns
     * false.
     */
    private Printer mPrinter;

    private TextInputFormItem mPrinterNameItem;
    private TextInputFormItem mPrinterPortItem;
    private TextInputFormItem mPrinterLocationItem;
    private SwitchFormItem mPrinterEnabledItem;
    private NumberInputFormItem mPrintingWidthItem;
    private SwitchFormItem mPosModeItem;
    private OptionFormItem mCashDrawerOptionItem;
    private SwitchFormItem mKitchenModeItem;
    private OptionFormItem mCategoriesItem;
    private SwitchFormItem mItemGroupingEnabledItem;
    private SwitchFormItem mCompactModifiersItem;
    private SwitchFormItem mSingleItemPrintModeItem;
    private SwitchFormItem mSetAsDefaultItem;
    private Button mPrintReceiptButton;
    private NumberInputFormItem mLabelFontSizeItem;

    /**
     * Lazily filled by getCategories. The same list is offered as options and is also used for the
     * size comparison in formToModel.
     */
    private List<DBCategory> mCategories;

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Registers or unregisters the receiver below, depending on observe.
        BroadcastManager.observeBroadcast(observe, "PRINTER_CONNECTION_STATUS_CHANGED", mPrinterBroadcastReceiver);
    }

    /**
     * On each connection-status change, locks the form with a message while the printer is
     * disconnected, and unlocks it when the printer is connected.
     */
    private BroadcastReceiver mPrinterBroadcastReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // The views may not exist yet, or no printer may have been passed in, so there is
            // nothing to update.
            if (mPrinterPortItem == null || mPrinter == null) {
                return;
            }

            Form form = getForm();

            if (!mPrinter.isConnected()) {
                form.setReadOnly(true);
                form.setReadOnlyMessage(R.string.printer_properties_disconnected);
            } else {
                form.setReadOnly(false);
                // Only the port is reloaded on reconnect, because it shows the printer's current
                // display address. Other fields keep any edits made so far.
                mPrinterPortItem.setValue(mPrinter.getDisplayAddress());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // instanceof is also false for null, so mPrinter stays null unless a Printer was supplied.
        if (mUserData instanceof Printer) {
            mPrinter = (Printer)mUserData;
        }

        View rootView = inflater.inflate(R.layout.fragment_settings_peripheral_devices_printer_settings, container, false);

        mPrinterNameItem = (TextInputFormItem) rootView.findViewById(R.id.printer_name_form_item);
        mPrinterPortItem = (TextInputFormItem) rootView.findViewById(R.id.printer_port_name_form_item);
        mPrinterLocationItem = (TextInputFormItem) rootView.findViewById(R.id.printer_location_form_item);
        mPrinterEnabledItem = (SwitchFormItem) rootView.findViewById(R.id.enable_printer_form_item);
        mPrintingWidthItem = (NumberInputFormItem) rootView.findViewById(R.id.printing_width_form_item);
        mPosModeItem = (SwitchFormItem) rootView.findViewById(R.id.enable_pos_mode_form_item);
        mCashDrawerOptionItem = (OptionFormItem) rootView.findViewById(R.id.cash_drawer_option_item);
        mKitchenModeItem = (SwitchFormItem) rootView.findViewById(R.id.enable_kitchen_mode_form_item);
        mCategoriesItem = (OptionFormItem) rootView.findViewById(R.id.categories_item);
        mItemGroupingEnabledItem = (SwitchFormItem) rootView.findViewById(R.id.items_grouping_form_item);
        mCompactModifiersItem = (SwitchFormItem) rootView.findViewById(R.id.enable_compact_modifiers);
        mSingleItemPrintModeItem = (SwitchFormItem) rootView.findViewById(R.id.enable_single_item_mode_item);
        mSetAsDefaultItem = (SwitchFormItem) rootView.findViewById(R.id.set_as_default_form_item);
        mPrintReceiptButton = (Button) rootView.findViewById(R.id.print_sample_receipt_button);
        mLabelFontSizeItem = (NumberInputFormItem) rootView.findViewById(R.id.label_font_size_item);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the form only after the item views exist, since modelToForm writes into them.
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        modelToForm(mPrinter);
    }

    private void modelToForm(final Printer printer) {
        final Form form = getForm();
        if (printer == null || form == null) {
            return;
        }

        // Detached so the setValue calls below don't trigger onFormItemValueChanged. It is
        // reattached as the last step of this method.
        form.setListener(null);

        final boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();
        final boolean isKitchenMode = mPrinter.isKitchenPrinter();
        final boolean isPosMode = mPrinter.isPosPrinter();
        final boolean isImpactPrinter = mPrinter.isImpactPrinter();

        mPrinterNameItem.setValue(mPrinter.getName());
        mPrinterPortItem.setValue(mPrinter.getDisplayAddress());
        mPrinterLocationItem.setValue(mPrinter.getLocation());
        mPrinterEnabledItem.setValue(mPrinter.isEnabled());
        // The stored width is eight times the number shown. For example, a stored 576 shows as 72,
        // and formToModel turns 72 back into 576. Integer division drops any remainder, so a
        // stored 580 would also show as 72.
        mPrintingWidthItem.setValue(mPrinter.getPrintableWidth().intValue() / 8);
        mPosModeItem.setValue(isPosMode);
        mKitchenModeItem.setValue(isKitchenMode);
        mCompactModifiersItem.setValue(isFoodBusiness && mPrinter.isCompactModifiersModeEnabled());
        mItemGroupingEnabledItem.setValue(mPrinter.isItemGroupingEnabled());
        mSingleItemPrintModeItem.setValue(mPrinter.isSingleItemPrintModeEnabled());
        mSetAsDefaultItem.setValue(mPrinter.isDefaultPrinter());
        mLabelFontSizeItem.setValue(mPrinter.getLabelFontSize());
        mCashDrawerOptionItem.setOptionsModels(new ArrayList(mPrinter.getAvailableCashDrawerOptions()));
        mCashDrawerOptionItem.setValue(mPrinter.getCashDrawerOption());

        mCategoriesItem.setOptionsModels(getCategories());
        // A null result from getSavedPrinterCategories means the printer prints all categories.
        mCategoriesItem.setValue(getSavedPrinterCategories());
        mCategoriesItem.setHidden(!isKitchenMode);

        // Each of these visibility rules is evaluated from the saved printer state. For example,
        // with kitchen mode on and an impact printer, single-item mode stays hidden.
        mCompactModifiersItem.setHidden(!isKitchenMode || !isFoodBusiness);
        mSingleItemPrintModeItem.setHidden(!isKitchenMode || isImpactPrinter);
        mSetAsDefaultItem.setHidden(!isPosMode);
        mCashDrawerOptionItem.setHidden(!isPosMode);

        // Reads the switch just set from the printer, so it reflects the saved single-item
        // setting. With kitchen mode on and single-item on, grouping is hidden and label font size
        // is shown.
        final boolean isSingleItemMode = mSingleItemPrintModeItem.getValue();
        mItemGroupingEnabledItem.setHidden(!isKitchenMode || isSingleItemMode);
        mLabelFontSizeItem.setHidden(!isKitchenMode || !isSingleItemMode);

        // Name and port are shown but cannot be edited here.
        mPrinterNameItem.setInEditableState(false);
        mPrinterPortItem.setInEditableState(false);

        // For impact printers the POS and kitchen switches are shown read-only.
        mPosModeItem.setInEditableState(!isImpactPrinter);
        mKitchenModeItem.setInEditableState(!isImpactPrinter);
        mKitchenModeItem.setTitle(LocalizationManager.getString(isFoodBusiness ? R.string.printer_properties_kitchen_mode_food :
                R.string.printer_properties_kitchen_mode_retail));

        mPrintingWidthItem.setFragmentManager(getFragmentManager());
        mPrintingWidthItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        mLabelFontSizeItem.setFragmentManager(getFragmentManager());
        mLabelFontSizeItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        mPrintReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrinter == null) {
                    return;
                }

                // The clone receives the unsaved form values, so a sample can be printed without
                // changing mPrinter. If validation fails, nothing is printed.
                Printer testPrinter = mPrinter.clone();
                if (!formToModel(testPrinter)) {
                    return;
                }

                // Disables the button for 1000 ms so repeated taps can't queue several sample
                // prints at once.
                mPrintReceiptButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPrintReceiptButton.setEnabled(true);
                    }
                }, 1000);

                // Called for every sample print, before checking the printer's mode.
                testPrinter.openCashDrawer();

                DBOrder sampleOrder = ReceiptBuilder.createSampleOrder();

                // The POS and kitchen branches are independent. A printer with both modes on
                // prints both samples.
                if (testPrinter.isPosPrinter()) {
                    ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT,
                            ReceiptSettings.ReceiptType.CUSTOMER_COPY);

                    receiptSettings.setPrinter(testPrinter);

                    OrderDetailsDialog.printReceiptForOrder(sampleOrder, receiptSettings, getFragmentManager());
                }

                if (testPrinter.isKitchenPrinter()) {
                    ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT);
                    receiptSettings.setPrinter(testPrinter);
                    receiptSettings.setForcePrint(true);

                    // Printers that support line mode get the ReceiptBuilder output directly.
                    // Others go through the same dialog path as the POS sample.
                    if (testPrinter.isLineModeSupported()) {
                        testPrinter.printReceipt(new ReceiptBuilder(sampleOrder, receiptSettings));
                    } else {
                        OrderDetailsDialog.printReceiptForOrder(sampleOrder, receiptSettings, getFragmentManager());
                    }
                }
            }
        });

        form.setListener(this);
    }

    private boolean formToModel(Printer printer) {
        // Validation runs before the null check, and on failure the printer is left untouched.
        if (!validateItemValues() || printer == null) {
            return false;
        }

        // A null selection leaves the printer's categories unchanged. Selecting every top-level
        // category is stored as null, meaning all. For example, with 5 categories, selecting 5
        // stores null, while selecting 3 stores those 3 ids as strings. Only the counts are
        // compared.
        Object categories = mCategoriesItem.getValue();
        if (categories != null) {
            List<DBCategory> selectedCategories = (List<DBCategory>)categories;
            if (selectedCategories.size() == getCategories().size()) {
                printer.setCategories(null);
            } else {
                List<String> categoryIds = new ArrayList<>();
                for (DBCategory category : selectedCategories) {
                    categoryIds.add(category.id.toString());
                }

                printer.setCategories(categoryIds);
            }
        }

        printer.setLocation(mPrinterLocationItem.getValue());
        printer.setEnabled(mPrinterEnabledItem.getValue());
        printer.setPosPrinter(mPosModeItem.getValue());
        // The value comes from the options list filled from getAvailableCashDrawerOptions in
        // modelToForm.
        printer.setCashDrawerOption((Printer.CashDrawerOption) mCashDrawerOptionItem.getValue());
        printer.setKitchenPrinter(mKitchenModeItem.getValue());
        printer.setItemGroupingEnabled(mItemGroupingEnabledItem.getValue());
        printer.setCompactModifiersModeEnabled(mCompactModifiersItem.getValue());
        // Inverse of the division by 8 in modelToForm.
        printer.setPrintableWidth(mPrintingWidthItem.getValue().intValue() * 8);
        printer.setSingleItemPrintModeEnabled(mSingleItemPrintModeItem.getValue());
        printer.setLabelFontSize(mLabelFontSizeItem.getValue().intValue());

        return true;
    }

    /**
     * Loaded once per fragment instance, so categories added later are not seen until the fragment
     * is recreated.
     */
    private List<DBCategory> getCategories() {
        if (mCategories == null) {
            mCategories = DBCategory.getTopLevelCategories();
        }

        return mCategories;
    }

    /**
     * Maps the saved id strings back to top-level category objects. The result follows the order
     * of getCategories, and saved ids that match no top-level category are dropped.
     */
    private List<DBCategory> getSavedPrinterCategories() {
        if (mPrinter.getCategories() == null) {
            // Null is passed on as-is so the option item shows every category as selected.
            return null; // select all
        }

        List<DBCategory> selectedCategories = new ArrayList<>();

        for(DBCategory category: getCategories()) {
            for (String categoryId : mPrinter.getCategories()) {
                if (category.id.toString().equals(categoryId)) {
                    selectedCategories.add(category);
                }
            }
        }

        return selectedCategories;
    }

    @Override
    protected boolean onSave() {
        // Writes directly into mPrinter. If validation fails, nothing is changed and the save is
        // refused.
        if (!formToModel(mPrinter)) {
            return false;
        }

        // wasDefault is read after formToModel, which does not change the default flag, so it
        // still reflects the saved state.
        boolean wasDefault = mPrinter.isDefaultPrinter();
        // A printer can only be default while POS mode is on. For example, if a default printer
        // has POS switched off, isDefault becomes false and updateDefaultPrinter(false, mPrinter)
        // clears it.
        boolean isDefault = mPrinter.isPosPrinter() && mSetAsDefaultItem.getValue();

        if (wasDefault != isDefault) {
            Printer.updateDefaultPrinter(isDefault, mPrinter);
        }

        // Persists the properties after the default-printer change has been applied.
        mPrinter.saveDeviceProperties();

        return true;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        // Changes arriving while the fragment is not resumed are ignored.
        if (!isResumed()) return;

        // Mirrors the POS visibility rule from modelToForm.
        if (item == mPosModeItem) {
            boolean isPosPrinter = mPosModeItem.getValue();
            mSetAsDefaultItem.setHidden(!isPosPrinter);
            mCashDrawerOptionItem.setHidden(!isPosPrinter);
        }

        // Categories, single-item mode and compact modifiers follow the kitchen switch. Compact
        // modifiers also need a food business.
        if (item == mKitchenModeItem) {
            boolean isKitchenPrinter = mKitchenModeItem.getValue();
            mCategoriesItem.setHidden(!isKitchenPrinter);
            mSingleItemPrintModeItem.setHidden(!isKitchenPrinter);
            mCompactModifiersItem.setHidden(!isKitchenPrinter || !DBCompany.getCurrentBusinessType().isFoodBusiness());
        }

        // Grouping and label font size depend on both switches, so both triggers share this block.
        // For example, with kitchen on and single-item off, grouping is shown and font size is
        // hidden.
        if (item == mKitchenModeItem || item == mSingleItemPrintModeItem) {
            boolean isKitchenPrinter = mKitchenModeItem.getValue();
            boolean isSingleItemPrintMode = mSingleItemPrintModeItem.getValue();
            mItemGroupingEnabledItem.setHidden(!isKitchenPrinter || isSingleItemPrintMode);
            mLabelFontSizeItem.setHidden(!isKitchenPrinter || !isSingleItemPrintMode);
        }
    }
}
