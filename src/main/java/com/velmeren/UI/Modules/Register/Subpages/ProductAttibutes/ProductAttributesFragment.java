/*
 * Edits one register order item through a form. modelToForm copies the item into the form
 * controls, and updateItemsVisibility shows or hides controls by product kind: gift card,
 * membership, prepaid package, return, service or open price. validateItemValues checks the
 * entered values, and formToModel writes them back into the item and its order. Gift card codes
 * and membership ids are checked by background tasks. Those tasks share mState, and mState drives
 * the progress bars and labels through invalidateView. Each callback acts only while its task is
 * still the one stored in its field. An embedded numpad writes the price, and its Enter key asks
 * the host to save. The appointment popup can replace the item with a new one built from the
 * edited booking.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.Membership.CheckMembershipIdTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditAppointmentPopup;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.FinancialNumpadFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableProductAttributesFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own financial numpad and to the edit-appointment popup. The quantity, price and
 * form-container fields it assigns in onCreateView are inherited from BaseAttributesFragment.
 */
public class ProductAttributesFragment extends BaseAttributesFragment implements NumpadFragment.EventListener, EditAppointmentPopup.OnAppointmentChangeListener {
    /**
     * getListener casts the base class listener to this type, so a host that registers a listener
     * must implement this interface.
     */
    public interface EventListener extends MenuItemAttributesContainer.ItemControlsListener {
        void onOrderItemDeleteRequest(DBOrderItem item);
        void onOrderItemSaveRequest(DBOrderItem item);
        void onSearchProductInOtherLocations(String sku);
    }

    /**
     * Cached root view. Later onCreateView calls return it unchanged, so the controls are looked
     * up and wired only once, even after onDestroyView.
     */
    private View view;

    private TextInputFormItem mNameItem;
    private ExpandableProductAttributesFormItem mAttributesItem;
    private NumpadFragment mNumpadFragment;
    private View mNumpadContainer;
    private Button mDeleteButton;
    private Button mEditAppointmentButton;
    private Button mSearchInOtherLocationsButton;
    private ICButton mDiscountButton;

    // Gift card UI
    private TextInputFormItem mGiftCardCode;
    private TextInputFormItem mGiftCardEmail;
    private TextInputFormItem mGiftCardName;
    private View mGiftCardExistLabel;
    private ProgressBar mProgressBar;

    // Membership UI
    private TextInputFormItem mMembershipId;
    private TextInputFormItem mMembershipFrequencyType;
    private View mMembershipIdExistLabel;
    private ProgressBar mMembershipProgressBar;

    private DiscountFormItem mDiscountFormItem;
    private QuantityFormItem mRedemptionQuantityItem;
    private NumberInputFormItem mQohItem;
    private OptionFormItem mSalespersonItem;

    private TextInputFormItem mSerialNumberFormItem;
    private TextInputFormItem mNotesItem;
    private SwitchFormItem     mApplyAutoDiscountsItem;
    private SwitchFormItem     mTaxableItem;
    private TextViewFormItem mSkuFormItem;
    private TextViewFormItem mTaxFormItem;
    private OptionFormItem mShippingOptionItem;

    /**
     * Both gift card flags are written only through updateGiftCardValidationStatus. invalidateView
     * shows the exists label only when both are true for a gift card item.
     */
    private boolean mIsGiftCardExist = false;
    private boolean mIsGiftCardValidated = false;
    /**
     * Starts true, so a membership item that was never checked passes validateItemValues.
     * processMembershipId sets it back to true before each new check.
     */
    private boolean mIsMembershipIdValid = true;
    private SwitchFormItem mSalespersonApplyToAllItem;
    private SegmentedControlFormItem mReturnTypeItem;
    private EditAppointmentPopup mEditAppointmentPopup;

    /**
     * Options of the return type control. formToModel maps RETURN_TO_STOCK to returnToStock true
     * and RMA to false, and only for refund items.
     */
    public enum ReturnType {
        RMA(R.string.rma),
        RETURN_TO_STOCK(R.string.return_to_stock);

        ReturnType(int titleStringRes) {
            mTitleStringRes = titleStringRes;
        }

        @Override
        public String toString() {
            // The title is resolved on every call, so it follows the current localization.
            return LocalizationManager.getString(mTitleStringRes);
        }

        private int mTitleStringRes;
    }

    /**
     * Called once per finished gift card check with the exists result. Skipped checks and failed
     * requests report false.
     */
    public interface CheckGiftCardListener {
        void onGiftCardCheckDone(boolean isExists);
    }

    /**
     * Stores the flags without refreshing the screen. The labels change on the next setState,
     * which calls invalidateView.
     */
    public void updateGiftCardValidationStatus(boolean isValidated, boolean isExist) {
        mIsGiftCardValidated = isValidated;
        mIsGiftCardExist = isExist;
    }

    public boolean isGiftCardExist() {
        return mIsGiftCardExist;
    }

    public boolean isGiftCardValidated() {
        return mIsGiftCardValidated;
    }

    public boolean isMembershipIdValid() {
        return mIsMembershipIdValid;
    }

    public void setMembershipIdValid(boolean isValid) {
        mIsMembershipIdValid = isValid;
    }

    /**
     * Receives the success flag of the membership id task.
     */
    public interface CheckMembershipListener {
        void onMembershipCheckDone(boolean isExists);
    }


    /**
     * Each of these listeners holds a single value, so setting a new one replaces the old one.
     */
    private CheckGiftCardListener mGiftCardCheckListener;
    public void setGiftCardCheckListener(CheckGiftCardListener listener) {
        mGiftCardCheckListener = listener;
    }

    private CheckMembershipListener mMembershipCheckListener;
    public void setMembershipCheckListener(CheckMembershipListener listener) {
        mMembershipCheckListener = listener;
    }

    /**
     * Forwards the current item for deletion. Nothing happens when no host listener is set.
     */
    private View.OnClickListener mDeleteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderItemDeleteRequest(getOrderItem());
            }
        }
    };
    private View.OnClickListener mEditAppointmentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditAppointmentPopup();
        }
    };

    /**
     * Requires a non-empty SKU on the current item. A click without one does nothing.
     */
    private View.OnClickListener mSearchInOtherLocationsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null && !TextUtils.isEmpty(getOrderItem().sku)) {
                getListener().onSearchProductInOtherLocations(getOrderItem().sku);
            }
        }
    };

    /**
     * Only the first booking of the item is edited. Without bookings no popup opens. The popup is
     * kept in a field so onDestroyView can detach this fragment as its listener.
     */
    private void showEditAppointmentPopup() {
        List<DBBooking> items = getOrderItem().getBookings();
        DBBooking booking = items.isEmpty() ? null : items.get(0);
        if (booking == null) {
            return;
        }

        mEditAppointmentPopup = new EditAppointmentPopup();
        mEditAppointmentPopup.setBooking(booking);
        mEditAppointmentPopup.setListener(this);
        mEditAppointmentPopup.show(getFragmentManager(), EditAppointmentPopup.class.getSimpleName());
    }

    /**
     * WAIT covers a running gift card or membership check. Both checks share this one value, so
     * whichever finishes sets it back to DEFAULT.
     */
    private enum State {
        DEFAULT,
        WAIT,
    }

    private State mState;

    /**
     * Each change calls invalidateView. That call is a no-op until the fragment's view exists.
     */
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    /**
     * Reads the switch directly, so onCreateView must already have run.
     */
    public boolean shouldApplySalespersonToAllItems() {
        return mSalespersonApplyToAllItem.getValue();
    }

    /**
     * These overrides give the base class the discount, salesperson and taxable items from this
     * layout.
     */
    @Override
    protected DiscountFormItem getDiscountItem() {
        return mDiscountFormItem;
    }

    @Override
    protected OptionFormItem getSalespersonItem() {
        return mSalespersonItem;
    }

    @Override
    protected SwitchFormItem getTaxableStateItem() {
        return mTaxableItem;
    }

    /**
     * Stops a pending gift card check. Its callbacks would return early anyway once mGiftCardTask
     * no longer points at them.
     */
    @Override
    public void resetToInitialState() {
        super.resetToInitialState();

        setState(State.DEFAULT);

        if (mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the existing controls and listeners, and skips creating
        // a second numpad fragment.
        if (view != null) return view;

        view = inflater.inflate(R.layout.fragment_product_attributes, container, false);

        mFormContainer = (ScrollView)view.findViewById(R.id.form_container);

        mNameItem = (TextInputFormItem)view.findViewById(R.id.product_name);
        mQuantityFormItem = (QuantityFormItem)view.findViewById(R.id.product_quantity);
        mRedemptionQuantityItem = (QuantityFormItem)view.findViewById(R.id.redemption_quantity);
        mPriceFormItem = (PriceFormItem)view.findViewById(R.id.product_price);
        mDiscountFormItem = (DiscountFormItem)view.findViewById(R.id.discount_item);
        mDiscountButton = (ICButton) view.findViewById(R.id.discount_button);
        mQohItem = (NumberInputFormItem) view.findViewById(R.id.product_qoh);
        mShippingOptionItem = (OptionFormItem) view.findViewById(R.id.shipping_option_item);

        mSalespersonItem = (OptionFormItem) view.findViewById(R.id.salesperson_item);

        mDeleteButton = (Button)view.findViewById(R.id.delete_button);
        mEditAppointmentButton = (Button)view.findViewById(R.id.edit_appointment_button);

        mGiftCardCode = (TextInputFormItem) view.findViewById(R.id.gift_card_code);
        mGiftCardExistLabel = view.findViewById(R.id.gift_card_exist_label);
        mGiftCardName = (TextInputFormItem) view.findViewById(R.id.gift_card_name);
        mGiftCardEmail = (TextInputFormItem) view.findViewById(R.id.gift_card_email);



        mAttributesItem = (ExpandableProductAttributesFormItem)view.findViewById(R.id.new_product_modifiers_item);

        mNumpadContainer = view.findViewById(R.id.numpadContainer);
        mSalespersonApplyToAllItem = (SwitchFormItem) view.findViewById(R.id.salesperson_switch_item);
        mReturnTypeItem = (SegmentedControlFormItem) view.findViewById(R.id.return_type_item);
        mSearchInOtherLocationsButton = (Button) view.findViewById(R.id.search_in_other_locations_button);
        mNotesItem = (TextInputFormItem) view.findViewById(R.id.notes_form_item);
        mSerialNumberFormItem = (TextInputFormItem) view.findViewById(R.id.serial_number_form_item);
        mSkuFormItem = (TextViewFormItem) view.findViewById(R.id.sku_form_item);
        mApplyAutoDiscountsItem = (SwitchFormItem) view.findViewById(R.id.apply_auto_discounts_item);
        mTaxableItem = (SwitchFormItem) view.findViewById(R.id.taxable_item);
        mTaxFormItem = (TextViewFormItem) view.findViewById(R.id.tax_form_item);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mMembershipId = (TextInputFormItem) view.findViewById(R.id.membership_id);
        mMembershipIdExistLabel = view.findViewById(R.id.membership_id_exist_label);
        mMembershipFrequencyType = (TextInputFormItem) view.findViewById(R.id.membership_frequency_type);
        mMembershipProgressBar = (ProgressBar) view.findViewById(R.id.membership_progress_bar);

        // The quantity-on-hand, SKU, tax and frequency items are display-only.
        mSalespersonApplyToAllItem.setTooltipText(LocalizationManager.getString(R.string.salesperson_apply_to_all_tooltip));

        mNameItem.addValidator(new NonEmptyStringValidator());

        mQohItem.setInEditableState(false);
        mSkuFormItem.setInEditableState(false);
        mTaxFormItem.setInEditableState(false);
        mMembershipFrequencyType.setInEditableState(false);

        // The length rule of 0 to 20 is applied to the digits-only form of the text, so separators
        // added by formatCardNumber are not counted.
        mGiftCardCode.addValidator(new StringLengthValidator(true, 0,20) {
            @Override
            public boolean validate(String fieldValue) {
                String numericValue = LocalizationManager.getNumericString(fieldValue);
                return super.validate(numericValue);
            }
        });

        mMembershipId.addValidator(new StringLengthValidator(true, 0, 20));
        // Both code fields share mCodeEnterAction, so Enter leaves the field instead of being
        // handled as text input.
        mGiftCardCode.getEditText().setOnEditorActionListener(mCodeEnterAction);
        mMembershipId.getEditText().setOnEditorActionListener(mCodeEnterAction);
        mNotesItem.addValidator(new StringLengthValidator(false, 0, 200));

        mQuantityFormItem.setFragmentManager(getFragmentManager());
        mRedemptionQuantityItem.setFragmentManager(getFragmentManager());
        mPriceFormItem.setFragmentManager(getFragmentManager());
        mDiscountFormItem.setFragmentManager(getFragmentManager());

        mDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDiscountFormItem.showDiscountPopup(getOrder(), getOrderItem());
            }
        });

        mEditAppointmentButton.setOnClickListener(mEditAppointmentOnClickListener);

        mDeleteButton.setOnClickListener(mDeleteButtonOnClickListener);

        mSearchInOtherLocationsButton.setOnClickListener(mSearchInOtherLocationsOnClickListener);

        // The segmented control offers exactly the two ReturnType values, in this order.
        mReturnTypeItem.setOptionsModels(Arrays.asList(ReturnType.RMA, ReturnType.RETURN_TO_STOCK));

        // A new numpad is created only on the first onCreateView. The child fragment manager
        // places it in numpadContainer through replace.
        mNumpadFragment = new FinancialNumpadFragment();

        // A form that was set earlier is kept. Only when none exists does the layout's form become
        // the form.
        if (getForm() == null) {
            setForm((Form) view.findViewById(R.id.form));
        }

        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, mNumpadFragment).commit();

        // With no item assigned yet, the form stays unfilled at this point.
        if (getOrderItem() != null) {
            modelToForm();
        }

        reloadEmployeeRelatedData();
        // Inside onCreateView, getView() is still null, so this only stores DEFAULT in mState. The
        // labels are refreshed by the next setState call.
        setState(State.DEFAULT);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Both tasks are stopped and cleared so their callbacks find a different field value and
        // return without touching views. The popup listener is cleared so a later appointment
        // change is not delivered here.
        super.onDestroyView();

        if (mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }

        if (mMembershipCheckTask != null) {
            mMembershipCheckTask.stop();
            mMembershipCheckTask = null;
        }

        if (mEditAppointmentPopup != null) {
            mEditAppointmentPopup.setListener(null);
        }
    }

    @Override
    public boolean validateItemValues(boolean showError) {
        if (!super.validateItemValues(showError)) return false;

        DBOrderItem orderItem = getOrderItem();
        DBProductService product = orderItem.getProductService();
        boolean isGiftCard = product != null && product.isGiftCard;
        boolean isMembership = product != null && product.isMembership();

        if (isGiftCard && mPriceFormItem.getValue().doubleValue() == 0.0) {
            if (showError) {
                mPriceFormItem.showFailedValidationState();
            }
            return false;
        }

        if (mShippingOptionItem != null && !mShippingOptionItem.isHidden() && (mShippingOptionItem.getValue() == null || mShippingOptionItem.getValue() == Shipping.Type.RequireAtCheckout)) {
            if (showError) mShippingOptionItem.showFailedValidationState();
            return false;
        }

        if (isMembership && !isMembershipIdValid()) {
            if (showError) mMembershipId.showFailedValidationState();
            return false;
        }

        return true;
    }

    @Override
    protected void modelToForm() {
        getForm().setListener(null);
        mShippingOptionItem.resetValidationState();

        DBCompany company = DBCompany.currentCompany();
        DBOrderItem orderItem = getOrderItem();
        DBOrder order = getOrder();
        List<DBDiscount> appliedDiscounts = orderItem.getAppliedDiscounts();
        DBProductService product = orderItem.getProductService();
        DBGiftCard giftCard = orderItem.getGiftCard();
        DBMembershipActivation membership = orderItem.getMembershipActivation();

        boolean isService = product != null && product.isService;
        boolean isTaxable = product != null && product.taxCategoryId != null;
        boolean enableSerialNumber = product != null && product.enableSerialNumber;
        int personStringRes = isService ? R.string.service_provider : R.string.salesperson;
        boolean isMembership = product != null && product.isMembership();


        String productName = orderItem.name;
        if (orderItem.isPrepaidPackage()) {
            productName += " (Prepaid package item)";
        }
        getNavigationItem().setTitle(productName);

        mQuantityFormItem.invalidateSettings();
        mRedemptionQuantityItem.invalidateSettings();
        mPriceFormItem.invalidateSettings();


        // The price title is chosen here. A prepaid-account gift card gets "amount". Any other
        // gift card gets "gift card balance", except a refund. Non-gift-card products and refunded
        // gift cards keep "product price".
        boolean isGiftCard = product != null && product.isGiftCard;
        boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);
        int priceTitleStringId = R.string.product_price;
        if (isGiftCard) {
            if (isPrepaidAccount) {
                priceTitleStringId = R.string.amount;
            } else if (!orderItem.isRefund()) {
                priceTitleStringId = R.string.gift_card_balance;
            }
        }

        String priceTitle = LocalizationManager.getString(priceTitleStringId);

        mPriceFormItem.setValue(orderItem.price);
        mPriceFormItem.setInEditableState(!orderItem.isPrepaidPackage());
        // Validators are rebuilt on every fill so bounds from a previous item don't remain. A
        // refunded gift card priced 50 may only be edited within 0 to 50.
        mPriceFormItem.resetValidators();
        if (isGiftCard && orderItem.isRefund()) {
            mPriceFormItem.addValidator(new NumberValidator(0.0, orderItem.price));
        }
        mPriceFormItem.setShouldValidateAccessPermissions(product != null && !product.priceCanBeFree);

        mNameItem.setValue(orderItem.name);

        mQuantityFormItem.setValue(orderItem.quantity, orderItem.getTareWeight(), orderItem.getUnits());
        mQuantityFormItem.setInEditableState(!orderItem.isPrepaidPackage());
        mQuantityFormItem.setTitle(isMembership ? LocalizationManager.getString(R.string.membership_term) : LocalizationManager.getString(R.string.product_quantity_short));

        // A null redemption quantity is replaced with 0.0 in the model itself, not only in the
        // form.
        if (orderItem.redemptionQuantity == null) {
            orderItem.redemptionQuantity = 0.0;
        }

        mRedemptionQuantityItem.setValue(orderItem.redemptionQuantity);
        // By default the maximum is the item quantity truncated to an int, so 3.7 gives 3.
        mRedemptionQuantityItem.setMaxValue((int)orderItem.quantity);
        mRedemptionQuantityItem.setMinValue(0);

        // For a package redemption that has its package item and order, the bounds become 1 up to
        // purchased minus redeemed. For example, 10 purchased and 4 redeemed gives a maximum of 6.
        if (orderItem.isPrepaidPackageRedemption() && orderItem.getOrderPackageItem() != null && order != null) {
            double purchasedQuantity = orderItem.getOrderPackageItem().quantity;
            double redeemedQuantity = order.getOrderPackageItemsQuantity(orderItem.orderPackageItemId, orderItem.mobileId);
            mRedemptionQuantityItem.setMaxValue(Double.valueOf(purchasedQuantity - redeemedQuantity).intValue());
            mRedemptionQuantityItem.setMinValue(1);
        }

        mPriceFormItem.setTitle(priceTitle);

        mQohItem.invalidateValueAndNotify(orderItem.getStock());

        mSkuFormItem.setValue(orderItem.sku);
        mTaxFormItem.setValue(Money.formatCurrency(orderItem.getTaxAmount()));

        mApplyAutoDiscountsItem.setValue(!orderItem.isDisableAutomatedDiscounts());

        // The switch is on only when the product has a tax category and taxes are not disabled on
        // the item.
        mTaxableItem.invalidateValue(isTaxable && !orderItem.isDisableTaxes());

        mSalespersonItem.setValue(orderItem.getSalesPerson());
        setOriginalSalesPerson(orderItem.getSalesPerson());
        mSalespersonItem.setTitle(LocalizationManager.getString(personStringRes));

        // The switch starts on when the item's salesperson equals the order's salesperson.
        // onFormItemValueChanged recomputes it the same way.
        mSalespersonApplyToAllItem.setValue(order != null && orderItem.getSalesPerson() != null && orderItem.getSalesPerson().equals(order.getSalesperson()));

        // The listener is detached while the value is reset to 0, so onNumpadValueChanged doesn't
        // overwrite the price with 0.
        mNumpadFragment.setListener(null);
        mNumpadFragment.setValue(0);
        mNumpadFragment.setListener(this);

        if (orderItem.hasAttributes()) {
            mAttributesItem.setProductService(product);
            mAttributesItem.setValue(orderItem.getAttributes());
        }

        if (enableSerialNumber) {
            mSerialNumberFormItem.setValue(orderItem.getSerialNumber());
        }

        // The code is shown formatted. Focus goes to the form and the keyboard is hidden, so the
        // code field isn't left open for typing.
        if (isGiftCard && giftCard != null) {
            mGiftCardCode.setValue(LocalizationManager.formatCardNumber(giftCard.giftCardCode));
            mGiftCardEmail.setValue(giftCard.email);
            mGiftCardName.setValue(giftCard.name);
            getForm().setFocus(getActivity());
            hideKeyboard();
        }
        if (isMembership && membership != null) {
            mMembershipId.setValue(membership.membershipId);
            mMembershipFrequencyType.setValue(membership.getFrequencyType().getName());
            // For memberships, the quantity item shows the stored term instead of
            // orderItem.quantity. formToModel reads the term back from this item.
            mQuantityFormItem.setValue(orderItem.getCustomAttributes().membershipTerm);
            getForm().setFocus(getActivity());
            hideKeyboard();
        }

        // The rain check title needs the company flag to be set together with a rain check payment
        // method id.
        boolean isRaincheckEnabled = (company != null && company.isRaincheckEnabled && company.raincheckCustomPaymentMethodId != null);
        if (isRaincheckEnabled) {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount_custom_discount_rain_check));
        } else {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount));
        }
        mDiscountFormItem.invalidateValue(appliedDiscounts);

        mReturnTypeItem.setValue(orderItem.returnToStock ? ReturnType.RETURN_TO_STOCK : ReturnType.RMA);

        // For a return, the range runs from getMaxReturnQuantity up to -0.0001, so only negative
        // quantities pass. For example, a value of -3 from getMaxReturnQuantity allows -3 to
        // -0.0001. Other items allow -9999 to 9999. NonZeroValidator rejects 0 in both cases.
        double minQuantityValue;
        double maxQuantityValue;

        if (orderItem.isReturn()) {
            minQuantityValue = orderItem.getMaxReturnQuantity();
            maxQuantityValue = -0.0001;
        } else {
            maxQuantityValue = 9999;
            minQuantityValue = -9999;
        }

        mQuantityFormItem.resetValidators();
        mQuantityFormItem.addValidator(new NumberValidator(minQuantityValue, maxQuantityValue));
        mQuantityFormItem.addValidator(new NonZeroValidator());

        // With a predefined subtotal, the quantity and price items are linked to each other
        // through weak references, and each receives the same subtotal.
        if (orderItem.predefinedSubtotal != null) {
            mQuantityFormItem.setPriceFormItem(new WeakReference<>(mPriceFormItem), orderItem.predefinedSubtotal);
            mPriceFormItem.setQuantityFormItem(new WeakReference<>(mQuantityFormItem), orderItem.predefinedSubtotal);
        }

        mNotesItem.setValue(orderItem.getNotes());

        setShippingOption(orderItem);

        mDiscountFormItem.setDiscountPopupTitle(product != null ? LocalizationManager.getString(R.string.apply_discount_to, product.name) : null);

        // Visibility is set only after all values are in place, because it reads the quantity
        // value from the form.
        updateItemsVisibility();

        getForm().setListener(this);
    }

    /**
     * The options are replaced with the types that apply to this item, and the value is cleared
     * first. The stored option is restored only if it is still among them. Otherwise the value
     * stays null, which validateItemValues rejects while the item is visible.
     */
    private void setShippingOption(DBOrderItem orderItem) {
        List<Shipping.Type> applicableShippingTypes = orderItem.getApplicableShippingTypes();
        Shipping.Type selectedOption = orderItem.getShippingOption();

        mShippingOptionItem.setOptionsModels(applicableShippingTypes);
        mShippingOptionItem.setValue(null);

        if (applicableShippingTypes.contains(selectedOption)) {
            mShippingOptionItem.setValue(selectedOption);
        }
    }

    /**
     * Leaves every control untouched when there is no current user or no product. It runs from
     * modelToForm and again on each quantity or salesperson change. isReturn comes from the
     * quantity item, not the model, so entering a negative quantity switches to the return layout
     * immediately.
     */
    private void updateItemsVisibility() {
        DBOrderItem orderItem = getOrderItem();
        DBProductService product = orderItem.getProductService();
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        if (DBEmployee.getCurrentUser() == null || product == null) {
            return;
        }

        boolean isReturn = mQuantityFormItem.getValue() < 0;
        boolean isTaxable = product.taxCategoryId != null;
        boolean disablePriceAndQuantity = Double.compare(orderItem.price, 0.0) == 0;
        boolean isService = orderItem.isService;
        boolean isPrepaidPackage = orderItem.isPrepaidPackage();
        boolean isPrepaidPackageRedemption = orderItem.isPrepaidPackageRedemption();
        boolean enableSerialNumber = product.enableSerialNumber && orderItem.getReturnItem() == null;
        boolean isAstroReward = orderItem.isAstroReward();
        boolean isOpenPriceProduct = product.isMiscellaneous();

        // This is the same as (open price or zero price) and not a redemption and not an
        // AstroReward. A miscellaneous product priced 10 shows the embedded numpad. A regular
        // product priced 5 hides it.
        boolean navigationEnabled = !(!isOpenPriceProduct && !disablePriceAndQuantity || isPrepaidPackageRedemption || isAstroReward);

        boolean isGiftCard = product.isGiftCard;
        boolean isMembership = product.isMembership();
        boolean isUnregisteredGiftCard = DBGiftCard.isPrepaidAccount(orderItem.getGiftCard());
        boolean isTerminalGiftCard = company != null && company.getGiftCardProvider().isTerminalBased();
        // The code, name and email fields appear only for a gift card that is not a prepaid
        // account and whose provider is not terminal based.
        boolean showGiftCard = isGiftCard && !isUnregisteredGiftCard && !isTerminalGiftCard;
        boolean showMembershipId = isMembership && product.getMembershipType() == DBProductService.MembershipType.Membership;

        boolean showSearchButton = !isOpenPriceProduct && !isGiftCard;
        boolean hasTeeSheetCustomers = orderItem.getCustomAttributes().teeSheetCustomersInfo != null && orderItem.getCustomAttributes().teeSheetCustomersInfo.size() > 0;
        mQuantityFormItem.setHidden(isGiftCard || hasTeeSheetCustomers || isPrepaidPackageRedemption || isAstroReward);
        mRedemptionQuantityItem.setHidden(!isPrepaidPackage);
        mNameItem.setHidden(!isOpenPriceProduct);
        mQohItem.setHidden(isService || isGiftCard || isOpenPriceProduct || disablePriceAndQuantity || isMembership);
        mPriceFormItem.setHidden(isAstroReward);

        mGiftCardCode.setVisible(showGiftCard);
        mGiftCardEmail.setVisible(showGiftCard);
        mGiftCardName.setVisible(showGiftCard);
        mGiftCardExistLabel.setVisibility(View.GONE);
        mGiftCardEmail.setInEditableState(!isReturn);
        mGiftCardName.setInEditableState(!isReturn);
        mGiftCardCode.setInEditableState(!isReturn);
        // Every visibility pass on a gift card item starts checkGiftCardCode again. Each quantity
        // or salesperson edit therefore restarts the check.
        if (isGiftCard) {
            checkGiftCardCode();
        }

        mMembershipId.setVisible(showMembershipId);
        mMembershipFrequencyType.setVisible(isMembership);
        mMembershipIdExistLabel.setVisibility(View.GONE);
        // The id check runs only for the Membership type. Other membership types show the
        // frequency field without an id.
        if (showMembershipId) {
            processMembershipId();
        }

        mSerialNumberFormItem.setHidden(!enableSerialNumber);

        mSalespersonApplyToAllItem.setHidden(getSalesPerson() == null);
        mNumpadContainer.setVisibility(navigationEnabled ? View.VISIBLE : View.GONE);
        mAttributesItem.setHidden(!orderItem.hasAttributes());

        // Delete needs an order, and is hidden when tee-sheet customers are attached.
        mDeleteButton.setVisibility(((order != null) && !hasTeeSheetCustomers) ? View.VISIBLE : View.GONE);
        mReturnTypeItem.setVisibility((isReturn && !isService && !isGiftCard) ? View.VISIBLE : View.GONE);
        mQuantityFormItem.setShouldShowNumpad(true);
        mRedemptionQuantityItem.setShouldShowNumpad(true);
        // The price item uses its own numpad only when the embedded numpad is hidden.
        mPriceFormItem.setShouldShowNumpad(!navigationEnabled);

        mSearchInOtherLocationsButton.setVisibility(showSearchButton ? View.VISIBLE : View.GONE);

        mShippingOptionItem.setHidden(!orderItem.canBeProcessed());

        DBOrderDiscount autoDiscount = orderItem.getAutomatedOrderDiscount();
        boolean discountsAutoDisabled = orderItem.isDisableAutomatedDiscounts();
        // For non-returns the switch appears when an automated discount exists, or when automated
        // discounts were turned off on the item so they can be turned back on.
        boolean hideAutoDiscountsSwitch = isReturn || (!discountsAutoDisabled && autoDiscount == null);
        mApplyAutoDiscountsItem.setHidden(hideAutoDiscountsSwitch);
        mTaxableItem.setHidden(isReturn);
        mTaxableItem.setInEditableState(isTaxable);

        mEditAppointmentButton.setVisibility(orderItem.getBookings().isEmpty() ? View.GONE : View.VISIBLE);
        mDiscountButton.setVisibility(!isReturn ? View.VISIBLE : View.GONE);
    }

    @Override
    public DBOrderItem formToModel() {
        if (getView() != null) {
            getView().clearFocus();
        }

        DBOrderItem orderItem = getOrderItem();
        DBProductService productService = orderItem.getProductService();
        DBGiftCard giftCard = orderItem.getGiftCard();

        boolean enableSerialNumber = productService != null && productService.enableSerialNumber;
        boolean taxCategoryIdSet = productService != null && productService.taxCategoryId != null;

        orderItem.name = mNameItem.getValue();
        orderItem.setTareWeight(mQuantityFormItem.getTareWeight());

        // The manual-weight receipt text is added only when no receipt text exists yet, so it is
        // written once.
        if (orderItem.getCustomAttributes().receiptText == null && mQuantityFormItem.isManualEntry()) {
            orderItem.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }

        orderItem.quantity = mQuantityFormItem.getValue(orderItem.getTareWeight());
        orderItem.redemptionQuantity = mRedemptionQuantityItem.getValue();
        orderItem.price = mPriceFormItem.getValue();
        orderItem.setNotes(mNotesItem.getValue());

        orderItem.setDisableAutomatedDiscounts(!mApplyAutoDiscountsItem.getValue());
        if (taxCategoryIdSet) {
            orderItem.setDisableTaxes(!mTaxableItem.getValue());
        }

        // The item option changes only when it differs. The order option is then updated when its
        // id differs from the selected type's id. It is set to null when the order's id is greater
        // than or equal to that id. For example, order 3 with type 1 gives null, while order 1
        // with type 3 gives that type.
        if (mShippingOptionItem != null && !mShippingOptionItem.isHidden()) {
            Shipping.Type shippingType = (Shipping.Type) mShippingOptionItem.getValue();
            if (orderItem.getShippingOption() != shippingType) {
                orderItem.setShippingOption(shippingType);
            }
            DBOrder order = getOrder();
            if (order.shippingOptionId != shippingType.id) {
                order.updateShippingOption(order.shippingOptionId >= shippingType.id ? null : shippingType);
            }
        }

        // For a sold gift card, the code is stored digits-only, and both amount and remaining
        // amount take the entered price. The card is marked validated.
        if (!orderItem.isRefund() && productService != null && productService.isGiftCard && giftCard != null) {
            giftCard.giftCardCode = LocalizationManager.getNumericString(mGiftCardCode.getValue());
            giftCard.email = mGiftCardEmail.getValue();
            giftCard.name = mGiftCardName.getValue();

            giftCard.amount = mPriceFormItem.getValue();
            giftCard.remainingAmount = mPriceFormItem.getValue();
            giftCard.isValidated = true;
        }

        boolean isMembership = productService != null && productService.isMembership();

        // The term is the quantity truncated to an int. Unless the product charges in full,
        // quantity becomes 1. A term of 12 then gives quantity 1 and term 12, while charging in
        // full leaves quantity 12. The membership id is copied only when the activation is a
        // membership.
        if (isMembership) {
            DBMembershipActivation membershipActivation = orderItem.getMembershipActivation();
            if (membershipActivation != null) {
                membershipActivation.term = (int) orderItem.quantity;
                orderItem.getCustomAttributes().membershipTerm = membershipActivation.term;
                if (!productService.rmptChargeInFull) {
                    orderItem.quantity = 1.0;
                }
                if (membershipActivation.isMembership) {
                    membershipActivation.membershipId = mMembershipId.getValue();
                    orderItem.getCustomAttributes().membershipId = membershipActivation.membershipId;
                }
            }
        }

        if (orderItem.hasAttributes()) {
            orderItem.setAttributes(mAttributesItem.getValue());
        }

        if (enableSerialNumber) {
            orderItem.setSerialNumber(mSerialNumberFormItem.getValue());
        }

        if (orderItem.isRefund()) {
            orderItem.returnToStock = mReturnTypeItem.getValue() == ReturnType.RETURN_TO_STOCK;
        }

        // A prepaid-account card's amount follows the item price, and this also applies to
        // refunds.
        if (DBGiftCard.isPrepaidAccount(giftCard)) {
            giftCard.amount = orderItem.price;
        }

        // The item is marked as needing no further action before its change hooks run.
        orderItem.actionsRequired = false;
        orderItem.onItemChanged();
        orderItem.onDiscountAmountChanged();

        return orderItem;
    }

    @Override
    public void applySalespersonToItem(DBOrderItem orderItem) {
        orderItem.setSalesPerson(getSalesPerson());
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        if (numpadFragment == mNumpadFragment) {
            mPriceFormItem.setValue(value);
        }
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        if (numpadFragment == mNumpadFragment && getListener() != null) {
            getListener().onOrderItemSaveRequest(getOrderItem());
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Scrolls only when the item is outside the visible area. If the item is visible but its
     * numpad is shown and outside that area, it scrolls too. For example, with a visible range of
     * 0 to 800 and an item at y 900, it scrolls to the item's top. The scroll is posted to run
     * later on the UI thread.
     */
    private void scrollToFormItem(final NumberInputFormItem formItem) {
        if (mFormContainer != null && mFormContainer.getScrollY() != formItem.getTop()) {
            Rect bounds = new Rect();
            mFormContainer.getDrawingRect(bounds);
            float formItemTop = formItem.getY();
            float formItemBottom = formItemTop + formItem.getHeight();
            boolean needScroll = formItemTop < bounds.top || formItemBottom > bounds.bottom;
            if (!needScroll && formItem.shouldShowNumpad() && mNumpadContainer != null && mNumpadContainer.getVisibility() == View.VISIBLE) {
                float numpadTop = mNumpadContainer.getY();
                float numpadBottom = numpadTop + mNumpadContainer.getHeight();
                needScroll = numpadTop < bounds.top || numpadBottom > bounds.bottom;
            }
            if (needScroll) {
                mFormContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mFormContainer.scrollTo(0, formItem.getTop());
                    }
                });
            }
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {
        super.onFormItemStartEditing(formItem);

        // When the embedded numpad edits the price, the price item is scrolled into view as
        // editing starts and whenever its value changes.
        if (mPriceFormItem == formItem && !mPriceFormItem.shouldShowNumpad()) {
            scrollToFormItem(mPriceFormItem);
        }
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        super.onFormItemValueChanged(formItem, newValue);

        if (mPriceFormItem == formItem && !mPriceFormItem.shouldShowNumpad()) {
            scrollToFormItem(mPriceFormItem);
        }

        // Quantity sign and salesperson both affect which controls are shown.
        if (formItem == mQuantityFormItem || formItem == mSalespersonItem) {
            updateItemsVisibility();
        }

        // For a package redemption, the redemption count is copied into the item quantity.
        if (formItem == mRedemptionQuantityItem && getOrderItem().isPrepaidPackageRedemption()) {
            mQuantityFormItem.setValue(((Number) newValue).doubleValue());
        }
        // The typed code is cleaned and shown formatted again. The old exists label is hidden and
        // the check restarts for the new code.
        if (formItem == mGiftCardCode && (newValue instanceof String)) {
            String cleanCode = DBGiftCard.cleanCode((String) newValue);
            mGiftCardCode.setValue(LocalizationManager.formatCardNumber(cleanCode));
            mGiftCardExistLabel.setVisibility(View.GONE);
            checkGiftCardCode();
        }

        if (formItem == mMembershipId && (newValue instanceof String)) {
            mMembershipIdExistLabel.setVisibility(View.GONE);
            processMembershipId();
        }

        if (formItem == mSalespersonItem) {
            DBOrder order = getOrder();
            mSalespersonApplyToAllItem.setValue(order != null && getSalesPerson() != null && getSalesPerson().equals(order.getSalesperson()));
        }
    }

    /**
     * Does nothing without a view or an item. Each progress bar shows only during WAIT, and only
     * for its own product kind. The membership label shows only for a membership whose id check
     * failed. Every call also clears the code field's validation state.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBOrderItem orderItem = getOrderItem();

        if (orderItem == null) {
            return;
        }
        DBProductService productService = orderItem.getProductService();

        boolean isGiftCard = productService != null && productService.isGiftCard;
        mProgressBar.setVisibility(isGiftCard && mState == State.WAIT ? View.VISIBLE : View.GONE);
        mGiftCardExistLabel.setVisibility(isGiftCardValidated() && isGiftCardExist() && isGiftCard ? View.VISIBLE : View.GONE);

        boolean isMembership = productService != null && productService.isMembership();

        mMembershipProgressBar.setVisibility(isMembership && mState == State.WAIT ? View.VISIBLE : View.GONE);
        mMembershipIdExistLabel.setVisibility(isMembershipIdValid() || !isMembership ? View.GONE : View.VISIBLE);

        mGiftCardCode.resetValidationState();
    }

    /**
     * Consumes only an Enter key-down that comes with a KeyEvent, and clears focus so editing
     * ends. IME actions without an event, and all other keys, return false for default handling.
     */
    private TextView.OnEditorActionListener mCodeEnterAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (event != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        v.clearFocus();
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * The task whose results count. Callbacks from any other task return without effect.
     */
    private GiftCardOperationTask mGiftCardTask;

    /**
     * With no card, no validation required, or a refund, the card counts as validated and not
     * existing, the listener gets false, and no request is made. Otherwise any previous request is
     * stopped and the card is marked unvalidated. An empty code stops after logging, with no state
     * change and no listener call.
     */
    public void checkGiftCardCode() {
        final DBOrderItem orderItem = getOrderItem();
        DBGiftCard giftCard = orderItem.getGiftCard();
        if (giftCard == null || !giftCard.isValidationRequired() || orderItem.isRefund()) {
            updateGiftCardValidationStatus(true, false);
            if (mGiftCardCheckListener != null) {
                mGiftCardCheckListener.onGiftCardCheckDone(false);
            }
            return;
        }

        if (mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }

        updateGiftCardValidationStatus(false, false);

        final String giftCardCode = LocalizationManager.getNumericString(mGiftCardCode.getValue());

        if (TextUtils.isEmpty(giftCardCode)) {
            LogManager.log("Gift card code is empty, unable to validate.");
            return;
        }
        LogManager.log("Checking gift card code...");

        Map<String, Object> params = new HashMap<>();
        params.put("code", giftCardCode);
        setState(State.WAIT);
        mGiftCardTask = new GiftCardOperationTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject responseJson) {
                if (mGiftCardTask != this) {
                    return;
                }

                boolean isExist = true;
                try {
                    DBOrderItem orderItem = getOrderItem();
                    JSONObject dataJson = (JSONObject) responseJson.get(WebPaymentTask.NODE_DATA);

                    if (dataJson.has("amount")) {
                        Double amount = dataJson.getDouble("amount");
                        isExist = amount != 0;
                    }
                    Object transactionRawDataObj =  dataJson.get(WebPaymentTask.NODE_TRANSACTION_DATA);
                    if (transactionRawDataObj instanceof String) {
                        JSONObject transactionData = new JSONObject((String)transactionRawDataObj);
                        int cardId = transactionData.optInt("id");
                        if (cardId != 0) {
                            DBGiftCard giftCard = new DBGiftCard(orderItem.price, giftCardCode);
                            giftCard.serverId = cardId;
                            orderItem.setGiftCard(giftCard);
                        }
                    }
                } catch (JSONException e) {
                    LogManager.log("Failed to check the gift card local record (%s)", e.getMessage());
                }

                updateGiftCardValidationStatus(true, isExist);

                ProductAttributesFragment.this.setState(State.DEFAULT);
                mGiftCardTask = null;
                if (mGiftCardCheckListener != null) {
                    mGiftCardCheckListener.onGiftCardCheckDone(isExist);
                }
                super.onReceivedValidJson(responseJson);
            }

            @Override
            protected void onError(Exception e) {
                if (mGiftCardTask != this) {
                    return;
                }
                updateGiftCardValidationStatus(getResponseCode() == 1000, false);
                orderItem.setGiftCard(new DBGiftCard(orderItem.price, giftCardCode));

                ProductAttributesFragment.this.setState(State.DEFAULT);
                mGiftCardTask = null;
                if (mGiftCardCheckListener != null) {
                    mGiftCardCheckListener.onGiftCardCheckDone(false);
                }

                String errorMessage = e.getMessage();
                if (errorMessage.contains("INVALID CARDHOLDER")) {
                    errorMessage = LocalizationManager.getString(R.string.invalid_gift_card_code);
                }
                if (!isGiftCardValidated()) {
                    ICAlertDialog.error(errorMessage);
                }
            }
        };
        mGiftCardTask.execute();
    }

    private CheckMembershipIdTask mMembershipCheckTask;

    /**
     * Marks the id valid and enters WAIT before starting, so the invalid label stays hidden during
     * the check. Any earlier task is stopped. Unlike the gift card check, an empty value is sent
     * as well. The result sets validity and notifies the listener.
     */
    public void processMembershipId() {
        String membershipId = mMembershipId.getValue();
        setMembershipIdValid(true);
        setState(State.WAIT);

        if (mMembershipCheckTask != null) {
            mMembershipCheckTask.stop();
            mMembershipCheckTask = null;
        }

        mMembershipCheckTask = new CheckMembershipIdTask(membershipId, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean isSuccess, String reason) {
                if (mMembershipCheckTask != task) {
                    return;
                }
                setMembershipIdValid(isSuccess);
                setState(State.DEFAULT);
                mMembershipCheckTask = null;
                if (mMembershipCheckListener != null) {
                    mMembershipCheckListener.onMembershipCheckDone(isSuccess);
                }
            }
        });
        mMembershipCheckTask.execute();
    }

    @Override
    public void onAppointmentChanged(DBBooking booking) {
        if (booking == null) {
            return;
        }

        DBOrderItem originItem = getOrderItem();
        DBProductService productService = booking.getProductService();
        DBOrder order = getOrder();

        if (originItem == null || productService == null || order == null) {
            return;
        }

        DBOrderItem newItem = null;
        try {
            newItem = order.addProductService(productService, true);
        } catch (Exception exception) {
            String errorMessage = LocalizationManager.getString(R.string.error_modify_booking);
            ICAlertDialog.reportException(new Exception(errorMessage));
        }

        if (newItem == null) {
            return;
        }

        DBCustomer customer = booking.getCustomer();
        if (customer != null) {
            customer = customer.getParentOrSelf();
            order.setCustomer(customer);
        }

        booking.setOrder(order);
        booking.setOrderItem(newItem);
        newItem.setCustomer(customer);
        newItem.setSalesPerson(booking.getEmployee());

        order.removeItem(originItem);
        setOrderItem(newItem);

        if (getListener() != null) {
            getListener().onOrderItemSaveRequest(newItem);
        }
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }
}
