/*
 * Edits a booking as blocked time through a form of start date, end date, service provider and
 * resource. modelToForm fills the form from getBooking, defaulting to now and a 60-minute span.
 * validateItemValues adds a start-before-end check to the base checks. formToModel writes the
 * values back, sets the Blocked status, marks the booking updated and returns it as the only
 * entity. The inflated view is kept and returned again on later onCreateView calls.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BlockTimeFragment extends BaseNewBookingFragment {
    /**
     * Example: a booking with no dates opened at 10:00 gets an end of 11:00.
     */
    private static final int DEFAULT_DURATION_MINUTES = 60;

    private View view;
    private DateFormItem mStartDateItem;
    private DateFormItem mEndDateItem;
    private OptionFormItem mServiceProviderItem;
    private OptionFormItem mResourceItem;

    @Override
    public Date getSelectedStartDate() {
        return mStartDateItem == null ? null : mStartDateItem.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the retained view keeps the form's entered values when the fragment's view is
        // requested again.
        if (view != null) return view;

        view = inflater.inflate(R.layout.fragment_block_time, container, false);
        setForm((Form) view.findViewById(R.id.form));

        mStartDateItem = view.findViewById(R.id.start_date_item);
        mEndDateItem = view.findViewById(R.id.end_date_item);
        mServiceProviderItem = view.findViewById(R.id.service_provider_item);
        mResourceItem = view.findViewById(R.id.resource_item);

        // Only the service provider is required; the resource may stay empty.
        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());

        mServiceProviderItem.setOptionsModels(DBEmployee.getSalesPersonsWithServices());
        mResourceItem.setOptionsModels(DBBookingResources.getResources());

        // modelToForm does nothing until both the booking and the view exist, so this call is what
        // first fills the form.
        modelToForm();

        return view;
    }

    @Override
    public boolean validateItemValues() {
        if (!super.validateItemValues()) {
            return false;
        }

        // Equal start and end times fail too, so a block always has a positive length.
        if (mStartDateItem.getValue().getTime() >= mEndDateItem.getValue().getTime()) {
            onError(R.string.booking_start_time_greater_than_end_time);
            return false;
        }

        return true;
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();
        if (booking == null || view == null) return;

        Date startDate = booking.startDate != null ? booking.startDate : DateUtil.now();
        Date endDate = booking.endDate != null ? booking.endDate
                : new Date(startDate.getTime() + DEFAULT_DURATION_MINUTES * 60000L);

        mStartDateItem.setValue(startDate);
        mEndDateItem.setValue(endDate);
        mServiceProviderItem.setValue(booking.getEmployee());
        mResourceItem.setValue(booking.getResource());

        // Values copied from the model are not counted as user edits.
        getForm().setDirty(false);
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> entities = new ArrayList<>();
        // Needs a booking, because it is dereferenced below without a null check.
        DBBooking booking = getBooking();

        Date startDate = mStartDateItem.getValue();
        Date endDate = mEndDateItem.getValue();

        // setTimeInterval takes java.sql.Date, built from the same millisecond values.
        booking.setTimeInterval(new java.sql.Date(startDate.getTime()), new java.sql.Date(endDate.getTime()));
        booking.setEmployee((DBEmployee) mServiceProviderItem.getValue());
        booking.setResource((DBBookingResources) mResourceItem.getValue());
        // The status is set to Blocked whatever it was before.
        booking.statusId = DBBooking.BookingStatus.Blocked.getId();

        booking.markAsUpdated();
        entities.add(booking);

        return entities;
    }
}
