/*
 * Lists the employees who could take over from a source employee on a given day, and reports the
 * one tapped. When its view is built, it puts the source's full name in the title and loads the
 * salespersons for the whole day of the stored date. It drops the source from that list and feeds
 * the rest to a simple list adapter. A tap passes the source and the tapped employee to the
 * listener, which must implement this type's EventListener.
 */
package com.velmeren.UI.Modules.Booking.Transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookingTransferFragment extends ICFragment {
    interface EventListener extends ICFragment.EventListener {
        void onTargetEmployeeSelected(DBEmployee sourceEmployee, DBEmployee targetEmployee);
    }

    private DBEmployee mSourceEmployee;
    /**
     * Defaults to the moment of construction. Only its day matters, because the query spans the
     * beginning to the end of that day.
     */
    private Date mDate = new Date();

    public void setSourceEmployee(DBEmployee sourceEmployee) {
        mSourceEmployee = sourceEmployee;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_transfer, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        // An unset source gives an empty name in the title format rather than failing.
        titleTextView.setText(LocalizationManager.getString(R.string.booking_transfer_title_format,
                mSourceEmployee == null ? "" : mSourceEmployee.fullName));

        // Employees scheduled on the shown day, but the source one
        final List<DBEmployee> targets = new ArrayList<>();
        for (DBEmployee employee : DBEmployee.getSalesPersons(DateUtil.beginningOfDay(mDate), DateUtil.endOfDay(mDate), null, true)) {
            // Relies on DBEmployee's equals; with no source employee, every scheduled employee
            // stays a target.
            if (mSourceEmployee == null || !employee.equals(mSourceEmployee)) {
                targets.add(employee);
            }
        }

        ListView listView = view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_text_view));
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, targets));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The cast throws if the registered listener does not implement this fragment's
                // EventListener.
                EventListener listener = (EventListener) getListener();
                if (listener != null) {
                    listener.onTargetEmployeeSelected(mSourceEmployee, targets.get(position));
                }
            }
        });

        return view;
    }
}
