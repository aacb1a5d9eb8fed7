/*
 * Collects how an order is fulfilled: the order type, the recipient and address, a preparation
 * date and time slot, a delivery fee, and an optional route estimate from the company's address to
 * the destination. The order type picks which blocks show. Shippable types show the address block,
 * and preparable types show the date and time pickers. modelToForm copies the DBOrder into the
 * form items, and formToModel writes them back as Shipping.Info together with the delivery fee.
 * Form item changes flow through onFormItemValueChanged, which clears stale estimates, dates and
 * fees and starts background tasks. Three task fields each hold the request in flight. Validation
 * refuses to pass while any of them is set.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderType;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.DistanceMatrixTask;
import com.velmeren.Syncronization.Specific.Shipping.GetAvailableDeliveryDatesTask;
import com.velmeren.Syncronization.Specific.Shipping.GetDeliveryFeeTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Form page that listens to the address autocomplete item for chosen places and for changes in
 * whether the address can be edited.
 */
public class OrderTypeFragment extends FormFragment implements
        AddressAutocompleteFormItem.EventListener,
        AddressAutocompleteFormItem.EditableStateChangeListener {

    /**
     * Order being edited; it may be null, and modelToForm then only shows the default order type.
     */
    private DBOrder mOrder;

    private OptionFormItem mOrderTypesItem;
    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private TextInputFormItem mCellPhoneItem;
    private TextInputFormItem mCityItem;
    private TextInputFormItem mZipItem;
    private TextInputFormItem mAddress2Item;
    private OptionFormItem mCountryItem;
    private OptionFormItem mStateItem;

    private OptionFormItem mDateFormItem;
    private OptionFormItem mTimeFormItem;
    private TextViewFormItem mFeeFormItem;
    private AddressAutocompleteFormItem mAddress1Item;
    private Button mGetEtaButton;
    private View mEtaContainer;
    private View mEtaRequestProgressBar;
    private TextView mEtaInfoTextView;
    private View mEtaIcon;
    /**
     * Shows one decimal place for miles, so a converted 1.04 prints as "1.0" and 12.36 as "12.4".
     */
    private final DecimalFormat mDistanceFormat = new DecimalFormat("0.0");
    /**
     * Last route estimate, from either the order or a finished ETA request. Both estimate fields
     * are null when there is no estimate, and the ETA button is enabled only then.
     */
    private Integer mEstimatedDistanceMeters;
    private Integer mEstimatedTimeSeconds;
    /**
     * Fee returned by the last fee request. It is null when none was fetched or after a reset.
     */
    private DBOrder.DeliveryFeeInfo mDeliveryFee;

    /**
     * Each of these three task fields is non-null only while its request runs. The callbacks set
     * it back to null, and that is what lets a new request start and lets validation pass.
     */
    private GetAvailableDeliveryDatesTask mDeliveryDatesTask;
    private GetDeliveryFeeTask mDeliveryFeeTask;
    private DistanceMatrixTask mEtaRequest;
    /**
     * Set when the fee was recalculated or reset since the form was loaded. Only then does
     * validation check the fee product, and only then does formToModel apply mDeliveryFee, unless
     * the shipping type also changed.
     */
    private boolean mDeliveryFeeChanged = false;

    /**
     * False while updateAddressBlock fills the items, so onFormItemValueChanged ignores those
     * programmatic changes instead of clearing the values being loaded.
     */
    private boolean mFormLoaded = true;

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Binds the form now only if the view exists and the fragment is resumed. Otherwise
     * onCreateView or onActivityCreated binds it later.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;

        if (getView() != null && isResumed()) {
            modelToForm();
        }
    }

    /**
     * Both visibility helpers read the type currently chosen in the form, not the one stored on
     * the order.
     */
    private boolean shouldAddressBlockBeHidden() {
        DBOrderType orderType = (DBOrderType) mOrderTypesItem.getValue();
        return !Shipping.Type.fromOrderType(orderType).isShippable();
    }

    private boolean shouldDateFieldBeHidden() {
        DBOrderType orderType = (DBOrderType) mOrderTypesItem.getValue();
        return !Shipping.Type.fromOrderType(orderType).isPreparable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_type, container, false);

        mOrderTypesItem = rootView.findViewById(R.id.order_type_item);
        mFirstNameItem = rootView.findViewById(R.id.first_name);
        mLastNameItem = rootView.findViewById(R.id.last_name);
        mCellPhoneItem = rootView.findViewById(R.id.cell_phone);
        mAddress1Item = rootView.findViewById(R.id.address1_item);
        mAddress2Item = rootView.findViewById(R.id.address2_item);
        mCityItem  = rootView.findViewById(R.id.city_item);
        mZipItem = rootView.findViewById(R.id.zip_item);
        mCountryItem = rootView.findViewById(R.id.country_item);
        mStateItem = rootView.findViewById(R.id.state_item);
        mDateFormItem = rootView.findViewById(R.id.shipping_date_item);
        mTimeFormItem = rootView.findViewById(R.id.shipping_time_item);
        mFeeFormItem = rootView.findViewById(R.id.shipping_fee);
        mGetEtaButton = mAddress1Item.findViewById(R.id.get_eta_button);
        mEtaContainer = rootView.findViewById(R.id.eta_container);
        mEtaRequestProgressBar = rootView.findViewById(R.id.eta_progress_bar);
        mEtaInfoTextView = rootView.findViewById(R.id.eta_info_text_view);
        mEtaIcon = rootView.findViewById(R.id.eta_message_icon);

        // Builds the destination from the address items and does nothing when address 1 is empty.
        // Otherwise it starts the route request and refreshes, which disables the button and shows
        // the in-progress text.
        mGetEtaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String destinationAddress = getDestinationAddress();
                if (TextUtils.isEmpty(destinationAddress)) {
                    return;
                }

                requestEta(destinationAddress);

                invalidateView();
            }
        });

        // Validators and listeners are attached before modelToForm fills the items.
        setupForm();
        modelToForm();
        invalidateView();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the route request so its callbacks do not arrive while paused. Clearing the field
        // lets the ETA button enable again later.
        if (mEtaRequest != null) {
            mEtaRequest.stop();
            mEtaRequest = null;
        }
    }

    /**
     * Refreshes the ETA button and the ETA text from the estimate fields and from whether a route
     * request is running.
     */
    void invalidateView() {
        if (mGetEtaButton != null) {
            // The button is enabled only with no estimate, no request running and a non-empty
            // address 1, so one address gets at most one estimate until something changes.
            boolean buttonEnabled = mEstimatedDistanceMeters == null && mEstimatedTimeSeconds == null
                    & mEtaRequest == null
                    & !TextUtils.isEmpty(mAddress1Item.getEditText().getText());
            mGetEtaButton.setEnabled(buttonEnabled);
        }
        if (mEtaInfoTextView != null) {
            StringBuilder etaInfoBuilder = new StringBuilder();
            // The duration is given in milliseconds, so 900 seconds becomes 900000. When both
            // values exist the text joins them with " | ".
            if (mEstimatedTimeSeconds != null) {
                etaInfoBuilder.append(LocalizationManager.getString(R.string.shipping_duration_format,
                        LocalizationManager.formatDuration(mEstimatedTimeSeconds*1000)));
            }
            if (mEstimatedDistanceMeters != null) {
                if (etaInfoBuilder.length() != 0) {
                    etaInfoBuilder.append(" | ");
                }
                double distanceMiles = LocalizationManager.convertMetersToMiles(mEstimatedDistanceMeters);
                etaInfoBuilder.append(LocalizationManager.getString(R.string.shipping_distance_miles_format,
                        mDistanceFormat.format(distanceMiles)));
            }

            // While a request runs, the in-progress message replaces any estimate text. An empty
            // result hides the view.
            String etaText = mEtaRequest == null
                    ? etaInfoBuilder.toString()
                    : LocalizationManager.getString(R.string.eta_request_in_progress);

            mEtaInfoTextView.setText(etaText);
            mEtaInfoTextView.setVisibility(TextUtils.isEmpty(etaText) ? View.GONE : View.VISIBLE);

            // Puts back the normal colour and hides the icon, undoing what showEtaError set.
            mEtaInfoTextView.setTextColor(getResources().getColor(R.color.ic_theme_secondary_attention_color));
            mEtaIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getOrder() != null) {
            modelToForm();
        }
    }

    /**
     * Runs once per view creation and sets up option lists, validators, text watchers and touch
     * handling for the date and time pickers.
     */
    private void setupForm() {
        mAddress1Item.setAddressAutocompleteListener(this);
        mAddress1Item.setEditableStateChangeListener(this);

        mOrderTypesItem.setOptionsModels(DBOrderType.getAvailableOrderTypes());
        mCountryItem.setOptionsModels(DBCountry.getCountries());

        mOrderTypesItem.addValidator(new NonEmptyObjectValidator());
        mFirstNameItem.addValidator(new NonEmptyStringValidator());
        mLastNameItem.addValidator(new NonEmptyStringValidator());
        mCellPhoneItem.addValidator(new NonEmptyStringValidator());
        mAddress1Item.addValidator(new NonEmptyStringValidator());
        mCityItem.addValidator(new NonEmptyStringValidator());
        mZipItem.addValidator(new ZipCodeValidator());
        mCountryItem.addValidator(new NonEmptyObjectValidator());
        mStateItem.addValidator(new NonEmptyObjectValidator());
        mDateFormItem.addValidator(new NonEmptyObjectValidator());
        mTimeFormItem.addValidator(new NonEmptyObjectValidator());

        // Typing in address 1, city or zip clears the route estimate, because the text watcher
        // reacts to raw edits before a value is committed.
        mAddress1Item.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);
        mCityItem.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);
        mZipItem.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);

        // While the dates request runs, every touch shows a toast and is consumed. Otherwise, on
        // finger up, dates are requested and the picker is not auto-selected, so it opens once
        // they arrive. Other touch actions are consumed without effect.
        mDateFormItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mDeliveryDatesTask != null) {
                    ICAlertDialog.toastError(R.string.delivery_date_still_loading);
                    return true;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    requestDeliveryDates(false);
                    return view.performClick();
                }

                return true;
            }
        });

        // Same guard as the date picker. On finger up it fills the times of the chosen date and
        // opens the list.
        mTimeFormItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mDeliveryDatesTask != null) {
                    ICAlertDialog.toastError(R.string.delivery_date_still_loading);
                    return true;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    bindDeliveryTimes(false);
                    return view.performClick();
                }

                return true;
            }
        });
    }

    protected void resetToInitialState() {
        // do nothing
    }

    /**
     * The item check skips binding the order type until the views exist. With no order, only the
     * default type and its visibility are applied.
     */
    private void modelToForm() {
        if (mOrderTypesItem != null) {
            DBOrder order = getOrder();
            if (order == null) {
                mOrderTypesItem.setValue(DBOrderType.getDefaultOrderType());
            } else {
                mOrderTypesItem.setValue(order.getOrderType());
            }

            invalidateVisibility();

            if (order == null) {
                return;
            }

            // Only with an order are the address, date, fee and estimate fields loaded.
            updateAddressBlock();
        }

        // Loading an order discards any fee fetched earlier, so formToModel will not apply it
        // unless a new one is calculated.
        mDeliveryFeeChanged = false;
        mDeliveryFee = null;

        invalidateView();

        // A preparable type with no slot yet fetches dates and picks the first date and first time
        // automatically.
        if (!shouldDateFieldBeHidden() && mDateFormItem.getValue() == null) {
            requestDeliveryDates(true);
        }
    }

    /**
     * Writes the form back into the order: the chosen type, the shipping info built from the
     * items, the confirmed shipping method id, and then the fee if needed.
     */
    public void formToModel() {
        DBOrder order = getOrder();
        if (order == null) {
            ICAlertDialog.toastError("Cannot save order type: no order");
            return;
        }

        DBOrderType existingOrderType = order.getOrderType();
        DBOrderType orderType = (DBOrderType) mOrderTypesItem.getValue();
        if (existingOrderType != orderType) {
            order.setOrderType(orderType);
        }

        Shipping.Type shippingType = Shipping.Type.fromOrderType(orderType);
        // Compares the order's current shipping option id with the id of the type chosen in the
        // form. If they differ, the fee is applied even when it was not recalculated.
        boolean shippingTypeIdChaneged = order.getShippingOption().id != shippingType.id;
        Shipping.Info shippingInfo = getShippingInfo();
        order.setShippingInfo(shippingInfo);
        order.getCustomAttributes().confirmedShippingMethodId = shippingType.id;

        applyDeliveryFee(shippingTypeIdChaneged);
    }

    /**
     * Builds shipping info from the form. It returns null for a type that is not preparable. The
     * slot fields stay null when no time is chosen, and name, address, phone and estimates are
     * added only for shippable types.
     */
    private Shipping.Info getShippingInfo() {
        Shipping.Type shippingType = Shipping.Type.fromOrderType((DBOrderType) mOrderTypesItem.getValue());

        boolean isPreparable = shippingType.isPreparable();
        if (!isPreparable) {
            return null;
        }

        Shipping.Info shippingInfo = new Shipping.Info();

        GetAvailableDeliveryDatesTask.DeliveryTime deliveryTime = (GetAvailableDeliveryDatesTask.DeliveryTime) mTimeFormItem.getValue();
        shippingInfo.processingStartDate = deliveryTime == null ? null : deliveryTime.processingStartTime;
        shippingInfo.processingEndDate = deliveryTime == null ? null : deliveryTime.processingEndTime;
        shippingInfo.date = deliveryTime == null ? null : deliveryTime.pickupTime;

        if (shippingType.isShippable()) {
            shippingInfo.firstName = mFirstNameItem.getValue();
            shippingInfo.lastName = mLastNameItem.getValue();
            shippingInfo.address = mAddress1Item.getValue();
            shippingInfo.address2 = mAddress2Item.getValue();
            shippingInfo.city = mCityItem.getValue();
            shippingInfo.zip = mZipItem.getValue();
            shippingInfo.country = (DBCountry) mCountryItem.getValue();
            shippingInfo.state = (DBStateProvince) mStateItem.getValue();
            shippingInfo.phone = mCellPhoneItem.getValue();
            shippingInfo.estimatedTimeSeconds = mEstimatedTimeSeconds;
            shippingInfo.estimatedDistanceMeters = mEstimatedDistanceMeters;
        }

        return shippingInfo;
    }

    /**
     * Applies mDeliveryFee, which may be null, only when the fee was recalculated or reset, or
     * when the shipping type changed. Failures are logged and do not stop the save.
     */
    private void applyDeliveryFee(boolean shippingTypeChanged) {
        if (!mDeliveryFeeChanged && !shippingTypeChanged) {
            return;
        }

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        try {
            order.applyDeliveryFee(mDeliveryFee);
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    @Override
    public boolean validateItemValues(boolean showErrorMessages) {
        // Requests still in flight block validation first, in the order ETA, dates, fee, each with
        // its own message. The base validators run only after that.
        if (mEtaRequest != null) {
            ICAlertDialog.toastMessage(R.string.eta_request_in_progress);
            return false;
        }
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

        if (!super.validateItemValues(showErrorMessages)) {
            return false;
        }

        // Validate the delivery fee product existence
        if (mDeliveryFeeChanged) {
            DBOrder.DeliveryFeeInfo feeInfo = mDeliveryFee;
            if (feeInfo != null) {
                if (feeInfo.amount != 0) {
                    DBProductService feeProduct = DBProductService.findBySku(feeInfo.sku, null);
                    if (feeProduct == null) {
                        ICAlertDialog.toastError(String.format(
                                LocalizationManager.getString(R.string.delivery_fee_product_not_found_format),
                                mDeliveryFee.sku));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Fills the address, slot, fee and estimate items from the order. It does nothing when there
     * is no order or no current company.
     */
    private void updateAddressBlock() {
        mFormLoaded = false;

        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        if (order == null || company == null) {
            mFormLoaded = true;
            return;
        }

        Shipping.Info shippingInfo = order.getShippingInfo();

        // A shippable order without a saved address starts from the customer's details.
        if (order.getShippingOption().isShippable() && TextUtils.isEmpty(shippingInfo.address)) {
            shippingInfo = new Shipping.Info(order.getCustomer(), null, null, null);
        }

        DBCountry companyCountry = company.getCountry();

        mFirstNameItem.setValue(shippingInfo.firstName);
        mLastNameItem.setValue(shippingInfo.lastName);
        mCellPhoneItem.setValue(shippingInfo.phone);
        mAddress1Item.setValue(shippingInfo.address);
        mAddress2Item.setValue(shippingInfo.address2);
        mCityItem.setValue(shippingInfo.city);
        mZipItem.setValue(shippingInfo.zip);
        // The country is always the company's country, and it is locked against editing a few
        // lines below.
        mCountryItem.setValue(companyCountry);

        // refillStates clears the state value, so the saved state has to be set after it.
        refillStates();

        mStateItem.setValue(shippingInfo.state);
        mCountryItem.setInEditableState(false);

        resetDeliveryDates();

        // Turns the saved slot into a one-entry date list with a one-entry time list, so the
        // stored choice shows and stays selected without asking the server for dates.
        if (shippingInfo.date != null) {
            GetAvailableDeliveryDatesTask.DeliveryDate deliveryDate = new GetAvailableDeliveryDatesTask.DeliveryDate();
            GetAvailableDeliveryDatesTask.DeliveryTime deliveryTime = new GetAvailableDeliveryDatesTask.DeliveryTime();

            deliveryDate.date = DateUtil.beginningOfDay(shippingInfo.date);
            deliveryTime.processingStartTime = shippingInfo.processingStartDate;
            deliveryTime.processingEndTime = shippingInfo.processingEndDate;
            deliveryTime.pickupTime = shippingInfo.date;

            deliveryDate.times.add(deliveryTime);

            ArrayList<GetAvailableDeliveryDatesTask.DeliveryDate> deliveryDates = new ArrayList<>();
            deliveryDates.add(deliveryDate);

            mDateFormItem.setOptionsModels(deliveryDates);
            mDateFormItem.setValue(deliveryDate);

            mTimeFormItem.setOptionsModels(deliveryDate.times);
            mTimeFormItem.setValue(deliveryDate.times.get(0));
        }

        DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
        if (deliveryFeeItem != null) {
            mFeeFormItem.setValue(Money.formatCurrency(deliveryFeeItem.price));
        } else {
            mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        }

        // Restores any saved estimate, which keeps the ETA button disabled until the address
        // changes.
        mEstimatedTimeSeconds = shippingInfo.estimatedTimeSeconds;
        mEstimatedDistanceMeters = shippingInfo.estimatedDistanceMeters;

        mFormLoaded = true;
    }

    /**
     * Applies the type's visibility. Ship uses the shipping titles, Deliver the delivery titles
     * and any other type the pickup titles. The fee is shown only for Deliver.
     */
    private void invalidateVisibility() {
        DBOrderType orderType = (DBOrderType) mOrderTypesItem.getValue();
        boolean isAddressBlockHidden = shouldAddressBlockBeHidden();
        boolean isDateTimeBlockHidden = shouldDateFieldBeHidden();

        Shipping.Type shipType = Shipping.Type.fromOrderType(orderType);
        boolean isShipping = shipType == Shipping.Type.Ship;
        boolean isDelivery = shipType == Shipping.Type.Deliver;

        String dateFormTitle = LocalizationManager.getString(
                isShipping ? R.string.shipping_date : isDelivery ? R.string.delivery_date : R.string.pickup_date);

        String timeFormTitle = LocalizationManager.getString(
                isShipping ? R.string.shipping_time : isDelivery ? R.string.delivery_time : R.string.pickup_time);

        mDateFormItem.setTitle(dateFormTitle);
        mTimeFormItem.setTitle(timeFormTitle);

        mDateFormItem.setHidden(isDateTimeBlockHidden);
        mTimeFormItem.setHidden(isDateTimeBlockHidden);
        mFeeFormItem.setHidden(!isDelivery);

        mFirstNameItem.setHidden(isAddressBlockHidden);
        mLastNameItem.setHidden(isAddressBlockHidden);
        mCellPhoneItem.setHidden(isAddressBlockHidden);
        mAddress1Item.setHidden(isAddressBlockHidden);
        mAddress2Item.setHidden(isAddressBlockHidden);
        mCityItem.setHidden(isAddressBlockHidden);
        mZipItem.setHidden(isAddressBlockHidden);
        mCountryItem.setHidden(isAddressBlockHidden);
        mStateItem.setHidden(isAddressBlockHidden);

        // Even inside a visible address block, the state picker stays hidden when the country has
        // no states.
        if (!isAddressBlockHidden) {
            mStateItem.setHidden(mStateItem.getOptionModels().size() == 0);
        }

        // The ETA area follows the address 1 item, so it disappears with the address block.
        mEtaContainer.setVisibility(mAddress1Item.isHidden() ? View.GONE : View.VISIBLE);
    }

    /**
     * Reloads the states for the chosen country after clearing the selection, so a state from
     * another country cannot stay selected. It is hidden when the list is empty or the address
     * block is hidden.
     */
    private void refillStates() {
        DBCountry country = (DBCountry) mCountryItem.getValue();

        mStateItem.setValue(null);
        mStateItem.setOptionsModels(DBStateProvince.getStatesWithCountry(country));
        mStateItem.setHidden(mStateItem.getOptionModels().size() == 0 || shouldAddressBlockBeHidden());
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        super.onFormItemValueChanged(formItem, value);

        if (!mFormLoaded) {
            return;
        }

        if (formItem == mCountryItem) {
            refillStates();
        }

        if (formItem == mOrderTypesItem) {
            invalidateVisibility();
            invalidateView();
        }

        // Address 2 is not in this set, so editing it keeps the route estimate but still clears
        // the slots below.
        if (isAddressFormItem(formItem)) {
            resetShippingInfoEstimations();
        }

        if (formItem == mTimeFormItem) {
            if (value != null) {
                requestDeliveryFee();
            } else {
                resetDeliveryFee();
            }
        }

        if (formItem == mAddress1Item
                || formItem == mAddress2Item
                || formItem == mCityItem
                || formItem == mStateItem
                || formItem == mZipItem
                || formItem == mCountryItem) {
            resetDeliveryDates();
        }
    }

    /**
     * These are the items that make up the route destination used by getDestinationAddress.
     */
    private boolean isAddressFormItem(FormItem formItem) {
        return formItem == mAddress1Item
                || formItem == mCityItem
                || formItem == mZipItem
                || formItem == mStateItem
                || formItem == mCountryItem;
    }

    /**
     * Clearing both values re-enables the ETA button when address 1 is not empty.
     */
    private void resetShippingInfoEstimations() {
        mEstimatedDistanceMeters = null;
        mEstimatedTimeSeconds = null;

        invalidateView();
    }

    /**
     * Ends editing on address 1 before reading it. It returns null when address 1 is empty;
     * otherwise the state and country are joined with the other parts by their string form.
     */
    private String getDestinationAddress() {
        mAddress1Item.endEditing();

        String address1 = mAddress1Item.getValue();

        if (TextUtils.isEmpty(address1)) {
            return null;
        }

        Object stateValue = mStateItem.getValue();
        String state = stateValue == null ? null : stateValue.toString();
        Object countryValue = mCountryItem.getValue();
        String country = countryValue == null ? null : countryValue.toString();
        String destinationAddress = LocalizationManager.formatAddress(address1,
                mCityItem.getValue(),
                state,
                mZipItem.getValue(),
                country);
        return destinationAddress;
    }

    /**
     * Starts a route request from the company's address to the destination, first stopping any
     * request already running. It does nothing without a company or a company address, and in that
     * case mEtaRequest stays null.
     */
    private void requestEta(String destinationAddress) {
        if (mEtaRequest != null) {
            mEtaRequest.stop();
            mEtaRequest = null;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || TextUtils.isEmpty(company.address)) {
            return;
        }

        DBCountry country = company.getCountry();
        DBStateProvince state = company.getState();
        String countryName = country == null ? null : country.name;
        String stateName = state == null ? null : state.name;
        String origin = LocalizationManager.formatAddress(company.address,
                company.city,
                stateName,
                company.zip,
                countryName);

        ProgressCallback<DistanceMatrixTask.Response> callback
                = new ProgressCallback<DistanceMatrixTask.Response>(null, mEtaRequestProgressBar) {
            @Override
            public void onSuccess(DistanceMatrixTask.Response response) {
                super.onSuccess(response);

                mEtaRequest = null;

                mEstimatedDistanceMeters = response == null ? null : response.getDistanceMeters();
                mEstimatedTimeSeconds = response == null ? null : response.getDurationSeconds();

                // No distance, either from a null response or from the response itself, shows a
                // no-route message in place of the normal refresh.
                if (mEstimatedDistanceMeters == null) {
                    showEtaError(R.string.no_route_found);
                } else {
                    invalidateView();
                }
            }

            @Override
            public void onError(Exception error) {
                super.onError(error);

                // The refresh comes before the error message, so the in-progress text is cleared
                // and the error stays visible.
                mEtaRequest = null;
                invalidateView();
                showEtaError(R.string.request_eta_error);
            }
        };

        mEtaRequest = new DistanceMatrixTask(origin, destinationAddress, callback);
        mEtaRequest.execute();
    }

    /**
     * Uses the warning colour and shows the icon. Both stay until invalidateView runs again.
     */
    private void showEtaError(int errorTextResource) {
        mEtaInfoTextView.setText(errorTextResource);
        mEtaInfoTextView.setTextColor(getResources().getColor(R.color.ic_theme_default_warning_color));
        mEtaInfoTextView.setVisibility(View.VISIBLE);
        mEtaIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaceReceived(AddressAutocompleteFormItem.Place place) {
        if (place == null) {
            return;
        }

        mAddress1Item.setValue(place.address);
        mCityItem.setValue(place.city);
        mZipItem.setValue(place.zip);
        mCountryItem.setValue(place.country);
        refillStates();
        mStateItem.setValue(place.state);
    }

    /**
     * Reacts only after an edit, clearing the estimate on every change to the watched fields.
     */
    private final TextWatcher mAddressFormItemTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            resetShippingInfoEstimations();
        }
    };

    @Override
    public void onEditableStateChanged(boolean isChangeable) {
        if (mGetEtaButton != null) {
            mGetEtaButton.setVisibility(isChangeable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Values are cleared before options, so no selection is left pointing at a removed option.
     */
    private void resetDeliveryDates() {
        mDateFormItem.setValue(null);
        mTimeFormItem.setValue(null);
        mDateFormItem.setOptionsModels(new ArrayList<>());
        mTimeFormItem.setOptionsModels(new ArrayList<>());
    }

    /**
     * Fetches preparation dates for the chosen type. A request already running, a missing view or
     * a type that is not preparable means nothing happens. With selectFirstAvailable the first
     * date and its first time are picked; otherwise the date list opens after 200 ms.
     */
    private void requestDeliveryDates(final boolean selectFirstAvailable) {
        if (mDeliveryDatesTask != null || getView() == null) {
            return;
        }

        // Clears focus so a text item still being edited ends its edit before the order map is
        // built from the form.
        getView().clearFocus();

        Shipping.Type shipType = Shipping.Type.fromOrderType((DBOrderType) mOrderTypesItem.getValue());
        if (!shipType.isPreparable()) {
            return;
        }

        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_loading));
        mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_loading));
        resetDeliveryDates();

        // The callbacks may run off the UI thread, so they move to it. They clear the task field
        // first so the pickers respond even when the view has gone.
        mDeliveryDatesTask = new GetAvailableDeliveryDatesTask(getOrderMap(), new Callback<List<GetAvailableDeliveryDatesTask.DeliveryDate>>() {
            @Override
            public void onSuccess(List<GetAvailableDeliveryDatesTask.DeliveryDate> data) {
                // Without an activity nothing can be shown, but the task field is still cleared so
                // a later request can start.
                if (getActivity() == null) {
                    mDeliveryDatesTask = null;
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryDatesTask = null;

                        if (getView() == null) {
                            return;
                        }

                        // A null or empty list shows the not-available texts in both pickers; any
                        // other list replaces the options and waits for a time to be bound.
                        if (data != null && !data.isEmpty()) {
                            mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
                            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
                            mDateFormItem.setOptionsModels(data);
                            mTimeFormItem.setOptionsModels(new ArrayList<GetAvailableDeliveryDatesTask.DeliveryTime>());

                            if (selectFirstAvailable) {
                                mDateFormItem.setValue(data.get(0));
                                bindDeliveryTimes(true);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDateFormItem.open();
                                    }
                                }, 200);
                            }
                        } else {
                            mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
                            resetDeliveryDates();
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                // On failure the server message, if any, is shown and both pickers are emptied
                // with the not-available texts.
                if (getActivity() == null) {
                    mDeliveryDatesTask = null;
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryDatesTask = null;

                        if (getView() == null) {
                            return;
                        }

                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }

                        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                        mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));

                        resetDeliveryDates();
                    }
                });
            }
        });
        mDeliveryDatesTask.execute();
    }

    /**
     * Expects an order. It overwrites the order type id, the shipping details and the shipping
     * date with the form's values, turns the order into a map and then restores the three fields.
     * The server sees the unsaved choices, and the order itself stays unchanged.
     */
    private Map<String, Object> getOrderMap() {
        DBOrder order = getOrder();
        Integer orderTypeId = order.orderTypeId;
        java.sql.Date shippingDate = order.shippingDate;
        String shippingData = order.shippingDetailsData;

        DBOrderType orderType = (DBOrderType) mOrderTypesItem.getValue();
        Shipping.Info shippingInfo = getShippingInfo();

        order.orderTypeId = orderType.id;
        order.shippingDetailsData = shippingInfo == null ? null : shippingInfo.toString();
        // The date is null when there is no shipping info or no chosen time. Otherwise the pickup
        // time is turned into a SQL date.
        order.shippingDate = shippingInfo == null || shippingInfo.date == null ? null : DateUtil.toSqlDate(shippingInfo.date);

        Map<String, Object> result = order.toMapRepresentation();

        order.orderTypeId = orderTypeId;
        order.shippingDetailsData = shippingData;
        order.shippingDate = shippingDate;

        return result;
    }

    /**
     * Fills the time picker from the chosen date. With no date or no times it shows the
     * not-available text and an empty list; otherwise it picks the first time or opens the list
     * after 300 ms.
     */
    private void bindDeliveryTimes(boolean selectFirstTime) {
        GetAvailableDeliveryDatesTask.DeliveryDate deliveryDate = (GetAvailableDeliveryDatesTask.DeliveryDate) mDateFormItem.getValue();
        if (deliveryDate == null || deliveryDate.times == null || deliveryDate.times.isEmpty()) {
            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
            mTimeFormItem.setOptionsModels(new ArrayList<GetAvailableDeliveryDatesTask.DeliveryTime>());
            return;
        }

        mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
        mTimeFormItem.setOptionsModels(deliveryDate.times);

        if (selectFirstTime) {
            mTimeFormItem.setValue(deliveryDate.times.get(0));
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTimeFormItem.open();
                }
            }, 300);
        }
    }

    /**
     * Marks the fee as changed while it is null, so formToModel applies an empty fee and
     * validation skips the product check.
     */
    private void resetDeliveryFee() {
        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        mDeliveryFeeChanged = true;
        mDeliveryFee = null;
    }

    /**
     * Calculates the fee for shippable types. While a calculation runs, a new time choice does not
     * start another, and the last result wins.
     */
    private void requestDeliveryFee() {
        if (mDeliveryFeeTask != null) {
            return;
        }

        Shipping.Type shipType = Shipping.Type.fromOrderType((DBOrderType) mOrderTypesItem.getValue());
        if (!shipType.isShippable()) {
            return;
        }

        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_calculating));
        mDeliveryFeeChanged = true;

        // The request uses the same form-based order map as the dates request, so it includes the
        // time slot just chosen.
        mDeliveryFeeTask = new GetDeliveryFeeTask(getOrderMap(), new Callback<DBOrder.DeliveryFeeInfo>() {
            @Override
            public void onSuccess(final DBOrder.DeliveryFeeInfo data) {
                if (getView() == null) {
                    mDeliveryFeeTask = null;
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result shows a zero amount but stores null as the fee.
                        double amount = data == null ? 0 : data.amount;

                        mFeeFormItem.setValue(Money.formatCurrency(amount));
                        mDeliveryFee = data;

                        mDeliveryFeeTask = null;
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                if (getView() == null) {
                    mDeliveryFeeTask = null;
                    return;
                }

                // On failure it shows the server message, clears the date and time slots and
                // resets the fee to not calculated.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }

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
}
