/*
 * Edits an order's shipping method, recipient, address, delivery date and delivery fee as a form,
 * copying the order into the fields (modelToForm, updateAddressBlock) and the fields back into the
 * order (formToModel, getShippingInfo). Which field groups are visible follows from the selected
 * shipping type through the nested shouldXBlockBeHidden checks, applied in invalidateVisibility.
 * Touching the date field fetches available slots in the background, and choosing a slot fetches a
 * fee. The two task fields act as busy flags that block further requests and validation. The
 * mFormLoaded flag mutes change handling while fields are filled from the model.
 */
package com.velmeren.UI.Modules.Register.Subpages.Shipping;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Shipping.GetAvailableDeliveryDatesTask;
import com.velmeren.Syncronization.Specific.Shipping.GetDeliveryFeeTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Also receives address autocomplete results, through onPlaceReceived, from the first address
 * field.
 */
public class ShippingFragment extends FormFragment implements AddressAutocompleteFormItem.EventListener {
    private OptionFormItem mShippingOptionItem;
    private OptionFormItem mDeliveryTypeOptionItem;
    private TextInputFormItem mBusinessNameItem;
    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private AddressAutocompleteFormItem mAddress1Item;
    private TextInputFormItem mAddress2Item;
    private TextInputFormItem mCityItem;
    private TextInputFormItem mZipItem;
    private OptionFormItem mCountryItem;
    private OptionFormItem mStateItem;
    private TextInputFormItem mShippingPhoneItem;
    private TextInputFormItem mShippingEmailItem;
    private OptionFormItem mDateFormItem;
    private TextViewFormItem mFeeFormItem;

    /**
     * Divider views that are shown or hidden together with the shipping block in
     * invalidateVisibility.
     */
    private final List<View> mSeparators = new ArrayList<>();

    private DBOrder mOrder;

    /**
     * Non-null while a fee request is in flight; validateItemValues refuses to pass while it is
     * set.
     */
    private GetDeliveryFeeTask mDeliveryFeeTask;
    /**
     * Non-null while a slot request is in flight; the date field's touch listener and
     * validateItemValues both treat it as busy.
     */
    private GetAvailableDeliveryDatesTask mDeliveryDatesTask;
    /**
     * Last fee result received from the server; null before any result, after a reset and after a
     * failed request.
     */
    private DBOrder.DeliveryFeeInfo mDeliveryFee;
    /**
     * Incremented for each fee request; callbacks compare their captured id with it so only the
     * newest reply is applied. For example, request 1 starts, the date changes and request 2
     * starts; when reply 1 arrives, 1 != 2, so it is dropped.
     */
    private int mDeliveryFeeRequestId = 0;

    /**
     * Set when the fee is reset or recalculated after loading, and cleared by modelToForm;
     * formToModel and validateItemValues only act on the fee when it is true.
     */
    private boolean mDeliveryFeeChanged = false;
    /**
     * Forwarded as the second argument of order.setShippingOption in formToModel.
     */
    private boolean mShouldUpdateItems = true;

    /**
     * Cleared for the duration of updateAddressBlock so onFormItemValueChanged ignores the values
     * it sets programmatically.
     */
    private boolean mFormLoaded = true;

    /**
     * Hidden with no order, when the order does not support shipping info, when no Shipping.Type
     * is selected (instanceof is also false for null), or when the type is not preparable; the
     * instanceof test guards the cast in the last term.
     */
    private boolean shouldShippingBlockBeHidden() {
        return mOrder == null
                || !mOrder.isShippingInfoSupported()
                || !(mShippingOptionItem.getValue() instanceof Shipping.Type)
                || !((Shipping.Type) mShippingOptionItem.getValue()).isPreparable();
    }

    /**
     * The cast is only reached after the parent check has proved the value is a Shipping.Type,
     * thanks to short-circuit evaluation.
     */
    private boolean shouldAddressBlockBeHidden() {
        return shouldShippingBlockBeHidden()
                || !((Shipping.Type) mShippingOptionItem.getValue()).isShippable();
    }

    /**
     * Governs the delivery type, business name, country and state fields, which sit inside the
     * address block.
     */
    private boolean shouldExtendedAddressBlockBeHidden() {
        return shouldAddressBlockBeHidden()                                     // parent group is hidden
                || mShippingOptionItem.getValue() == Shipping.Type.Deliver;     // not shown for Deliver
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * The form is only refreshed when the view exists and the fragment is resumed; otherwise the
     * order is just stored for a later modelToForm call, such as the one in onViewCreated.
     */
    public void setOrder(final DBOrder order) {
        mOrder = order;
        if (getView() != null && isResumed()) {
            modelToForm();
        }
    }

    public void setShouldUpdateItems(final boolean shouldUpdateItems) {
        mShouldUpdateItems = shouldUpdateItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every field must be looked up before setupForm runs, because setupForm configures
        // options, validators and listeners on them.
        final View view = inflater.inflate(R.layout.fragment_shipping, container, false);

        mShippingOptionItem = (OptionFormItem) view.findViewById(R.id.shipping_option_item);
        mDeliveryTypeOptionItem = (OptionFormItem) view.findViewById(R.id.delivery_type_item);

        mBusinessNameItem = (TextInputFormItem) view.findViewById(R.id.business_name);
        mFirstNameItem = (TextInputFormItem) view.findViewById(R.id.first_name);
        mLastNameItem = (TextInputFormItem) view.findViewById(R.id.last_name);

        mAddress1Item = (AddressAutocompleteFormItem) view.findViewById(R.id.address1_item);
        mAddress2Item = (TextInputFormItem) view.findViewById(R.id.address2_item);
        mCityItem = (TextInputFormItem) view.findViewById(R.id.city_item);
        mZipItem = (TextInputFormItem) view.findViewById(R.id.zip_item);
        mCountryItem = (OptionFormItem) view.findViewById(R.id.country_item);
        mStateItem = (OptionFormItem) view.findViewById(R.id.state_item);

        mShippingPhoneItem = (TextInputFormItem) view.findViewById(R.id.shipping_phone);
        mShippingEmailItem = (TextInputFormItem) view.findViewById(R.id.shipping_email);
        mDateFormItem = (OptionFormItem) view.findViewById(R.id.shipping_date_item);
        mFeeFormItem = (TextViewFormItem) view.findViewById(R.id.shipping_fee);

        mSeparators.add(view.findViewById(R.id.separator2));
        mSeparators.add(view.findViewById(R.id.separator3));

        // Routes autocomplete selections to onPlaceReceived so a picked place fills city, zip,
        // country and state.
        mAddress1Item.setAddressAutocompleteListener(this);
        
        setupForm();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has called setupForm, so the option lists already exist when
        // values from the order are set.
        modelToForm();
    }

    protected void setShippingOption(final Shipping.Type method) {
        // Compared by reference; setValue is skipped when the same option is already selected.
        if (mShippingOptionItem.getValue() != method) {
            mShippingOptionItem.setValue(method);
        }
    }

    /**
     * The customer's first name is the only field compared, so a different customer with the same
     * first name does not reload the form; TextUtils.equals treats two nulls as equal.
     */
    protected void didAppear() {
        DBOrder order = getOrder();
        if (order != null) {
            // Reload the form if the order's customer differs from the one shown
            DBCustomer customer = order.getCustomer();
            if (customer != null
                    && !TextUtils.equals(customer.firstName, mFirstNameItem.getValue())) {
                modelToForm();
            }
        }
    }

    private void setupForm() {
        // Option lists are filled here, before modelToForm sets any values that must match an
        // option.
        mShippingOptionItem.setOptionsModels(Shipping.Type.getForCompany());

        mDeliveryTypeOptionItem.setOptionsModels(new ArrayList<>(Arrays.asList(Shipping.DeliveryType.values())));

        // Zip and email get format validators; the other fields are only checked for a non-empty
        // value.
        mShippingOptionItem.addValidator(new NonEmptyObjectValidator());
        mFirstNameItem.addValidator(new NonEmptyStringValidator());
        mLastNameItem.addValidator(new NonEmptyStringValidator());
        mAddress1Item.addValidator(new NonEmptyStringValidator());
        mCityItem.addValidator(new NonEmptyStringValidator());
        mZipItem.addValidator(new ZipCodeValidator());
        mCountryItem.addValidator(new NonEmptyObjectValidator());
        mStateItem.addValidator(new NonEmptyObjectValidator());
        mShippingPhoneItem.addValidator(new NonEmptyStringValidator());
        mShippingEmailItem.addValidator(new EmailValidator());
        mDateFormItem.addValidator(new NonEmptyObjectValidator());

        // While a slot request runs, every touch is consumed so the picker cannot open. Otherwise,
        // on ACTION_UP a request starts and the click is performed. Other actions such as
        // ACTION_DOWN are consumed without effect; a successful request opens the picker itself.
        mDateFormItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mDeliveryDatesTask != null) {
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    requestDeliveryDates();

                    return view.performClick();
                }
                return true;
            }
        });
    }

    @Override
    public boolean validateItemValues() {
        // Checks run in order: pending slot request, pending fee request, the base validators,
        // then the fee product lookup, so values are never saved while a result is still due.
        if (mDeliveryDatesTask != null) {
            mDateFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.delivery_date_still_loading);
            return false;
        }
        if (mDeliveryFeeTask != null) {
            mFeeFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.delivery_fee_still_calculating);
            return false;
        }
        if (!super.validateItemValues()) {
            return false;
        }
        // A non-zero fee obtained in this session must match a locally known product by SKU,
        // otherwise the SKU is shown in an error; a zero fee or an unchanged fee skips the lookup.
        if (mDeliveryFeeChanged
                && mDeliveryFee != null
                && mDeliveryFee.amount != 0
                && DBProductService.findBySku(mDeliveryFee.sku, null) == null) {
            ICAlertDialog.toastError(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), mDeliveryFee.sku));
            return false;
        }
        return true;
    }

    protected void formToModel() {
        DBOrder order = getOrder();
        if (order == null) {
            ICAlertDialog.toastError(R.string.shipping_method_update_no_order_error);
            return;
        }
        // The cast assumes a selected option, which the NonEmptyObjectValidator on this field
        // checks before saving.
        Shipping.Type shippingType = (Shipping.Type) mShippingOptionItem.getValue();

        // The ids are compared before setShippingOption overwrites the order's option.
        boolean hasShippingOptionChanged = order.getShippingOption().id != shippingType.id;
        order.setShippingOption(shippingType, mShouldUpdateItems);
        order.setShippingInfo(getShippingInfo());
        order.getCustomAttributes().confirmedShippingMethodId = shippingType.id;

        // The fee is applied after the option and shipping info are set, using the change flag
        // computed above.
        applyDeliveryFee(hasShippingOptionChanged);
    }

    private void applyDeliveryFee(boolean hasShippingOptionChanged) {
        // With neither the fee nor the option changed, the order's existing fee is left as it is;
        // otherwise mDeliveryFee is passed on as it stands, null included.
        if (!mDeliveryFeeChanged && !hasShippingOptionChanged) {
            return;
        }

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        // A failure is logged and swallowed, so formToModel still completes with the option and
        // shipping info already written.
        try {
            order.applyDeliveryFee(mDeliveryFee);
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    private Shipping.Info getShippingInfo() {
        Shipping.Type shippingType = (Shipping.Type) mShippingOptionItem.getValue();
        // Non-preparable types carry no shipping info, so the order receives null; for other types
        // every field is copied, including fields currently hidden.
        if (!shippingType.isPreparable()) {
            return null;
        }
        Shipping.Info shippingInfo = new Shipping.Info();
        shippingInfo.deliveryType = (Shipping.DeliveryType) mDeliveryTypeOptionItem.getValue();
        shippingInfo.businessName = mBusinessNameItem.getValue();
        shippingInfo.firstName = mFirstNameItem.getValue();
        shippingInfo.lastName = mLastNameItem.getValue();
        shippingInfo.address = mAddress1Item.getValue();
        shippingInfo.address2 = mAddress2Item.getValue();
        shippingInfo.city = mCityItem.getValue();
        shippingInfo.zip = mZipItem.getValue();
        shippingInfo.country = (DBCountry) mCountryItem.getValue();
        shippingInfo.state = (DBStateProvince) mStateItem.getValue();

        shippingInfo.phone = mShippingPhoneItem.getValue();
        shippingInfo.email = mShippingEmailItem.getValue();

        GetAvailableDeliveryDatesTask.DeliveryDate deliveryDate = (GetAvailableDeliveryDatesTask.DeliveryDate) mDateFormItem.getValue();
        // Only the first time slot of the chosen date is used, and its pickup time becomes the
        // shipping date; a date with no slots leaves all three date fields unset.
        if (deliveryDate != null && !deliveryDate.times.isEmpty()) {
            shippingInfo.processingStartDate = deliveryDate.times.get(0).processingStartTime;
            shippingInfo.processingEndDate = deliveryDate.times.get(0).processingEndTime;
            shippingInfo.date = deliveryDate.times.get(0).pickupTime;
        }

        return shippingInfo;
    }

    private void modelToForm() {
        DBOrder order = getOrder();
        // Without an order the fields fall back to None, Residential and an empty business name,
        // and invalidateVisibility then hides the whole shipping block because the order is null.
        if (order == null) {
            mShippingOptionItem.setValue(Shipping.Type.None);
            mDeliveryTypeOptionItem.setValue(Shipping.DeliveryType.Residential);
            mBusinessNameItem.setValue(null);
        }

        invalidateVisibility();

        if (order == null) {
            return;
        }

        // Visibility was computed above with the previous option; if this setValue reaches
        // onFormItemValueChanged, visibility is recomputed there and dates and fee are reset.
        mShippingOptionItem.setValue(order.getShippingOption());

        updateAddressBlock();

        // Any reset triggered while loading marks the fee as changed; these lines clear that so a
        // freshly loaded form reports no fee change.
        mDeliveryFeeChanged = false;
        mDeliveryFee = null;
    }

    private void updateAddressBlock() {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        // Returns before touching mFormLoaded, so the flag is only cleared when it will also be
        // restored at the end.
        if (order == null || company == null) return;

        mFormLoaded = false;

        Shipping.Info shippingInfo = order.getShippingInfo();

        // For a shippable type with no saved address, the form starts from the customer's details
        // instead of the order's empty shipping info.
        if (((Shipping.Type) mShippingOptionItem.getValue()).isShippable() && TextUtils.isEmpty(shippingInfo.address)) {
            shippingInfo = new Shipping.Info(order.getCustomer(), null, null, null);
        }

        // The country is chosen in order: the saved country if allowed, else the company's own
        // country if allowed, else none. For example, with no saved country and the company
        // country in the list, the company country is used.
        List<DBCountry> allowedCountries = company.getCountriesToShip();
        DBCountry country = shippingInfo.country;
        if (country == null || !allowedCountries.contains(country)) {
            country = company.getCountry();
            if (!allowedCountries.contains(country)) {
                country = null;
            }
        }

        Shipping.DeliveryType deliveryType = shippingInfo.deliveryType;
        String businessName = shippingInfo.businessName;

        // Without a saved delivery type, Residential is assumed and any saved business name is
        // dropped.
        if (deliveryType == null) {
            deliveryType = Shipping.DeliveryType.Residential;
            businessName = null;
        }

        mDeliveryTypeOptionItem.setValue(deliveryType);
        // Countries are offered before the country value is set so the value can match one of the
        // options.
        mCountryItem.setOptionsModels(allowedCountries);
        mBusinessNameItem.setValue(businessName);
        mFirstNameItem.setValue(shippingInfo.firstName);
        mLastNameItem.setValue(shippingInfo.lastName);
        mAddress1Item.setValue(shippingInfo.address);
        mAddress2Item.setValue(shippingInfo.address2);
        mCityItem.setValue(shippingInfo.city);
        mZipItem.setValue(shippingInfo.zip);
        mCountryItem.setValue(country);

        mShippingPhoneItem.setValue(shippingInfo.phone);
        mShippingEmailItem.setValue(shippingInfo.email);

        // Old slots are cleared; a saved date is rebuilt as the single option with one time slot,
        // so getShippingInfo reads back the same processing and pickup times.
        resetDeliveryDates();
        if (shippingInfo.date != null) {
            GetAvailableDeliveryDatesTask.DeliveryDate date = new GetAvailableDeliveryDatesTask.DeliveryDate();
            date.date = shippingInfo.date;
            GetAvailableDeliveryDatesTask.DeliveryTime time = new GetAvailableDeliveryDatesTask.DeliveryTime();
            time.processingStartTime = shippingInfo.processingStartDate;
            time.processingEndTime = shippingInfo.processingEndDate;
            time.pickupTime = shippingInfo.date;
            date.times.add(time);

            List<GetAvailableDeliveryDatesTask.DeliveryDate> dateList = new ArrayList<>();
            dateList.add(date);

            mDateFormItem.setOptionsModels(dateList);

            mDateFormItem.setValue(date);
        }

        // The fee shown comes from the order's existing fee item, if any, and is not recalculated
        // here.
        DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
        if (deliveryFeeItem != null) {
            mFeeFormItem.setValue(Money.formatCurrency(deliveryFeeItem.price));
        } else {
            mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        }

        // refillStates clears the state value, so the saved state can only be set after it.
        refillStates();
        mStateItem.setValue(shippingInfo.state);
        mFormLoaded = true;
    }

    /**
     * The groups nest: the shipping block contains the address block, which contains the extended
     * block. The business name also needs Business delivery, the fee needs Ship or Deliver, and
     * the date title follows the shipping type.
     */
    private void invalidateVisibility() {
        boolean shippingBlockHidden = shouldShippingBlockBeHidden();
        boolean addressBlock1Hidden = shouldAddressBlockBeHidden();
        boolean addressBlock2Hidden = shouldExtendedAddressBlockBeHidden();
        boolean businessNameHidden = addressBlock2Hidden
                || mDeliveryTypeOptionItem.getValue() != Shipping.DeliveryType.Business;
        boolean isShipping = mShippingOptionItem.getValue() == Shipping.Type.Ship;
        boolean isDelivery = mShippingOptionItem.getValue() == Shipping.Type.Deliver;

        String phoneTitle = LocalizationManager.getString(R.string.shipping_form_phone);
        String emailTitle = LocalizationManager.getString(R.string.shipping_form_email);
        String dateTitle;
        if (isShipping) {
            dateTitle = LocalizationManager.getString(R.string.shipping_date);
        } else if (isDelivery) {
            dateTitle = LocalizationManager.getString(R.string.delivery_date);
        } else {
            dateTitle = LocalizationManager.getString(R.string.pickup_date);
        }

        mShippingPhoneItem.setTitle(phoneTitle);
        mShippingPhoneItem.setHint(phoneTitle);
        mShippingEmailItem.setTitle(emailTitle);
        mShippingEmailItem.setHint(emailTitle);
        mDateFormItem.setTitle(dateTitle);

        mDeliveryTypeOptionItem.setHidden(addressBlock2Hidden);
        mBusinessNameItem.setHidden(businessNameHidden);
        mFirstNameItem.setHidden(shippingBlockHidden);
        mLastNameItem.setHidden(shippingBlockHidden);
        mAddress1Item.setHidden(addressBlock1Hidden);
        mAddress2Item.setHidden(addressBlock1Hidden);
        mShippingPhoneItem.setHidden(shippingBlockHidden);
        mShippingEmailItem.setHidden(shippingBlockHidden);
        mDateFormItem.setHidden(shippingBlockHidden);
        mFeeFormItem.setHidden(shippingBlockHidden || (!isShipping && !isDelivery));
        mCityItem.setHidden(addressBlock1Hidden);
        mZipItem.setHidden(addressBlock1Hidden);
        mCountryItem.setHidden(addressBlock2Hidden);
        // The state field is also hidden when the selected country has no states.
        mStateItem.setHidden(addressBlock2Hidden || mStateItem.getOptionModels().isEmpty());

        for (View view : mSeparators) {
            view.setVisibility(shippingBlockHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Clears the state and loads the states of the selected country, hiding the field when there
     * are none; callers that want a state selected must set it after this call.
     */
    private void refillStates() {
        DBCountry country = (DBCountry) mCountryItem.getValue();
        mStateItem.setValue(null);
        mStateItem.setOptionsModels(DBStateProvince.getStatesWithCountry(country));
        mStateItem.setHidden(mStateItem.getOptionModels().isEmpty() || shouldExtendedAddressBlockBeHidden());
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        if (!mFormLoaded) return; // ignore changes while the form is being filled from the model

        // Switching between residential and business shows or hides the business name.
        if (item == mDeliveryTypeOptionItem) {
            invalidateVisibility();
        }

        if (item == mCountryItem) {
            refillStates();
        }

        // A new shipping type may need a prefilled address and changes visibility; slots and fee
        // depend on the type, so both are reset.
        if (item == mShippingOptionItem) {
            Shipping.Type shippingType = (Shipping.Type) value;
            if (shippingType != null && shippingType.isShippable() && TextUtils.isEmpty(mAddress1Item.getValue())) {
                updateAddressBlock();
            }
            invalidateVisibility();
            resetDeliveryDates();
            resetDeliveryFee();
        }

        // Choosing a slot starts a fee request; clearing it resets the fee to "not calculated".
        if (item == mDateFormItem) {
            if (!mFormLoaded) {
                return;
            } else if (value != null) {
                requestDeliveryFee();
            } else {
                resetDeliveryFee();
            }
        }

        // Any address change makes the fetched slots stale, so the date and its options are
        // cleared.
        if (item == mAddress1Item
                || item == mAddress2Item
                || item == mCityItem
                || item == mStateItem
                || item == mZipItem
                || item == mCountryItem
                ) {
            resetDeliveryDates();
        }
    }

    @Override
    public void onPlaceReceived(AddressAutocompleteFormItem.Place place) {
        // A null place leaves the fields untouched. The state is set after refillStates because
        // refilling clears it.
        if (place == null) return;

        mAddress1Item.setValue(place.address);
        mCityItem.setValue(place.city);
        mZipItem.setValue(place.zip);
        mCountryItem.setValue(place.country);
        refillStates();
        mStateItem.setValue(place.state);
    }

    /* Removes delivery date value and list of available slots */
    private void resetDeliveryDates() {
        mDateFormItem.setValue(null);
        mDateFormItem.setOptionsModels(new ArrayList());
    }

    /* Requests available time slots for delivery of existing order */
    private void requestDeliveryDates() {

        // Only one slot request runs at a time, and none without a view.
        if (mDeliveryDatesTask != null || getView() == null) return;

        getView().clearFocus();

        Shipping.Type shipping = (Shipping.Type) mShippingOptionItem.getValue();

        // Non-preparable types have no dates to fetch, so the field is left as it is.
        if (!shipping.isPreparable()) {
            return;
        }

        // The loading text appears in the emptied field while the request runs.
        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_loading));

        resetDeliveryDates();

        // The request is built from the current form values through getOrderMap. The callbacks
        // clear the busy flag on every path; without a view they stop there, otherwise they update
        // the field on the UI thread.
        mDeliveryDatesTask = new GetAvailableDeliveryDatesTask(getOrderMap(), new Callback<List<GetAvailableDeliveryDatesTask.DeliveryDate>>() {
            @Override
            public void onSuccess(final List<GetAvailableDeliveryDatesTask.DeliveryDate> data) {
                if (getView() == null) {
                    mDeliveryDatesTask = null;
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result shows "not available" and leaves the field
                        // without options.
                        if (data == null || data.isEmpty()) {
                            mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                            resetDeliveryDates();
                            mDeliveryDatesTask = null;
                            return;
                        }

                        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
                        mDateFormItem.setAlwaysShowEmptyValue(false);

                        mDateFormItem.setOptionsModels(data);
                        mDeliveryDatesTask = null;
                        // The picker opens right away so the touch that started the request leads
                        // straight to a choice.
                        mDateFormItem.open();
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                if (getView() == null) {
                    mDeliveryDatesTask = null;
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error text is shown only when an exception was passed; the field is
                        // emptied and marked unavailable either way.
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }
                        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                        resetDeliveryDates();
                        mDeliveryDatesTask = null;
                    }
                });
            }
        });
        mDeliveryDatesTask.execute();
    }

    /**
     * Marks the fee as changed with a null value, so a later formToModel hands null to
     * order.applyDeliveryFee.
     */
    private void resetDeliveryFee() {
        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        mDeliveryFeeChanged = true;
        mDeliveryFee = null;
    }

    private void requestDeliveryFee() {
        // The id is taken before any early return, so even a request that stops for a
        // non-shippable type makes older replies stale.
        final int requestId = ++mDeliveryFeeRequestId;
        if (mDeliveryFeeTask != null) {
            // Dropping the reference does not stop the older task; its replies are ignored through
            // the id check.
            mDeliveryFeeTask = null;
        }

        Shipping.Type shipping = (Shipping.Type) mShippingOptionItem.getValue();
        // Non-shippable types get no fee request, and the fee field keeps its current text.
        if (!shipping.isShippable()) {
            return;
        }

        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_calculating));
        mDeliveryFeeChanged = true;
        mDeliveryFeeTask = new GetDeliveryFeeTask(getOrderMap(), new Callback<DBOrder.DeliveryFeeInfo>() {
            @Override
            public void onSuccess(final DBOrder.DeliveryFeeInfo data) {
                if (getView() == null) {
                    // The busy flag is cleared only by the newest request, so a newer one still in
                    // flight keeps blocking validation.
                    if (requestId == mDeliveryFeeRequestId) mDeliveryFeeTask = null;
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestId != mDeliveryFeeRequestId) return;
                        // A null result is shown as a zero amount and stored as null.
                        double amount = data == null ? 0.0 : data.amount;
                        mFeeFormItem.setValue(Money.formatCurrency(amount));
                        mDeliveryFee = data;
                        mDeliveryFeeTask = null;
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                if (getView() == null) {
                    if (requestId == mDeliveryFeeRequestId) mDeliveryFeeTask = null;
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestId != mDeliveryFeeRequestId) return;
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }
                        // A failed fee request clears the chosen slot as well, so the user must
                        // pick a date again.
                        resetDeliveryDates();
                        resetDeliveryFee();
                        mDeliveryFee = null;
                        mDeliveryFeeTask = null;
                    }
                });
            }
        });
        mDeliveryFeeTask.execute();
    }

    /**
     * Builds the request map from the order with the form's option, details and date swapped in,
     * then restores the three saved fields so the request leaves the order as it was. It needs an
     * order and a selected option.
     */
    private Map<String, Object> getOrderMap() {
        DBOrder order = getOrder();
        Integer savedOption = order.shippingOptionId;
        Date savedDate = order.shippingDate;
        String savedData = order.shippingDetailsData;

        Shipping.Type shipping = (Shipping.Type) mShippingOptionItem.getValue();
        Shipping.Info shippingInfo = getShippingInfo();

        order.shippingOptionId = shipping.id;
        order.shippingDetailsData = shippingInfo == null ? null : shippingInfo.toString();
        // The first slot's pickup time is converted to a SQL date; it is null when the type has no
        // shipping info or no date is chosen.
        order.shippingDate = shippingInfo == null || shippingInfo.date == null ? null : DateUtil.toSqlDate(shippingInfo.date);
        Map<String, Object> orderMap = order.toMapRepresentation();

        order.shippingOptionId = savedOption;
        order.shippingDetailsData = savedData;
        order.shippingDate = savedDate;

        return orderMap;
    }
}
