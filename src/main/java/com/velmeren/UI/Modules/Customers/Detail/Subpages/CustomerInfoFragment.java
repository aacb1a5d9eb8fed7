/*
 * Builds a read-only customer detail screen from form items split across a left and a right
 * column, plus a sub-contact list and custom-field rows. invalidateView rebuilds everything: it
 * clears both columns and then calls the addItem overloads, which drop rows whose value is empty
 * and rows whose field settings say to hide them. It runs on setCustomer, on view creation, and
 * whenever a DBCustomer data-change broadcast arrives. Sub-contacts appear in a RecyclerView whose
 * adapter puts one header row before the child customers.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Edit.SubContactEditDialog;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerInfoFragment extends CustomerSubPageFragment {
    private LinearLayout mLeftContentLayout;
    private LinearLayout mRightContentLayout;
    /**
     * Wraps the sub-contact list; showSubContactsInfo shows or hides it as a whole.
     */
    private ViewGroup mSubContactsInfoLayout;
    private RecyclerView mSubContactsRecyclerView;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        invalidateView();
    }

    @Override
    public ICFragment.EventListener getListener() {
        return super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_info, container, false);

        mLeftContentLayout = view.findViewById(R.id.leftContentLayout);
        mRightContentLayout = view.findViewById(R.id.rightContentLayout);
        mSubContactsInfoLayout = view.findViewById(R.id.subContactsInfoLayout);
        mSubContactsRecyclerView = view.findViewById(R.id.subContactsRecyclerView);
        mSubContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);
        BroadcastManager.observeBroadcast(
                enable,
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class),
                mCustomerDataChangeReceiver);
    }

    /**
     * Any customer data change rebuilds the whole screen; invalidateView ignores calls made while
     * there is no view.
     */
    private BroadcastReceiver mCustomerDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // addItem only appends, so without clearing, every refresh would duplicate all rows.
        mLeftContentLayout.removeAllViews();
        mRightContentLayout.removeAllViews();

        DBCustomer customer = getCustomer();
        DBCompany company = DBCompany.currentCompany();
        // When either is null, both columns stay empty and the sub-contact and custom-field parts
        // are not refreshed.
        if (customer != null && company != null) {
            addItem(DBFormFieldSettings.CustomerFormField.CustomerCode, customer.customerCode, true);

            // The negated result is passed to each contact getter below, so those getters receive
            // true when the check fails.
            boolean hasContactDataPermission = DBEmployee.hasPermissionForCurrentUser(15);

            TextViewFormItem cellPhoneItem = addItem(DBFormFieldSettings.CustomerFormField.CellPhone, customer.getCellPhone(!hasContactDataPermission), true);
            // addItem returns null for an empty value or a hidden field, so the link mask is only
            // set on a row that was actually added.
            if(cellPhoneItem != null){
                cellPhoneItem.getValueTextView().setAutoLinkMask(Linkify.PHONE_NUMBERS);
            }

            TextViewFormItem workPhone = addItem(DBFormFieldSettings.CustomerFormField.WorkPhone, customer.getPhone(!hasContactDataPermission), true);
            if(workPhone != null){
                workPhone.getValueTextView().setAutoLinkMask(Linkify.PHONE_NUMBERS);
            }

            TextViewFormItem emailItem = addItem(DBFormFieldSettings.CustomerFormField.Email, customer.getEmail(!hasContactDataPermission), true);
            if(emailItem != null){
                emailItem.getValueTextView().setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            }

            String dateOfBirth = null;
            // A time of 0 counts as no date; the null value then makes addItem skip the row.
            if (customer.dateOfBirth != null && customer.dateOfBirth.getTime() != 0) {
                dateOfBirth = LocalizationManager.formatDate(customer.dateOfBirth, 0);
            }
            addItem(DBFormFieldSettings.CustomerFormField.DateOfBirth, dateOfBirth);

            DBCustomer.Gender gender = customer.getGender();
            String genderName = gender != null ? gender.getName() : null;
            addItem(DBFormFieldSettings.CustomerFormField.Gender, genderName);

            addItem(DBFormFieldSettings.CustomerFormField.Address, customer.getAddress());

            addItem(DBFormFieldSettings.CustomerFormField.ContactPreference, loadContactPreference(customer));

            DBEmployee preferredServiceProvider = customer.getPreferredServiceProvider();
            String preferredProviderName = preferredServiceProvider != null ? preferredServiceProvider.fullName : null;
            // With booking on, the row uses the configurable field title and can be hidden by
            // field settings.
            if (company.bookingEnabled) {
                addItem(DBFormFieldSettings.CustomerFormField.PreferredProvider, preferredProviderName);
            } else {
                // Without booking, the preferred provider is shown as the salesperson
                String salespersonTitle = LocalizationManager.getString(R.string.salesperson);
                // A plain title goes through the String overload, which never consults field
                // settings, so this row cannot be hidden that way.
                addItem(salespersonTitle, preferredProviderName, false);
            }

            DBGroup leadSource = customer.getLeadSource();
            String leadSourceName = leadSource != null ? leadSource.name : null;
            addItem(DBFormFieldSettings.CustomerFormField.LeadSource, leadSourceName);

            if (company.payLaterEnabled) {
                // The value is never empty, so whenever the company has pay-later on, this row
                // always appears.
                String payLaterValue = customer.isPayLaterEnabled
                        ? LocalizationManager.getString(R.string.app_general_enabled)
                        : LocalizationManager.getString(R.string.app_general_disabled);
                String payLaterTitle = LocalizationManager.getString(R.string.payment_method_PayLater);
                addItem(payLaterTitle, payLaterValue, false);
            }

            DBCustomerType customerType = customer.getCustomerType();
            if (customerType != null) {
                String customerTypeTitle = LocalizationManager.getString(R.string.customer_type);
                addItem(customerTypeTitle, customerType.name, true);
            }

            // getCustomer() is non-null here because the check above passed.
            showSubContactsInfo(company);

            showCustomFieldsInfo(customer);
        }
    }

    // ===================================================================================
    // Internal helper methods

    private void showCustomFieldsInfo(DBCustomer customer) {
        Map<Integer, String> customFieldsData = customer.getCustomFieldsValues();
        // Which visible custom fields are loaded depends on whether the customer has a parent.
        List<DBFormFieldSettings> customFields = DBFormFieldSettings.getVisibleCustomFields(customer.hasParent() ? 3 : 0);
        if (customFieldsData == null || customFields == null) {
            return;
        }

        for (DBFormFieldSettings field : customFields) {
            if (!field.show) {
                continue;
            }

            // Values are keyed by descriptor id; a missing key gives null, and addItem then drops
            // the row.
            String value = customFieldsData.get(field.fieldSettingDescriptorId);
            boolean hasValue;
            // Drop-down fields show the label of the selected option
            if (field.inputType.intValue() == 3) {
                Map<Integer, String> listValues = field.getListValues();
                // A drop-down field with no options gets no row at all, whatever value is stored.
                hasValue = (listValues != null && !listValues.isEmpty());
                if (hasValue) {
                    value = field.getOptionValueLabel(value);
                }
            } else {
                // Other input types go straight to addItem, where an empty value is still dropped.
                hasValue = true;
            }

            if (hasValue) {
                addItem(field.name, value, false);
            }
        }
    }

    private void showSubContactsInfo(DBCompany company) {
        List<DBCustomer> subCustomers = getCustomer().getChildren();

        SubContactsAdapter adapter = new SubContactsAdapter(subCustomers);
        // The list needs a Service business type and at least one child; the adapter is set either
        // way. Two children give three rows: the header plus two.
        boolean shouldShowSubContacts = (company.getBusinessType() == DBCompany.BusinessType.Service) & !subCustomers.isEmpty();
        mSubContactsInfoLayout.setVisibility(shouldShowSubContacts ? View.VISIBLE : View.GONE);
        mSubContactsRecyclerView.setAdapter(adapter);
    }

    private TextViewFormItem addItem(DBFormFieldSettings.CustomerFormField fieldId, String value) {
        return addItem(fieldId, value, false);
    }

    private TextViewFormItem addItem(DBFormFieldSettings.CustomerFormField fieldId, String value, boolean inLeftColumn) {
        // With no settings row the field is always shown, titled with the enum constant name, e.g.
        // "CellPhone"; with settings whose show is false, nothing is added and null is returned.
        DBFormFieldSettings field = DBFormFieldSettings.findCustomerFieldByDescriptorId(fieldId.getDescriptorId(), 0);
        if (field != null && !field.show) {
            return null;
        }

        String title = field != null ? field.name : fieldId.name();
        return addItem(title, value, inLeftColumn);
    }

    /**
     * Returns null for a null or empty value; otherwise the item fills the column's width and
     * wraps its height, and the caller gets it back to adjust its value view.
     */
    private TextViewFormItem addItem(String title, String value, boolean inLeftColumn) {
        TextViewFormItem item = new TextViewFormItem(getActivity(), null) {
            @Override
            protected int getLayoutResourceId() {
                return R.layout.form_item_text_view_customer_detail;
            }
        };

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        item.setTitle(title);
        item.setValue(value);

        item.setTitleColor(getResources().getColor(R.color.text_title_light));

        if (inLeftColumn) {
            mLeftContentLayout.addView(item, layoutParams);
        } else {
            mRightContentLayout.addView(item, layoutParams);
        }

        return item;
    }

    private String loadContactPreference(DBCustomer customer) {
        // Returning early here also keeps the Integer id from being unboxed as null in the
        // comparison below.
        if (customer.contactPreferenceId == null) {
            return null;
        }

        JSONArray contactPrefs = AssetManager.loadJSONArray("contact_preferences.json");
        if (contactPrefs == null) {
            return null;
        }

        // Linear scan of the bundled asset; the first object whose "id" matches wins, and its
        // "name" is returned. For example, an id of 2 returns the name of the first entry with
        // "id": 2.
        for (int i = 0; i < contactPrefs.length(); i ++) {
            JSONObject prefObj = contactPrefs.optJSONObject(i);
            if (prefObj != null && prefObj.optInt("id") == customer.contactPreferenceId) {
                return prefObj.optString("name");
            }
        }

        return null;
    }

    /**
     * Position 0 is always the header; positions 1 to n map to the children at index position - 1.
     */
    private class SubContactsAdapter extends RecyclerView.Adapter<SubContactsAdapter.SubContactVH> {
        private static final int HEADER_VIEW_TYPE = 0; // Header row
        private static final int ITEM_VIEW_TYPE = 1; // Sub-Contact list item

        private final List<DBCustomer> mSubCustomers;
        private SimpleDateFormat dateOfBirthFormat;

        private SubContactsAdapter(List<DBCustomer> subCustomers) {
            // The pattern gives an abbreviated month, a two-digit day and a four-digit year.
            dateOfBirthFormat = new SimpleDateFormat("MMM dd, yyyy");
            mSubCustomers = subCustomers;
        }

        @Override
        public SubContactVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(viewType == ITEM_VIEW_TYPE
                    ? R.layout.item_sub_contact
                    : R.layout.item_sub_contact_header, parent, false);

            return new SubContactVH(view, viewType);
        }

        @Override
        public void onBindViewHolder(SubContactVH holder, int position) {
            if (getItemViewType(position) == ITEM_VIEW_TYPE) {
                // Subtracting 1 skips the header row at position 0.
                DBCustomer subCustomer = mSubCustomers.get(position - 1);
                DBCustomer.Gender gender = subCustomer.getGender();
                // Used for both a missing gender and a missing birth date.
                String unknown = LocalizationManager.getString(R.string.app_general_unknown);
                String customerName = NameFormatter.formatMaskedFullName(subCustomer.firstName, subCustomer.lastName);
                holder.nameTextView.setText(customerName);
                holder.genderTextView.setText(gender != null ? gender.getName() : unknown);
                String dateOfBirth = subCustomer.dateOfBirth != null
                        ? dateOfBirthFormat.format(subCustomer.dateOfBirth)
                        : unknown;
                holder.dateOfBirthTextView.setText(dateOfBirth);

                // The edit button only gets a click handler when this fragment has a listener.
                if (getListener() != null) {
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog goes through this fragment's child fragment manager, so
                            // it belongs to this fragment.
                            SubContactEditDialog.show(subCustomer, getChildFragmentManager());
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the header, so an empty child list still gives a count of 1.
            return mSubCustomers.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
        }

        class SubContactVH extends RecyclerView.ViewHolder {
            public final TextView nameTextView;
            public final TextView dateOfBirthTextView;
            public final TextView genderTextView;
            public final View editButton;

            /**
             * Header holders leave every field null; onBindViewHolder only touches the fields for
             * item rows, so those nulls are never read.
             */
            public SubContactVH(View itemView, int viewType) {
                super(itemView);

                if (viewType == ITEM_VIEW_TYPE) {
                    nameTextView = itemView.findViewById(R.id.nameTextView);
                    dateOfBirthTextView = itemView.findViewById(R.id.birthDateTextView);
                    genderTextView = itemView.findViewById(R.id.genderTextView);
                    editButton = itemView.findViewById(R.id.editCustomerButton);
                } else {
                    nameTextView = null;
                    dateOfBirthTextView = null;
                    genderTextView = null;
                    editButton = null;
                }
            }
        }
    }
}
