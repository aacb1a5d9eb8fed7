/*
 * Edits one customer record through a form made of fixed field items and a list of configurable
 * custom fields. Each fixed field is shown, titled and validated by a descriptor bit mask.
 * Explicit visibility or required masks take priority over the per-field settings in
 * DBFormFieldSettings, which are looked up with a form-type offset. Data enters through
 * setCustomer and modelToForm, after onViewCreated has run setupForm to build the option lists. It
 * leaves through formToModel, which writes back into the same mCustomer object. validate first
 * runs the synchronous item checks, then checks the customer code for duplicates locally and then
 * through a server search, and reports the result through a callback.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchExactTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.PhoneInputFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the address autocomplete listener, so a picked place reaches onPlaceReceived
 * and fills the address, city, zip, country and state items.
 */
public class CustomerEditFragment extends FormFragment implements AddressAutocompleteFormItem.EventListener {

    /**
     * Can be replaced with setLayoutResource before onCreateView runs. The field items looked up
     * by id may be absent from a layout, and most code null-checks them. The three group layouts
     * are used without a null check.
     */
    private int mLayoutResource = R.layout.fragment_customer_edit;
    /**
     * Selects which set of field settings applies. It is added as a hundreds offset to descriptor
     * ids, so type 2 with descriptor 5 looks up id 205. The value 4 also switches titles to
     * ICAppearanceManager.
     */
    private int mModelFormType = 0;
    /**
     * When false, setupCustomFields returns before creating the adapter, so mCustomFieldsAdapter
     * stays null. modelToForm, formToModel and validateCustomFields then skip custom values
     * entirely.
     */
    private boolean mShowCustomFields = true;

    private ScrollView mScrollView;

    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private TextInputFormItem mCustomerCodeItem;

    private PhoneInputFormItem mCellPhoneItem;
    private PhoneInputFormItem mWorkPhoneItem;
    private TextInputFormItem mEmailItem;

    private OptionFormItem mContactPreferenceItem;
    private OptionFormItem mPreferredSalespersonItem;

    private DateFormItem mBirthdayItem;
    private OptionFormItem mGenderItem;

    private OptionFormItem mLeadSourceItem;
    private OptionFormItem mCustomerTypeItem;

    private AddressAutocompleteFormItem mAddress1Item;
    private TextInputFormItem mAddress2Item;
    private TextInputFormItem mCityItem;
    private TextInputFormItem mZipItem;
    private OptionFormItem mCountryItem;
    private OptionFormItem mStateItem;

    private RecyclerView mCustomFieldsRecyclerView;

    private LinearLayout mFirstGroup;
    private LinearLayout mSecondGroup;
    private LinearLayout mThirdGroup;

    /**
     * Only CellPhone is handled by focusOnField. Any other non-null value focuses nothing, while
     * null focuses the first name item.
     */
    private DBFormFieldSettings.CustomerFormField mFieldToFocus;

    private CustomFieldsAdapter mCustomFieldsAdapter;

    private DBCustomer mCustomer;
    /**
     * The customer found holding the same code in the last duplicate check, or null if none was
     * found. Together with mLastValidatedCustomerCode it lets a repeated check of the same code
     * reuse the earlier result without searching again.
     */
    private DBCustomer mCustomerCodeDuplicate;
    private String mLastValidatedCustomerCode;

    /**
     * The server search in progress, if any. It is aborted when a newer code check starts and set
     * back to null in the search callbacks.
     */
    private CustomerSearchSyncManager mCustomerSearchSyncManager;

    public void setModelFormType(int modelFormType) {
        mModelFormType = modelFormType;
    }

    /**
     * When non-null, a bit mask of descriptor values that decides visibility instead of the
     * per-field settings; null means the settings decide. setVisibilityFieldFlags turns zero or a
     * negative mask into Integer.MAX_VALUE.
     */
    @IntRange(from = 1) public Integer mVisibilityFieldFlags;

    @Nullable
    private Integer getVisibilityFieldFlags() {
        return mVisibilityFieldFlags;
    }

    /**
     * Maps a single-bit descriptor value to its enum constant with fromBitMask. It returns null
     * when no constant matches, and the callers treat that as hidden and not required.
     */
    @Nullable
    private DBFormFieldSettings getFieldSettings(int descriptorValue) {
        DBFormFieldSettings.CustomerFormField field = DBFormFieldSettings.CustomerFormField.fromBitMask(descriptorValue);
        if (field != null) {
            return getFieldSettings(field);
        } else {
            return null;
        }
    }

    @Nullable
    private DBFormFieldSettings getFieldSettings(@NonNull DBFormFieldSettings.CustomerFormField field) {
        int descriptorId = field.getDescriptorId();
        // The enum's descriptor id is shifted into the current form type's range before the
        // lookup.
        return DBFormFieldSettings.findCustomerFieldByDescriptorId(convertDescriptorToCurrentForm(descriptorId), mModelFormType);
    }

    private int convertDescriptorToCurrentForm(int descriptor) {
        // Example: descriptor 7 on form type 3 gives 7 + 300 = 307; form type 0 leaves the id
        // unchanged.
        return descriptor + (mModelFormType * 100);
    }

    /**
     * Applies visibility to one fixed item from its descriptor bit. With flags 3, descriptor 2
     * gives 3 & 2 = 2 and the item is shown, while descriptor 4 gives 0 and the item is hidden.
     * Without flags, an item is shown only when its settings exist and have show set.
     */
    private void showFieldForFlag(FormItem item, int descriptorValue) {
        if (item == null) {
            return;
        }

        // The tag is how other code finds and classifies items: showFieldProgress uses
        // findViewWithTag, and validateRequiredFields casts the tag back to int. So this method
        // must have run on an item before those methods rely on it.
        item.setTag(descriptorValue);

        Integer visibilityFlags = getVisibilityFieldFlags();
        if (visibilityFlags != null) {
            item.setHidden((visibilityFlags & descriptorValue) == 0);
        } else {
            DBFormFieldSettings fieldSettings = getFieldSettings(descriptorValue);
            item.setHidden(fieldSettings == null || !fieldSettings.show);
        }

        // 32 - store credit, 64 - loyalty points
        if (descriptorValue == 32 || descriptorValue == 64) {
            // Store credit and loyalty items override the mask or settings result. They are hidden
            // when the current user lacks permission 87 or the customer has a parent.
            final boolean editCustomerPermission = DBEmployee.hasPermissionForCurrentUser(87);

            boolean hasParent = getCustomer() != null && getCustomer().hasParent();

            if (!editCustomerPermission || hasParent) {
                item.setHidden(true);
            } else {
                DBCompany company = DBCompany.currentCompany();
                if (descriptorValue == 32) {
                    // When no current company exists, this passes false, so the store credit item
                    // is shown whatever the mask said.
                    item.setHidden(company != null && !company.storeCreditEnabled);
                }

                if (descriptorValue == 64) {
                    // Shown only when the loyalty program is built in.
                    item.setHidden(!DBLoyaltyProgram.isBuiltIn());
                }
            }
        }
    }

    /**
     * A mask of 0 or less becomes Integer.MAX_VALUE, so every bit is set and each tested field
     * passes the mask check. invalidateView then re-applies visibility if the view already exists.
     */
    public void setVisibilityFieldFlags(@IntRange(from = 0) int flagsMask) {
        mVisibilityFieldFlags = flagsMask <= 0 ? Integer.MAX_VALUE : flagsMask;
        invalidateView();
    }

    /**
     * When non-null, the bit mask of required descriptors; null means each field's settings
     * decide. It is read when validators are built in setupForm, so a value set after the view is
     * created reaches the fixed items' validators only through later calls such as refillStates
     * and validateItemValues.
     */
    @IntRange(from = 0)
    public Integer mRequiredFieldFlags;

    public void setRequiredFieldFlags(@IntRange(from = 0) int mRequiredFieldFlags) {
        // defaults to first name and last name
        this.mRequiredFieldFlags = (mRequiredFieldFlags <= 0) ? 3 : mRequiredFieldFlags;
    }

    @Nullable
    private Integer getRequiredFieldFlags() {
        return mRequiredFieldFlags;
    }

    /**
     * With explicit flags, any overlap with the descriptor makes the field required. Without
     * flags, a field is required only when its settings exist, are shown and are mandatory, so a
     * hidden mandatory field is not required.
     */
    private boolean isRequiredField(int descriptorValue) {
        Integer requiredFlags = getRequiredFieldFlags();
        if (requiredFlags != null) {
            return (descriptorValue & requiredFlags) != 0;
        } else {
            DBFormFieldSettings fieldSettings = getFieldSettings(descriptorValue);
            return fieldSettings != null && fieldSettings.show && fieldSettings.isMandatory;
        }
    }

    public int getLayoutResource() {
        return mLayoutResource;
    }

    public void setLayoutResource(int layoutResource) {
        mLayoutResource = layoutResource;
    }

    public DBFormFieldSettings.CustomerFormField getFieldToFocus() {
        return mFieldToFocus;
    }

    public void setFieldToFocus(DBFormFieldSettings.CustomerFormField mFieldToFocus) {
        this.mFieldToFocus = mFieldToFocus;
    }

    /**
     * Adds or removes an inline progress indicator on the item tagged with the descriptor. It does
     * nothing before the view exists or before invalidateView has tagged the item. The presence
     * check on R.id.progress_bar keeps repeated show calls from inflating a second indicator.
     */
    private void showFieldProgress(int fieldDescriptor, boolean show) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        FormItem item = rootView.findViewWithTag(fieldDescriptor);
        if (item == null) {
            return;
        }
        ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progress_bar);
        if (show) {
            if (progressBar != null) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
            inflater.inflate(R.layout.form_item_progress, item);
        } else if (progressBar != null) {
            item.removeView(progressBar);
        }
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    /**
     * Before the view exists, the customer is only stored, and onViewCreated fills the form from
     * it later. After that, the form is refilled at once.
     */
    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        if (getView() != null) {
            modelToForm(customer);
        }
        LogManager.log("Edit customer: %s", customer);
    }

    public void setShowCustomFields(boolean showCustomFields) {
        mShowCustomFields = showCustomFields;
    }

    public boolean isShowCustomFields() {
        return mShowCustomFields;
    }

    public void resetToInitialState() {
        // Scrolls the fragment's root view back to the top.
        if (getView() != null) {
            getView().scrollTo(0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResource(), container, false);

        mScrollView = rootView.findViewById(R.id.scroll_view);

        mFirstNameItem = rootView.findViewById(R.id.first_name);
        mLastNameItem = rootView.findViewById(R.id.last_name);
        mCustomerCodeItem = rootView.findViewById(R.id.customer_code);

        mCellPhoneItem = rootView.findViewById(R.id.cell_phone);
        mWorkPhoneItem = rootView.findViewById(R.id.work_phone);
        mEmailItem = rootView.findViewById(R.id.email);

        mContactPreferenceItem = rootView.findViewById(R.id.contact_preference_item);
        mPreferredSalespersonItem = rootView.findViewById(R.id.preferred_salesperson_item);

        mBirthdayItem = rootView.findViewById(R.id.birthday_item);
        mGenderItem = rootView.findViewById(R.id.gender_item);

        mLeadSourceItem = rootView.findViewById(R.id.lead_source_item);
        mCustomerTypeItem = rootView.findViewById(R.id.customer_type_item);

        mAddress1Item = rootView.findViewById(R.id.address1_item);
        mAddress2Item = rootView.findViewById(R.id.address2_item);
        mCityItem = rootView.findViewById(R.id.city_item);
        mZipItem = rootView.findViewById(R.id.zip_item);
        mCountryItem = rootView.findViewById(R.id.country_item);
        mStateItem = rootView.findViewById(R.id.state_item);

        mCustomFieldsRecyclerView = rootView.findViewById(R.id.custom_form_fields);

        mFirstGroup = rootView.findViewById(R.id.first_group);
        mSecondGroup = rootView.findViewById(R.id.second_group);
        mThirdGroup = rootView.findViewById(R.id.third_group);

        DividerItemDecoration ditemDecor = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        // The divider drawable comes from the current theme's listDivider attribute; the custom
        // field row height used elsewhere adds 1dp per row to allow for it.
        ditemDecor.setDrawable(ICAppearanceManager.drawableFromCurrentTheme(android.R.attr.listDivider));
        if (mCustomFieldsRecyclerView != null) {
            mCustomFieldsRecyclerView.addItemDecoration(ditemDecor);
        }

        if (mAddress1Item != null) {
            mAddress1Item.setAddressAutocompleteListener(this);
        }

        focusOnField();

        return rootView;
    }

    /**
     * setupForm must run before modelToForm: the option models for salespersons, countries,
     * genders and contact preferences, and the custom fields adapter, have to exist before saved
     * values can be selected among them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupForm();

        modelToForm(mCustomer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility and the descriptor tags are re-applied on each resume, so a change to field
        // settings or permissions shows up when the user returns.
        invalidateView();

        focusOnField();
    }

    /**
     * Activates the requested item and opens the keyboard on it, defaulting to the first name item
     * when no field was requested.
     */
    private void focusOnField() {

        if (getFieldToFocus() != null) {
            switch (getFieldToFocus()) {
                case CellPhone:
                    if (mCellPhoneItem != null) {
                        mCellPhoneItem.setActivated(true);
                        mCellPhoneItem.focusAndShowKeyboard();
                    }
                    break;

                default:
                    break;
            }
        } else {
            if (mFirstNameItem != null) {
                mFirstNameItem.setActivated(true);
                mFirstNameItem.focusAndShowKeyboard();
            }
        }
    }

    private void setupForm() {
        DBCompany company = DBCompany.currentCompany();
        // When booking is enabled, the salesperson item is titled as a preferred service provider
        // instead.
        boolean useServiceProviderName = company != null && company.bookingEnabled;
        int preferredName = useServiceProviderName ? R.string.preferred_service_provider : R.string.preferred_salesperson;

        setValidators();

        if (mLeadSourceItem != null) {
            mLeadSourceItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
                @Override
                public void onDropDownItemDraw(View itemView, int index) {
                    // Row 0 of the dropdown is the empty placeholder, so the option models are
                    // offset by one: row 3 reads model 2. Groups from another company are drawn in
                    // hint colour with a shared suffix.
                    TextView tv = itemView.findViewById(android.R.id.text1);

                    if (index == 0) {
                        return;
                    }

                    DBGroup group = (DBGroup) mLeadSourceItem.getOptionModels().get(index - 1);

                    int colorToUse;
                    if (group.isCurrentCompanyGroup()) {
                        colorToUse = getResources().getColor(R.color.ic_theme_default_text_color);
                    } else {
                        colorToUse = getResources().getColor(R.color.ic_theme_hint_text_color);
                        tv.setText(String.format("%s (%s)", group.toString(), LocaleHelper.CUSTOMER_SHARED));
                    }

                    tv.setTextColor(colorToUse);
                }
            });
        }

        if (mCustomerTypeItem != null) {
            mCustomerTypeItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
                @Override
                public void onDropDownItemDraw(View itemView, int index) {
                    // Same placeholder offset as the lead source dropdown. Customer types from
                    // another company are greyed, but their text is left unchanged.
                    if (index == 0) {
                        return;
                    }
                    TextView tv = itemView.findViewById(android.R.id.text1);
                    DBCustomerType customerType = (DBCustomerType) mCustomerTypeItem.getOptionModels().get(index - 1);
                    int colorToUse = getResources().getColor(customerType.isCurrentCompanyCustomerType() ? R.color.ic_theme_default_text_color : R.color.ic_theme_hint_text_color);
                    tv.setTextColor(colorToUse);
                }
            });
        }

        if (mPreferredSalespersonItem != null) {
            mPreferredSalespersonItem.setTitle(LocalizationManager.getString(preferredName));
            mPreferredSalespersonItem.setOptionsModels(DBEmployee.getSalesPersons());
        }

        if (mCountryItem != null) {
            mCountryItem.setOptionsModels(DBCountry.getCountries());
        }

        if (mGenderItem != null) {
            // Gender offers only the enum values, with no empty row.
            mGenderItem.setAlwaysShowEmptyValue(false);
            ArrayList<DBCustomer.Gender> gendersList = new ArrayList<>(Arrays.asList(DBCustomer.Gender.values()));
            mGenderItem.setOptionsModels(gendersList);
        }

        setupContactPreferences();
        setupTitles();

        setupCustomFields();
    }

    /**
     * Builds the custom field rows from the visible settings for this form type. List fields with
     * no options are skipped, so they are never shown, and validateCustomFields skips them too.
     */
    private void setupCustomFields() {
        if (!isShowCustomFields()) {
            return;
        }

        if (mCustomFieldsRecyclerView == null) {
            return;
        }

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mCustomFieldsRecyclerView.setLayoutManager(llm);

        List<CustomFieldItem> customFieldItems = new ArrayList<>();
        List<DBFormFieldSettings> fieldsList = DBFormFieldSettings.getVisibleCustomFields(mModelFormType);
        for (DBFormFieldSettings formFieldSettings : fieldsList) {
            // list fields without options are skipped
            if (formFieldSettings.inputType == 3) {
                Map<Integer, String> listValues = formFieldSettings.getListValues();
                if (listValues == null || listValues.isEmpty()) continue;
            }

            customFieldItems.add(new CustomFieldItem(formFieldSettings));
        }

        // Each row is given a fixed height: the standard item height plus 1dp for the divider,
        // cast to int before multiplying. With 3 rows the height is 3 × that value. Sizing the
        // RecyclerView to the sum lays out every row inside the outer ScrollView.
        int height = (int) (getResources().getDimension(R.dimen.standard_form_item_height) + dpToPx(1));
        height *= customFieldItems.size();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        mCustomFieldsRecyclerView.setLayoutParams(params);

        mCustomFieldsRecyclerView.setHasFixedSize(true);
        // Nested scrolling is disabled because the outer ScrollView does all the scrolling.
        mCustomFieldsRecyclerView.setNestedScrollingEnabled(false);

        // The form is passed so the adapter can set it as each created item's listener. Changes on
        // custom items then arrive in onFormItemValueChanged, identified by their CustomFieldItem
        // tag.
        mCustomFieldsAdapter = new CustomFieldsAdapter(customFieldItems, getForm());
        mCustomFieldsRecyclerView.setAdapter(mCustomFieldsAdapter);
    }

    public int dpToPx(float dp) {
        // Needs an attached activity, because getActivity is used without a null check.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Builds the validators for the fixed items from a table of masks and maximum lengths. Items
     * with a length bound get a StringLengthValidator carrying their required flag. Items without
     * one get a NonEmptyObjectValidator only when required, and otherwise keep whatever validators
     * they already had.
     */
    private void setValidators() {
        List<CustomerFormItemInfo> items = new ArrayList<>();

        items.add(new CustomerFormItemInfo(mFirstNameItem, 1, 60));
        items.add(new CustomerFormItemInfo(mLastNameItem, 2, 60));
        // The customer code is limited to 10 characters and uses descriptor bit 262144.
        items.add(new CustomerFormItemInfo(mCustomerCodeItem, 262144, 10));
        items.add(new CustomerFormItemInfo(mEmailItem, 16, 35));
        items.add(new CustomerFormItemInfo(mAddress1Item, 4096, 25));
        items.add(new CustomerFormItemInfo(mAddress2Item, 8192, 10));
        items.add(new CustomerFormItemInfo(mCityItem, 16384, 20));

        items.add(new CustomerFormItemInfo(mCountryItem, 65536));
        items.add(new CustomerFormItemInfo(mBirthdayItem, 1024));
        items.add(new CustomerFormItemInfo(mGenderItem, 2048));
        items.add(new CustomerFormItemInfo(mLeadSourceItem, 128));
        items.add(new CustomerFormItemInfo(mPreferredSalespersonItem, 512));
        items.add(new CustomerFormItemInfo(mContactPreferenceItem, 256));

        for (int i = 0; i < items.size(); i++) {
            CustomerFormItemInfo info = items.get(i);
            boolean isRequiredField = isRequiredField(info.getMask());

            if (info.getMinLength() != null || info.getMaxLength() != null) {
                // The minimum length is null in every entry here, so only the maximum applies.
                setItemValidator(info.getFormItem(), new StringLengthValidator(isRequiredField, info.getMinLength(), info.getMaxLength()));
            } else if (isRequiredField) {
                setItemValidator(info.getFormItem(), new NonEmptyObjectValidator());
            }

            // The email validator is appended after setItemValidator has reset the list, so the
            // email item keeps both its length check and its format check.
            if (info.getMask() == 16 && mEmailItem != null) {
                mEmailItem.addValidator(new EmailValidator(false));
            }
        }
        boolean isWorkPhoneRequired = isRequiredField(8);
        boolean isZipRequired = isRequiredField(32768);

        // Work phone and zip get their own validators outside the table. The cell phone validator
        // is chosen later in validateItemValues, because it depends on the selected countries.
        setItemValidator(mWorkPhoneItem, new PhoneLengthValidator(isWorkPhoneRequired, 0, 15));
        // The customer type is checked for a value whatever the required flags say.
        setItemValidator(mCustomerTypeItem, new NonEmptyObjectValidator());
        setItemValidator(mZipItem, new ZipCodeValidator(isZipRequired));
    }

    /**
     * Replaces all of an item's validators with the single one given; a null item, absent from the
     * layout, is ignored.
     */
    private <T> void setItemValidator(@Nullable FormItem<T> item, @NonNull Validator<T> validator) {
        if (item == null) {
            return;
        }

        item.resetValidators();
        item.addValidator(validator);
    }

    private void setupTitles() {
        setupFormItemTitle(mFirstNameItem, DBFormFieldSettings.CustomerFormField.FirstName);
        setupFormItemTitle(mLastNameItem, DBFormFieldSettings.CustomerFormField.LastName);
        setupFormItemTitle(mCustomerCodeItem, DBFormFieldSettings.CustomerFormField.CustomerCode);

        setupFormItemTitle(mCellPhoneItem, DBFormFieldSettings.CustomerFormField.CellPhone);
        setupFormItemTitle(mWorkPhoneItem, DBFormFieldSettings.CustomerFormField.WorkPhone);
        setupFormItemTitle(mEmailItem, DBFormFieldSettings.CustomerFormField.Email);

        setupFormItemTitle(mContactPreferenceItem, DBFormFieldSettings.CustomerFormField.ContactPreference);
        setupFormItemTitle(mPreferredSalespersonItem, DBFormFieldSettings.CustomerFormField.PreferredProvider);

        setupFormItemTitle(mBirthdayItem, DBFormFieldSettings.CustomerFormField.DateOfBirth);
        setupFormItemTitle(mGenderItem, DBFormFieldSettings.CustomerFormField.Gender);

        setupFormItemTitle(mLeadSourceItem, DBFormFieldSettings.CustomerFormField.LeadSource);

        setupFormItemTitle(mAddress1Item, DBFormFieldSettings.CustomerFormField.Address);
        setupFormItemTitle(mAddress2Item, DBFormFieldSettings.CustomerFormField.Address2);
        setupFormItemTitle(mCityItem, DBFormFieldSettings.CustomerFormField.City);

        setupFormItemTitle(mZipItem, DBFormFieldSettings.CustomerFormField.Zip);
        setupFormItemTitle(mCountryItem, DBFormFieldSettings.CustomerFormField.Country);
        setupFormItemTitle(mStateItem, DBFormFieldSettings.CustomerFormField.State);
    }

    /**
     * Form type 4 takes titles from ICAppearanceManager. Other form types use the settings name,
     * falling back to the enum constant's name, such as FirstName, when no settings row exists.
     */
    private <T> void setupFormItemTitle(@Nullable TitleValueFormItem<T> formItem, @NonNull DBFormFieldSettings.CustomerFormField field) {
        if (formItem == null) {
            return;
        }

        String title;

        if (mModelFormType != 4) {
            DBFormFieldSettings fieldSettings = getFieldSettings(field);
            title = fieldSettings != null ? fieldSettings.name : field.name();
        } else {
            title = ICAppearanceManager.getFieldTitle(mModelFormType, field);
        }

        formItem.setTitle(title);
    }

    /**
     * Loads the contact preference options from a JSON asset. Nothing is set when the item is
     * absent or the asset does not load.
     */
    private void setupContactPreferences() {
        if (mContactPreferenceItem == null) {
            return;
        }

        JSONArray contactPreferencesArr = AssetManager.loadJSONArray("contact_preferences.json");
        if (contactPreferencesArr == null) {
            return;
        }

        List<ContactPreference> contactPreferencesList = new ArrayList<>();
        for (int i = 0; i < contactPreferencesArr.length(); i++) {
            // optJSONObject yields null for an element that is not an object, which gives a
            // preference with id 0 and an empty name.
            JSONObject cpObj = contactPreferencesArr.optJSONObject(i);
            contactPreferencesList.add(new ContactPreference(cpObj));
        }

        mContactPreferenceItem.setOptionsModels(contactPreferencesList);
    }

    /**
     * Selects the first option whose id equals the customer's contactPreferenceId, unboxed for the
     * int comparison. When nothing matches, the item keeps its current value.
     */
    private void loadContactPreference(DBCustomer customer) {
        if (customer.contactPreferenceId != null && mContactPreferenceItem != null) {
            for (Object option : mContactPreferenceItem.getOptionModels()) {
                ContactPreference cp = (ContactPreference) option;
                if (customer.contactPreferenceId == cp.id) {
                    mContactPreferenceItem.setValue(cp);
                    break;
                }
            }
        }
    }

    /**
     * Copies a customer into every item present. A null model changes nothing.
     */
    private void modelToForm(final DBCustomer model) {
        if (model == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // The birthday picker opens 25 years before today at midnight when no date is stored;
        // milliseconds are left as they were.
        calendar.add(Calendar.YEAR, -25);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        loadContactPreference(model);

        if (mGenderItem != null) {
            mGenderItem.setValue(model.getGender());
        }

        if (mBirthdayItem != null) {
            mBirthdayItem.setDefaultDate(calendar.getTime());
        }

        setItemValue(mFirstNameItem, model.firstName);
        setItemValue(mLastNameItem, model.lastName);
        setItemValue(mCustomerCodeItem, model.customerCode);

        setItemValue(mCellPhoneItem, model.cellPhone);
        setItemValue(mWorkPhoneItem, model.phone);
        setItemValue(mEmailItem, model.email);

        setItemValue(mPreferredSalespersonItem, model.getPreferredServiceProvider());

        setItemValue(mBirthdayItem, model.dateOfBirth);

        setItemValue(mAddress1Item, model.address);
        setItemValue(mAddress2Item, model.address2);
        setItemValue(mCityItem, model.city);
        setItemValue(mZipItem, model.zipPostal);
        setItemValue(mCountryItem, model.getCountry());

        if (mCustomFieldsAdapter != null) {
            // Custom values are keyed by fieldSettingDescriptorId, and a field missing from the
            // map gets null. The adapter is refreshed even when the customer has no custom values.
            Map<Integer, String> customValues = model.getCustomFieldsValues();
            if (customValues != null) {
                List<CustomFieldItem> fieldItems = mCustomFieldsAdapter.getFieldItems();
                for (CustomFieldItem item : fieldItems) {
                    String value = customValues.get(item.formFieldSettings.fieldSettingDescriptorId);
                    item.setValue(value);
                }
            }

            mCustomFieldsAdapter.notifyDataSetChanged();
        }

        // The state list is rebuilt and the saved state applied on a later pass of the main
        // looper. So it happens after the country value set above, and after any refill that the
        // country change itself triggers, which clears the state. Handler() binds to the calling
        // thread's looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refillStates();
                setItemValue(mStateItem, model.getState());
            }
        });

        setLeadSourceFromCustomer(model);
        setCustomerTypeFromCustomer(model);
    }

    /**
     * Offers the company's groups as lead sources. A lead source from another company is replaced
     * by a company group with the same name when one exists; otherwise it is appended to the
     * options. Example: a shared source named Web with no company group named Web is appended and
     * drawn greyed with the shared suffix. This needs getCompanyGroups to return a list that
     * accepts add.
     */
    private void setLeadSourceFromCustomer(DBCustomer customer) {
        if (mLeadSourceItem == null) return;

        List<DBGroup> salesSources = DBGroup.getCompanyGroups();

        DBGroup leadSource = customer.getLeadSource();
        // keep reference to a shared lead source that is not among the company groups
        if (leadSource != null && !leadSource.isCurrentCompanyGroup()) {
            final String savedLeadSource = leadSource.name;
            DBGroup storedSource = ListHelper.firstOrDefault(salesSources, new ListHelper.ItemDelegate<DBGroup, Boolean>() {
                @Override
                public Boolean getItem(DBGroup item) {
                    return item.name != null &&
                            item.name.equals(savedLeadSource);
                }
            });

            if (storedSource == null) {
                salesSources.add(leadSource);
            } else {
                leadSource = storedSource;
            }
        }

        // Set source options and current source
        mLeadSourceItem.setOptionsModels(salesSources);
        setItemValue(mLeadSourceItem, leadSource);
    }

    /**
     * Same name matching as for lead sources, applied to customer types. The item is hidden with
     * GONE when there are no types at all.
     */
    private void setCustomerTypeFromCustomer(DBCustomer customer) {
        if (mCustomerTypeItem == null) return;

        List<DBCustomerType> customerTypes = DBCustomerType.getCompanyCustomerTypes();

        DBCustomerType customerType = customer.getCustomerType();
        // keep reference to a shared customer type that is not among the company types
        if (customerType != null && !customerType.isCurrentCompanyCustomerType()) {
            final String savedCustomerType = customerType.name;
            DBCustomerType foundCustomerType = ListHelper.firstOrDefault(customerTypes, new ListHelper.ItemDelegate<DBCustomerType, Boolean>() {
                @Override
                public Boolean getItem(DBCustomerType item) {
                    return Objects.equals(item.name, savedCustomerType);
                }
            });

            if (foundCustomerType == null) {
                customerTypes.add(customerType);
            } else {
                customerType = foundCustomerType;
            }
        }

        // If there are no customer types, hide the type selection box
        if (customerTypes.isEmpty()) {
            mCustomerTypeItem.setVisibility(View.GONE);
        } else {
            mCustomerTypeItem.setVisibility(View.VISIBLE);
        }

        // Set customer type options and current type
        mCustomerTypeItem.setOptionsModels(customerTypes);

        // Finds the first type marked as default, or null when none is marked.
        DBCustomerType defaultCustomerType = ListHelper.firstOrDefault(customerTypes, new ListHelper.ItemDelegate<DBCustomerType, Boolean>() {
            @Override
            public Boolean getItem(DBCustomerType item) {
                return item.isDefaultType;
            }
        });

        // A customer not yet saved gets the default type preselected; a saved customer keeps its
        // own type, which may be null.
        DBCustomerType typeToSet = customer.isSaved() ? customerType : defaultCustomerType;

        setItemValue(mCustomerTypeItem, typeToSet);
    }

    /**
     * Null-tolerant setter, so items absent from the layout are skipped.
     */
    private <T> void setItemValue(@Nullable FormItem<T> item, T value) {
        if (item == null) {
            return;
        }

        item.setValue(value);
    }

    /**
     * Writes every item's value back into mCustomer and returns that same object, so mCustomer
     * must be set before this is called. Phones are reduced with getNumericString, the birthday
     * becomes a java.sql.Date, and gender is stored by id.
     */
    public DBCustomer formToModel() {
        ContactPreference contactPreference = (ContactPreference) getItemValue(mContactPreferenceItem);
        DBCustomer.Gender gender = (DBCustomer.Gender) getItemValue(mGenderItem);
        Date birthdayDate = getItemValue(mBirthdayItem);

        mCustomer.firstName = getItemValue(mFirstNameItem);
        mCustomer.lastName = getItemValue(mLastNameItem);
        mCustomer.customerCode = getItemValue(mCustomerCodeItem);

        mCustomer.cellPhone = LocalizationManager.getNumericString(getItemValue(mCellPhoneItem));
        mCustomer.phone = LocalizationManager.getNumericString(getItemValue(mWorkPhoneItem));
        mCustomer.email = getItemValue(mEmailItem);

        mCustomer.contactPreferenceId = contactPreference != null ? contactPreference.id : null;

        mCustomer.setPreferredServiceProvider((DBEmployee) getItemValue(mPreferredSalespersonItem));

        mCustomer.dateOfBirth = birthdayDate == null ? null : new java.sql.Date(birthdayDate.getTime());
        mCustomer.gender = gender != null ? gender.getId() : null;

        mCustomer.address = getItemValue(mAddress1Item);
        mCustomer.address2 = getItemValue(mAddress2Item);

        mCustomer.city = getItemValue(mCityItem);
        mCustomer.zipPostal = getItemValue(mZipItem);

        mCustomer.setCountry((DBCountry) getItemValue(mCountryItem));
        mCustomer.setState((DBStateProvince) getItemValue(mStateItem));

        DBGroup leadSource = (DBGroup) getItemValue(mLeadSourceItem);
        DBGroup prevLeadSource = mCustomer.getLeadSource();
        // The lead source is replaced only when the selected name differs from the stored one,
        // compared null-safely. Selecting a group with the same name keeps the customer's existing
        // object.
        if (!Objects.equals(leadSource == null ? null : leadSource.name, prevLeadSource == null ? null : prevLeadSource.name)) {
            mCustomer.setLeadSource(leadSource);
        }

        DBCustomerType customerType = (DBCustomerType) getItemValue(mCustomerTypeItem);
        DBCustomerType prevCustomerType = mCustomer.getCustomerType();
        if (!Objects.equals(customerType == null ? null : customerType.name, prevCustomerType == null ? null : prevCustomerType.name)) {
            mCustomer.setCustomerType(customerType);
        }

        // Runs after the names are written, so updateFullName sees the edited first and last name.
        mCustomer.updateFullName();

        if (mCustomFieldsAdapter != null) {
            List<CustomFieldItem> fieldItems = mCustomFieldsAdapter.getFieldItems();
            Map<Integer, String> customFieldValues = new HashMap<>();
            // Only non-null values go into the new map, which replaces the customer's custom
            // values as a whole; a field never bound or changed is omitted.
            for (CustomFieldItem item : fieldItems) {
                String value = item.getValue();
                if (value != null) {
                    customFieldValues.put(item.formFieldSettings.fieldSettingDescriptorId, item.getValue());
                }
            }
            mCustomer.setCustomFieldsValues(customFieldValues);
        }

        return mCustomer;
    }

    /**
     * Returns null for an item absent from the layout, so the matching model field is cleared.
     */
    private <T> T getItemValue(@Nullable FormItem<T> item) {
        if (item == null) {
            return null;
        }

        return item.getValue();
    }

    /**
     * Applies visibility to each fixed item by its descriptor bit, then shows or collapses each
     * group from its children. The groups are checked last because they depend on the item
     * visibility just set.
     */
    public void invalidateView() {
        if (getView() == null) {
            return;
        }

        showFieldForFlag(mFirstNameItem, 1);
        showFieldForFlag(mLastNameItem, 2);
        showFieldForFlag(mCustomerCodeItem, 262144);

        showFieldForFlag(mCellPhoneItem, 4);
        showFieldForFlag(mWorkPhoneItem, 8);
        showFieldForFlag(mEmailItem, 16);

        showFieldForFlag(mLeadSourceItem, 128);
        showFieldForFlag(mContactPreferenceItem, 256);
        showFieldForFlag(mPreferredSalespersonItem, 512);
        showFieldForFlag(mBirthdayItem, 1024);
        showFieldForFlag(mGenderItem, 2048);

        showFieldForFlag(mAddress1Item, 4096);
        showFieldForFlag(mAddress2Item, 8192);
        showFieldForFlag(mCityItem, 16384);
        showFieldForFlag(mZipItem, 32768);
        showFieldForFlag(mCountryItem, 65536);
        showFieldForFlag(mStateItem, 131072);

        showGroup(mFirstGroup);
        showGroup(mSecondGroup);
        showGroup(mThirdGroup);
    }

    /**
     * Shows the group if any child is a FormItem that is not hidden, or is the custom fields list
     * with at least one row; otherwise the group becomes GONE. The group must not be null.
     */
    private void showGroup(LinearLayout group) {
        final int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if ((child instanceof FormItem) && !((FormItem) child).isHidden()) {
                group.setVisibility(View.VISIBLE);
                return;
            } else if (child == mCustomFieldsRecyclerView &&
                    mCustomFieldsAdapter != null &&
                    mCustomFieldsAdapter.getItemCount() > 0) {
                group.setVisibility(View.VISIBLE);
                return;
            }
        }
        group.setVisibility(View.GONE);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        if (item == mCountryItem) {
            refillStates();
        }

        if ((item.getTag() instanceof CustomFieldItem)) {
            CustomFieldItem customItem = (CustomFieldItem) item.getTag();
            DBFormFieldSettings settings = customItem.formFieldSettings;
            Map<Integer, String> listValues = settings.getListValues();
            // input types: 1 - text, 2 - switch, 3 - list
            switch (settings.inputType) {
                case 2:
                    // Switch values are stored as True or False; the binder reads them back with
                    // Boolean.valueOf, which ignores case.
                    String itemValue = (Boolean) value ? "True" : "False";
                    customItem.setValue(itemValue);
                    break;
                case 3:
                    String strValue;
                    // A cleared list value is stored as -1, which validateCustomFields treats as
                    // empty. Returning here skips the later checks, but those concern fixed items,
                    // never a custom one.
                    if (value == null) {
                        strValue = String.valueOf(-1);
                        customItem.setValue(strValue);
                        return;
                    }
                    // Reverse lookup from label to key. With {1: Red, 2: Blue}, selecting Blue
                    // stores "2". A label with no matching key leaves the previous value in place.
                    for (Integer key : listValues.keySet()) {
                        if (listValues.get(key).equals(value)) {
                            strValue = key.toString();
                            customItem.setValue(strValue);
                            break;
                        }
                    }
                    break;
                case 1:
                    // Text is stored as entered, with null stored as the empty string.
                    strValue = value == null ? "" : (String) value;
                    customItem.setValue(strValue);
                default:
                    break;
            }
        }

        if (item == mCustomerCodeItem) {
            // Checked on each change without a callback, so a duplicate is reported only through
            // the error dialog and the field state.
            validateCustomerCodeForDuplicates((String) value, null);
        }

        if (item == mCustomerTypeItem) {
            DBCustomerType customerType = (DBCustomerType) mCustomerTypeItem.getValue();
            if (customerType != null) {
                DBCustomer customer = getCustomer();
                DBCompany company = DBCompany.currentCompany();

                // The type's pay-later default is copied straight onto the customer, and only when
                // the company has pay later enabled. This happens outside formToModel.
                if (customer != null && (company != null && company.payLaterEnabled)) {
                    customer.isPayLaterEnabled = customerType.defaultPayLaterState;
                }
            }
        }
    }

    /**
     * Reports through validationFinished whether the code is free. Empty codes and the customer's
     * own stored code pass at once, and a repeat of the last checked code reuses the cached
     * result. Otherwise the local database is searched, then the server. getCustomer must not be
     * null.
     */
    private void validateCustomerCodeForDuplicates(final String customerCode, final Callback validationFinished) {
        if (TextUtils.isEmpty(customerCode) || Objects.equals(getCustomer().customerCode, customerCode)) {
            if (validationFinished != null) {
                validationFinished.onSuccess(null);
            }
            return;
        }
        // The cached result is reused only when the code equals the last one checked, whichever
        // way that check ended.
        if (Objects.equals(mLastValidatedCustomerCode, customerCode)) {
            if (mCustomerCodeDuplicate != null) {
                showCustomerCodeDuplicateError();
                if (validationFinished != null) {
                    validationFinished.onError(null);
                }
            } else if (validationFinished != null) {
                validationFinished.onSuccess(null);
            }
            return;
        }

        // A newer check replaces any search still running, so an older reply cannot overwrite this
        // one.
        if (mCustomerSearchSyncManager != null) {
            mCustomerSearchSyncManager.abort();
            mCustomerSearchSyncManager = null;
        }

        final DBCustomer customer = getCustomer();

        // Check locally first
        mCustomerCodeDuplicate = new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and(String.format("%s != ?", "mobileId"), customer.mobileId)
                .and("customerCode = ?", customerCode)
                .executeSingle();

        if (mCustomerCodeDuplicate != null) {
            mLastValidatedCustomerCode = customerCode;
            showCustomerCodeDuplicateError();
            if (validationFinished != null) {
                validationFinished.onError(null);
            }
            return;
        }

        // If not found locally then check on server
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Object result) {
                mCustomerSearchSyncManager = null;
                // The code counts as validated only after a server reply, so after an error the
                // next check searches again.
                mLastValidatedCustomerCode = customerCode;
                showFieldProgress(262144, false);
                List<DBCustomer> duplicatesList = (List<DBCustomer>) result;
                if (duplicatesList != null) {
                    mCustomerCodeDuplicate = ListHelper.firstOrDefault(duplicatesList, new ListHelper.ItemDelegate<DBCustomer, Boolean>() {
                        @Override
                        public Boolean getItem(DBCustomer item) {
                            // The server may return near matches and the customer itself; only
                            // another customer with exactly this code counts as a duplicate.
                            return !item.mobileId.equals(customer.mobileId) &&
                                    Objects.equals(item.customerCode, customerCode);
                        }
                    });

                    if (mCustomerCodeDuplicate != null) {
                        showCustomerCodeDuplicateError();
                        if (validationFinished != null) {
                            validationFinished.onError(null);
                        }
                        return;
                    }
                }
                if (validationFinished != null) {
                    validationFinished.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception e) {
                String itemTitle;
                if (mCustomerCodeItem == null) {
                    itemTitle = "customer code";
                } else {
                    itemTitle = mCustomerCodeItem.getTitle();
                }
                // A failed search shows a toast, clears the cached duplicate and reports success,
                // so a network error does not block saving.
                ICAlertDialog.toastError(String.format("Error during validation %s.\n%s", itemTitle, (e == null) ? "" : e.getMessage()));
                mCustomerCodeDuplicate = null;
                mCustomerSearchSyncManager = null;
                showFieldProgress(262144, false);
                if (validationFinished != null) {
                    validationFinished.onSuccess(null);
                }
            }

            @Override
            public void onProgress(Object progress) {
                // Each progress report asks for the indicator, but showFieldProgress adds at most
                // one.
                showFieldProgress(262144, true);
            }
        };

        mCustomerSearchSyncManager = CustomerSearchSyncManager.performExactCustomerSearch(
                CustomerSearchExactTask.prepareParams(customerCode, null, null, null), callback);
    }

    /**
     * Non-null while a duplicate error dialog is open; it stops a second dialog from stacking and
     * is cleared on dismiss.
     */
    private AlertDialog mDuplicateErrorDialog;

    /**
     * Shows the duplicate's name, code and formatted cell phone, formatted only when present, then
     * marks the code item as failed and asks its parent for focus. Nothing happens without a known
     * duplicate, without the code item, or while a dialog is already open.
     */
    private void showCustomerCodeDuplicateError() {
        if (mCustomerCodeDuplicate == null || mCustomerCodeItem == null || mDuplicateErrorDialog != null) {
            return;
        }
        String customerCode = mCustomerCodeDuplicate.customerCode;
        String customerName = mCustomerCodeDuplicate.fullName;
        String cellPhone = mCustomerCodeDuplicate.cellPhone;
        if (cellPhone != null) {
            cellPhone = LocalizationManager.formatPhoneNumber(mCustomerCodeDuplicate.cellPhone);
        }

        String errorMessage = LocalizationManager.getString(R.string.error_customer_code_duplicate,
                mCustomerCodeItem.getTitle(),
                customerName,
                customerCode,
                cellPhone);
        mDuplicateErrorDialog = ICAlertDialog.error(errorMessage);
        mDuplicateErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDuplicateErrorDialog = null;
            }
        });
        mCustomerCodeItem.showFailedValidationState();
        mCustomerCodeItem.getParent().requestChildFocus(mCellPhoneItem, mCustomerCodeItem);
    }

    @Override
    protected void willMoveToParent(@Nullable NavigationFragment navigationFragment) {
        // A null parent means the fragment is leaving its navigation container, so the keyboard is
        // closed first.
        super.willMoveToParent(navigationFragment);

        if (navigationFragment == null) {
            hideKeyboard();
        }
    }

    /**
     * Rebuilds the state options for the selected country, which may be null. The current state is
     * cleared first, so changing the country discards a chosen state. The item is hidden when the
     * country has no states; otherwise visibility comes from showFieldForFlag.
     */
    private void refillStates() {
        if (mStateItem == null) {
            return;
        }

        DBCountry selectedCountry = (DBCountry) getItemValue(mCountryItem);

        mStateItem.setValue(null);
        mStateItem.setOptionsModels(DBStateProvince.getStatesWithCountry(selectedCountry));

        if (mStateItem.getOptionModels().size() == 0) {
            mStateItem.setHidden(true);
        } else {
            showFieldForFlag(mStateItem, 131072);
        }

        if (isRequiredField(131072)) {
            // A required state gets a non-empty check appended to the item's validators.
            mStateItem.addValidator(new NonEmptyObjectValidator());
        }
    }

    /**
     * Fills the address items from an autocomplete result. The states are refilled explicitly
     * before the place's state is set, because a refill clears the state value.
     */
    @Override
    public void onPlaceReceived(AddressAutocompleteFormItem.Place place) {
        if (place == null) {
            return;
        }

        setItemValue(mAddress1Item, place.address);
        setItemValue(mCityItem, place.city);
        setItemValue(mZipItem, place.zip);

        setItemValue(mCountryItem, place.country);

        refillStates();
        setItemValue(mStateItem, place.state);
    }

    /**
     * Runs the synchronous checks first and reports onError(null) at once if they fail. Otherwise
     * the duplicate code check decides, possibly asynchronously after a server reply, with
     * onSuccess(null) or onError(null).
     */
    public void validate(@NonNull final Callback<Void> finalCallback) {
        if (!validateItemValues()) {
            finalCallback.onError(null);
            return;
        }

        String customerCode = mCustomerCodeItem != null ? mCustomerCodeItem.getValue() : null;
        validateCustomerCodeForDuplicates(customerCode, finalCallback);
    }

    /**
     * Picks the cell phone validator for the current countries before running the shared checks.
     * Custom fields are checked only if the item checks pass, and contact info only after that.
     */
    @Override
    public boolean validateItemValues() {
        boolean isCellPhoneRequired = isRequiredField(4);

        DBCompany company = DBCompany.currentCompany();
        DBCountry companyCountry = company != null ? company.getCountry() : null;
        DBCountry customerCountry = (DBCountry) getItemValue(mCountryItem);

        // Strict phone number validation applies only when both the company and the selected
        // customer country are USA or Canada. Any other pairing, or a missing country, uses the
        // 0–15 length check.
        boolean usePhoneNumberValidator = companyCountry != null &&
                companyCountry.isUsaOrCanada() &&
                customerCountry != null &&
                customerCountry.isUsaOrCanada();

        NonEmptyStringValidator cellPhoneValidator;
        if (usePhoneNumberValidator) {
            cellPhoneValidator = new PhoneNumberValidator(isCellPhoneRequired);
        } else {
            cellPhoneValidator = new PhoneLengthValidator(isCellPhoneRequired, 0, 15);
        }

        setItemValidator(mCellPhoneItem, cellPhoneValidator);

        return super.validateItemValues() && validateCustomFields() && validateRequiredFields();
    }

    /**
     * Checks the visible email, work phone and cell phone items in that order. It passes as soon
     * as one of them is required, leaving emptiness to its own validator, or has a value. If all
     * are empty and optional, the last one is marked and a toast lists every visible title joined
     * by or. With none visible it passes.
     */
    private boolean validateRequiredFields() {
        List<TextInputFormItem> items = new ArrayList<>();
        items.add(mEmailItem);
        items.add(mWorkPhoneItem);
        items.add(mCellPhoneItem);

        List<TextInputFormItem> visibleItems = ListHelper.filter(items, new ListHelper.ItemDelegate<TextInputFormItem, Boolean>() {
            @Override
            public Boolean getItem(TextInputFormItem item) {
                return item != null && !item.isHidden();
            }
        });

        TextInputFormItem invalidItem = null;

        for (TextInputFormItem item : visibleItems) {
            // The tag read here is the descriptor set in showFieldForFlag, so invalidateView must
            // have run before this method.
            if (isRequiredField((int) item.getTag())) {
                return true;
            }

            if (!TextUtils.isEmpty(item.getValue())) {
                return true;
            }

            invalidItem = item;
        }

        if (invalidItem != null) {
            invalidItem.showFailedValidationState();
            invalidItem.getParent().requestChildFocus(invalidItem, invalidItem);

            final String titlesString = ListHelper.join(visibleItems, " or ", new ListHelper.ItemDelegate<TextInputFormItem, Object>() {
                @Override
                public Object getItem(TextInputFormItem formItem) {
                    return formItem.getTitle();
                }
            });

            ICAlertDialog.toastError(LocalizationManager.getString(R.string.customer_contact_info_required, titlesString));

            return false;
        }

        return true;
    }

    /**
     * Checks only mandatory custom fields, in row order, and stops at the first empty one after
     * scrolling to it. A list value counts as empty when it is missing, is -1, or has no label.
     * List fields without options are skipped, matching setupCustomFields.
     */
    private boolean validateCustomFields() {
        if (mCustomFieldsAdapter == null) {
            return true;
        }

        List<CustomFieldItem> fieldItems = mCustomFieldsAdapter.getFieldItems();
        for (int i = 0; i < fieldItems.size(); i++) {
            CustomFieldItem item = fieldItems.get(i);
            DBFormFieldSettings settings = item.formFieldSettings;
            if (settings.isMandatory) {
                String value = item.getValue();
                boolean isEmpty = (value == null || value.isEmpty());
                if (settings.inputType == 3) {
                    Map<Integer, String> listValues = settings.getListValues();
                    if (listValues == null || listValues.isEmpty()) continue;
                    if (!isEmpty) {
                        // Field is empty if its value denotes No Selection or is mapped to null option value
                        isEmpty = value.equals(String.valueOf(-1)) || settings.getOptionValueLabel(value) == null;
                    }
                }
                if (isEmpty) {
                    showInvalidCustomField(i);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scrolls from the fixed row height used in setupCustomFields: position 2 scrolls to 2 × row
     * height plus the list's top within its parent. The failed state is set on a later pass so the
     * row has been laid out. An unbound row gets no mark.
     */
    private void showInvalidCustomField(final int position) {
        if (mCustomFieldsRecyclerView == null || mScrollView == null) {
            return;
        }
        int height = (int) (getResources().getDimension(R.dimen.standard_form_item_height) + dpToPx(1));
        height = height * position + mCustomFieldsRecyclerView.getTop();
        mScrollView.scrollTo(0, height);
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.ViewHolder holder = mCustomFieldsRecyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    ((FormItem) holder.itemView).showFailedValidationState();
                }
            }
        });
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        // Returns false because initial focus is handled by focusOnField.
        return false;
    }

    /**
     * Plain holder whose item view is the form item itself.
     */
    private static class FieldVH extends RecyclerView.ViewHolder {

        public FieldVH(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows one row per custom field, using its input type as the view type. The adapter holds the
     * fragment's list of CustomFieldItem objects, so values stored in them are what formToModel
     * and validateCustomFields read.
     */
    private static class CustomFieldsAdapter extends RecyclerView.Adapter<FieldVH> {

        private final List<CustomFieldItem> mFieldItems;

        private Form mForm;

        private CustomFieldsAdapter(List<CustomFieldItem> items, Form form) {
            mFieldItems = items;
            mForm = form;
        }

        public List<CustomFieldItem> getFieldItems() {
            return mFieldItems;
        }

        @Override
        public FieldVH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            TitleValueFormItem formItem = null;
            // view type is the field input type: 1 - text, 2 - switch, 3 - list
            switch (viewType) {
                case 1:
                    formItem = new TextInputFormItem(context, null);
                    break;
                case 2:
                    formItem = new SwitchFormItem(context, null);
                    break;
                case 3:
                    formItem = new OptionFormItem(context, null);
                    break;
            }
            formItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            formItem.setListener(mForm);
            return new FieldVH(formItem);
        }

        @Override
        public void onBindViewHolder(FieldVH holder, int position) {
            CustomFieldItem item = mFieldItems.get(position);
            DBFormFieldSettings settings = item.formFieldSettings;
            String value = item.getValue();
            holder.itemView.setTag(item);
            switch (settings.inputType) {
                case 1:
                    TextInputFormItem inputFormItem = (TextInputFormItem) holder.itemView;
                    inputFormItem.setTitle(settings.name);
                    inputFormItem.setValue(value);
                    break;
                case 2:
                    boolean switchValue = value != null && Boolean.valueOf(value);
                    SwitchFormItem switchFormItem = (SwitchFormItem) holder.itemView;
                    switchFormItem.setTitle(settings.name);
                    switchFormItem.setValue(switchValue);
                    break;
                case 3:
                    Map<Integer, String> listValues = settings.getListValues();
                    String titleValue = settings.getOptionValueLabel(value);
                    OptionFormItem formItem = (OptionFormItem) holder.itemView;
                    formItem.setTitle(settings.name);
                    formItem.setValue(null);
                    formItem.setOptionsModels(new ArrayList(listValues.values()));
                    // Optional list fields offer an empty row, and mandatory ones do not.
                    formItem.setAlwaysShowEmptyValue(!settings.isMandatory);
                    formItem.setValue(titleValue);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mFieldItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            final CustomFieldItem fieldItem = mFieldItems.get(position);
            return fieldItem.formFieldSettings.inputType;
        }
    }

    /**
     * Holds a custom field's stored value as a string: text as entered, switches as True or False,
     * and lists as the option key in decimal or -1.
     */
    private static class CustomFieldItem {
        public final DBFormFieldSettings formFieldSettings;
        private String mValue;

        private CustomFieldItem(@NonNull DBFormFieldSettings settings) {
            formFieldSettings = settings;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }
    }

    /**
     * One contact preference option read from the asset. id is matched against the customer's
     * contactPreferenceId, and toString gives the name.
     */
    private static class ContactPreference {
        public int id;
        public String name = "";

        public ContactPreference(JSONObject obj) {
            if (obj != null) {
                id = obj.optInt("id");
                name = obj.optString("name");
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Pairs a fixed item with its descriptor mask and optional length bounds for setValidators.
     * The two-argument constructor leaves both bounds null, so the item gets no length validator.
     */
    private class CustomerFormItemInfo {

        private TitleValueFormItem mFormItem;
        private int mMask;

        private Integer mMinLength;
        private Integer mMaxLength;

        TitleValueFormItem getFormItem() {
            return mFormItem;
        }

        int getMask() {
            return mMask;
        }

        public Integer getMinLength() {
            return mMinLength;
        }

        public Integer getMaxLength() {
            return mMaxLength;
        }

        /**
         * The constructors chain so each sets the item and mask once and then adds its bounds.
         */
        public CustomerFormItemInfo(TitleValueFormItem formItem, int mask, Integer maxLength) {
            this(formItem, mask);
            mMaxLength = maxLength;
        }

        public CustomerFormItemInfo(TitleValueFormItem formItem, int mask, Integer minLength, Integer maxLength) {
            this(formItem, mask, maxLength);
            mMinLength = minLength;
        }

        public CustomerFormItemInfo(TitleValueFormItem formItem, int mask) {
            mFormItem = formItem;
            mMask = mask;
        }
    }
}
