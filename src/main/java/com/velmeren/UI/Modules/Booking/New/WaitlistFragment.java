/*
 * Waitlist entry form, built on the booking form base. It reads the booking into date, provider,
 * category, service, resource, customer and notes items. The categories and services offered
 * follow from the selected provider, and choosing a service fills in its resource when none is
 * chosen. When saved, it writes the values back to the booking with Waitlist status, plus a
 * customer note when there is note text. Employee and customer data-change broadcasts rebuild the
 * provider and resource options.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WaitlistFragment extends BaseNewBookingFragment {
    /**
     * Inflated view kept across calls, so onCreateView builds the form and its validators only
     * once per fragment instance.
     */
    private View view;
    private DateFormItem mStartDateItem;
    private DateFormItem mEndDateItem;
    private OptionFormItem mServiceProviderItem;
    private OptionFormItem mCategoryItem;
    private OptionFormItem mServiceItem;
    private OptionFormItem mResourceItem;
    private TextInputFormItem mNotesItem;
    private CustomerPickerItem mCustomerPickerItem;

    /**
     * Runs setup only, so just the provider and resource option lists are rebuilt; the category
     * and service lists keep their current options.
     */
    private BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setup();
        }
    };

    @Override
    protected void observeBroadcasts(boolean doObserve) {
        super.observeBroadcasts(doObserve);
        BroadcastManager.observeBroadcasts(doObserve, mModelsDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class));
    }

    @Override
    public Date getSelectedStartDate() {
        // Null before onCreateView has bound the items.
        return mStartDateItem == null ? null : mStartDateItem.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view != null) return view;

        view = inflater.inflate(R.layout.fragment_waitlist, container, false);
        setForm((Form) view.findViewById(R.id.form));

        mStartDateItem = view.findViewById(R.id.start_date_item);
        mServiceProviderItem = view.findViewById(R.id.service_provider_item);
        mCategoryItem = view.findViewById(R.id.category_item);
        mServiceItem = view.findViewById(R.id.service_item);
        mResourceItem = view.findViewById(R.id.resource_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);
        mCustomerPickerItem = view.findViewById(R.id.customer_picker_item);
        mEndDateItem = view.findViewById(R.id.end_date_item);

        // Provider, service and customer are required. Dates, category, resource and notes have no
        // validator here.
        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.addValidator(new NonEmptyObjectValidator());
        mCustomerPickerItem.addValidator(new NonEmptyObjectValidator());

        mCustomerPickerItem.setNavigationFragment(this.getNavigationFragment());

        // Options are loaded before modelToForm, so the booking's provider and resource can be
        // chosen from filled lists.
        setup();

        modelToForm();

        return view;
    }

    private void setup() {
        // Set options for service providers item
        List employees = DBEmployee.getSalesPersonsWithServices();
        mServiceProviderItem.setOptionsModels(employees);

        // Set options for service resources item
        List resources = DBBookingResources.getResources();
        mResourceItem.setOptionsModels(resources);
    }

    @Override
    public boolean validateItemValues() {
        if(!super.validateItemValues()) {
            return false;
        }

        Date startDate = mStartDateItem.getValue();
        Date endDate = mEndDateItem.getValue();
        // Equal times pass; for example, a start of 10 March against an end of 9 March fails with
        // the start-after-end error. This compares the raw end value, before formToModel passes it
        // through DateUtil.endOfDay.
        if(startDate.getTime() > endDate.getTime()) {
            onError(R.string.booking_start_time_greater_than_end_time);
            return false;
        }

        return true;
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> entities = new ArrayList<>();
        DBBooking booking = getBooking();

        // Get form item values
        Date startDate = mStartDateItem.getValue();
        Date endDate = DateUtil.endOfDay(mEndDateItem.getValue());
        DBEmployeeService service = (DBEmployeeService) mServiceItem.getValue();
        DBEmployee serviceProvider = (DBEmployee) mServiceProviderItem.getValue();
        DBBookingResources resource = (DBBookingResources) mResourceItem.getValue();
        DBCustomer customer = mCustomerPickerItem.getValue();
        String notes = mNotesItem.getValue();

        // Save customer note
        DBCustomerNote customerNote = booking.getCustomerNote();
        if (!TextUtils.isEmpty(notes)) {
            if (customerNote == null)
                customerNote = new DBCustomerNote();
            // A freshly created note has a null note field, so equals is false and the provider is
            // always set on new notes.
            if (!notes.equals(customerNote.note))
                customerNote.employeeId = serviceProvider.id;
            // Only non-empty text revives a note that was marked deleted.
            customerNote.isDeleted = false;
            customerNote.markAsUpdated();
        }
        if (customerNote != null) {
            customerNote.note = notes;
            customerNote.setType(getBookingNoteType());
            customerNote.setCustomer(customer);
            customerNote.markAsUpdated();
            entities.add(customerNote);
        }

        // Both bounds become java.sql.Date values built from the same millisecond times.
        booking.setTimeInterval(new java.sql.Date(startDate.getTime()), new java.sql.Date(endDate.getTime()));
        booking.setProductService(service.getProductService());
        // The price comes from the employee-specific service, not from the product service.
        booking.price = service.price;
        booking.setEmployee(serviceProvider);
        booking.setCustomer(customer);
        booking.setResource(resource);
        // Status is forced to Waitlist whatever the booking held before.
        booking.statusId = DBBooking.BookingStatus.Waitlist.getId();
        booking.setCustomerNote(customerNote);

        booking.markAsUpdated();
        // The booking is added after the note, so saveChanges saves the note first.
        entities.add(booking);

        return entities;
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();
        if(booking == null) return;

        DBCustomerNote customerNote = booking.getCustomerNote();

        // Calculate end date for the booking
        Date endDate = booking.endDate != null ? booking.endDate : DateUtil.addDaysToDate(booking.startDate, 7);

        // Set values to form items
        mStartDateItem.setValue(booking.startDate);
        mEndDateItem.setValue(endDate);
        mServiceProviderItem.setValue(booking.getEmployee());
        mServiceItem.setValue(booking.getEmployeeService());
        mResourceItem.setValue(booking.getResource());
        mCustomerPickerItem.setValue(booking.getCustomer());
        mNotesItem.setValue(customerNote == null ? null : customerNote.note);

        // Set "not dirty" form flag
        getForm().setDirty(false);
    }

    /**
     * Lists only categories that hold at least one enabled, non-deleted service of the selected
     * provider. groupBy removes duplicates from the joins, and the list is sorted by name. With no
     * provider, the options are set to null.
     */
    private void reloadCategories() {
        DBEmployee serviceProvider = (DBEmployee) mServiceProviderItem.getValue();
        if(serviceProvider == null) {
            mCategoryItem.setOptionsModels(null);
            return;
        }

        List categories = new Select("DBCategory.*")
                .from(DBCategory.class)
                .join(DBProductService.class)
                .on("DBProductService.categoryId = DBCategory.id")
                .join(DBEmployeeService.class)
                .on("DBEmployeeService.productId = DBProductService.id")
                .where("DBProductService.isService = 1")
                .where("DBEmployeeService.isDeleted = 0")
                .and("DBEmployeeService.isEnabled = 1")
                .and("DBProductService.isDeleted = 0")
                .and("DBEmployeeService.employeeId = ?", serviceProvider.id)
                .groupBy("DBCategory.id")
                .orderBy("DBCategory.name")
                .execute();
        mCategoryItem.setOptionsModels(categories);
    }

    /**
     * Services are limited to the provider's enabled, non-deleted service products, narrowed to
     * the chosen category when there is one. They are ordered by name regardless of case. With no
     * provider, the options are set to null.
     */
    private void reloadServicesItem() {
        DBEmployee serviceProvider = (DBEmployee) mServiceProviderItem.getValue();

        DBCategory category = (DBCategory) mCategoryItem.getValue();

        if(serviceProvider == null) {
            mServiceItem.setOptionsModels(null);
            return;
        }

        From query = new Select("DBEmployeeService.*")
                .from(DBEmployeeService.class)
                .join(DBProductService.class)
                .on("DBProductService.id = DBEmployeeService.productId")
                .where("DBProductService.isDeleted = 0")
                .and("DBEmployeeService.isDeleted = 0")
                .and("DBEmployeeService.isEnabled = 1")
                .and("DBProductService.isService = 1")
                .and("DBEmployeeService.employeeId = ?", serviceProvider.id);

        if(category != null) {
            query.and("DBProductService.categoryId = ?", category.id);
        }

        query.orderBy("DBProductService.name COLLATE NOCASE");

        List services = query.execute();

        mServiceItem.setOptionsModels(services);
    }

    @Override
    public void onFormItemValueChanged(FormItem sender, Object oldValue) {
        // A provider change reloads categories before services, so the service query reads
        // whatever category value the reload leaves.
        if(sender == mServiceProviderItem) {
            reloadCategories();
            reloadServicesItem();
        }

        if(sender == mCategoryItem) {
            reloadServicesItem();
        }

        if(sender == mServiceItem) {
            DBEmployeeService employeeService = (DBEmployeeService) mServiceItem.getValue();
            DBProductService service = employeeService != null ? employeeService.getProductService() : null;
            if(service == null) return;

            // Set the selected service resource to the service resources item (if it wasn't selected)
            if(mResourceItem.getValue() == null) {
                DBBookingResources resource = service.getResource();
                mResourceItem.setValue(resource);
            }
        }
    }
}
