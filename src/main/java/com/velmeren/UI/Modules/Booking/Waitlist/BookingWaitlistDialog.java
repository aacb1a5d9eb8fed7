/*
 * Popup that lists waitlisted bookings that have not yet ended and hands the tapped one back to a
 * listener. It queries bookings with the waitlist status that are not deleted, have no cancel
 * dates and end after now, ordered by start. It then formats one text row per booking, in the same
 * order as the query result, so a row position maps straight back to its booking.
 */
package com.velmeren.UI.Modules.Booking.Waitlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BookingWaitlistDialog extends PopupFragment {
    public interface EventListener {
        void onWaitlistBookingSelected(DBBooking booking);
    }

    private EventListener mListener;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_waitlist_dialog, container, false);

        // endDate is compared to the current time in milliseconds, so a booking that has started
        // but not yet ended still appears.
        final List<DBBooking> bookings = new Select().from(DBBooking.class)
                .where("statusId == ?", DBBooking.BookingStatus.Waitlist.getId())
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .and("endDate > ?", Calendar.getInstance().getTimeInMillis())
                .orderBy("startDate")
                .execute();

        // When the current user lacks the permission checked here, getFullName is passed true for
        // its hide argument.
        boolean hideCustomerName = !DBEmployee.hasPermissionForCurrentUser(15);
        List<String> rows = new ArrayList<>();
        for (DBBooking booking : bookings) {
            DBCustomer customer = booking.getCustomer();
            DBProductService service = booking.getProductService();
            DBEmployee employee = booking.getEmployee();
            // Each row reads as start - end, customer, then service and employee joined by a
            // slash. Missing parts become empty, and the slash appears only when there is an
            // employee. Both dates use the same format flags.
            rows.add(String.format("%s - %s  %s  %s",
                    LocalizationManager.formatDate(booking.startDate, 524292),
                    LocalizationManager.formatDate(booking.endDate, 524292),
                    customer == null ? "" : customer.getFullName(hideCustomerName),
                    (service == null ? "" : service.name) + (employee == null ? "" : " / " + employee.fullName)));
        }

        ListView listView = view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_text_view));
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The popup is dismissed before the listener is notified, so the listener runs
                // after the popup has begun closing.
                dismiss();
                if (mListener != null) {
                    mListener.onWaitlistBookingSelected(bookings.get(position));
                }
            }
        });

        return view;
    }
}
