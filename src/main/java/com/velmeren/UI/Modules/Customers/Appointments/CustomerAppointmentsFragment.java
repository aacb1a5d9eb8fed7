/*
 * Lists one customer's non-cancelled bookings, newest first, and opens the chosen booking.
 * getDataCursor builds the rows with one raw SQL join. createItemView and bindView turn each row
 * into an appointment item by reloading its DBBooking model. onItemClick reloads the tapped row's
 * booking and hands it to the EventListener. requestRemoteDataIfNeeded asks for a sync of the
 * customer's family members' appointments from two years back to one year ahead.
 */
package com.velmeren.UI.Modules.Customers.Appointments;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.List;

public class CustomerAppointmentsFragment extends CustomerDataListBaseFragment {

    /**
     * Hosts must implement this to receive taps. getListener casts the base listener to it, so any
     * other listener type throws ClassCastException there.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAppointmentSelected(DBBooking appointment);
    }

    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * Returns null without a customer. The join matches a booking by customerId to id or by
     * customerMId to mobileId, so a booking linked by either key appears.
     * getCustomerQuerySelection is appended directly after "isDeleted = 0", so it must start with
     * its own " AND" and match getCustomerQuerySelectionArgs in placeholder count and order.
     */
    @Override
    protected Cursor getDataCursor(String filterString) {
        DBCustomer customer = getCustomer();
        if (customer == null) return null;

        String sql = "SELECT DBBookingInfo.*, DBCustomer.firstName, DBCustomer.lastName, DBCustomer.fullName " +
                "FROM DBBookingInfo " +
                "INNER JOIN DBCustomer ON (DBBookingInfo.customerId == DBCustomer.id OR DBBookingInfo.customerMId == DBCustomer.mobileId) " +
                "WHERE DBBookingInfo.cancelDates IS NULL " +
                "AND DBCustomer.isDeleted = 0" +
                getCustomerQuerySelection();
        sql += " ORDER BY DBBookingInfo.startDate DESC";

        return ActiveAndroid.getDatabase().rawQuery(sql, getCustomerQuerySelectionArgs());
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_appointment_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView dateTextView = (TextView)view.findViewById(R.id.date_text_view);
        TextView timeTextView = (TextView)view.findViewById(R.id.time_text_view);
        TextView customerTextView = (TextView)view.findViewById(R.id.customer_text_view);
        TextView employeeTextView = (TextView)view.findViewById(R.id.employee_text_view);
        TextView serviceTextView = (TextView)view.findViewById(R.id.service_text_view);
        TextView statusTextView = (TextView)view.findViewById(R.id.status_text_view);

        // The "_id" column must come through DBBookingInfo.*. If the booking no longer loads, the
        // early return leaves this view's texts as they were.
        long appointmentId = cursor.getLong(cursor.getColumnIndex("_id"));
        DBBooking appointment = Model.load(DBBooking.class, appointmentId);
        if (appointment == null) return;

        // The customer name comes from the joined customer columns rather than from the booking,
        // and is passed through the masking formatter.
        String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        String customerName = NameFormatter.formatMaskedFullName(firstName, lastName);

        DBEmployee employee = appointment.getEmployee();
        DBProductService productService = appointment.getProductService();

        // Date and time are both taken from startDate with different format flags. A null start
        // shows "Unknown" in both fields.
        String appointmentDate = appointment.startDate != null
                ? LocalizationManager.formatDate(new Date(appointment.startDate.getTime()), 524292)
                : "Unknown";

        String appointmentTime = appointment.startDate != null
                ? LocalizationManager.formatDate(new Date(appointment.startDate.getTime()), 1)
                : "Unknown";

        dateTextView.setText(appointmentDate);
        timeTextView.setText(appointmentTime);
        customerTextView.setText(customerName != null ? customerName : "Unknown");

        serviceTextView.setText(productService != null ? productService.name : "Unknown");
        employeeTextView.setText(employee != null ? employee.fullName : "Unknown");

        // The status text is whatever getStatus().toString() yields, not a string resource.
        statusTextView.setText(appointment.getStatus().toString());

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = getCursor();
        if (c == null || c.isClosed()) return;

        // The row's _id is read from the cursor moved to position rather than taken from the id
        // argument.
        c.moveToPosition(position);

        long appointmentId = c.getLong(c.getColumnIndex("_id"));
        DBBooking appointment = Model.load(DBBooking.class, appointmentId);
        if (appointment == null) return;

        notifyListenerAppointmentSelected(appointment);
    }

    public void notifyListenerAppointmentSelected(DBBooking appointment) {
        if (getListener() != null) {
            getListener().onAppointmentSelected(appointment);
        }
    }

    /**
     * Does nothing when skipDataRefresh says so. For example, requested today, the window runs
     * from two years before today to one year after. getCustomer must return a customer here,
     * because its synced family member ids are dereferenced without a check.
     */
    public void requestRemoteDataIfNeeded() {
        if (skipDataRefresh()) {
            return;
        }

        Date today = new Date();
        Date startDate = DateUtil.addYearsToDate(today, -2);
        Date endDate = DateUtil.addYearsToDate(today, 1);

        DBCustomer customer = getCustomer();
        List<Integer> familyMembersIds = customer.getSyncedFamilyMembersIds(false);
        LogManager.log("Requesting appointments for customer ids: %s", familyMembersIds);

        startRemoteDataSync(ICSyncScenario.customerAppointmentsRefreshSyncScenario(startDate, endDate, familyMembersIds));
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected int getEmptyViewTextId() {
        return R.string.empty_appointments;
    }

}
