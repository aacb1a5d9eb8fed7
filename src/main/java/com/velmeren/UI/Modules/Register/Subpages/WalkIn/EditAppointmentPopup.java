/*
 * A single-choice dialog over all sales persons that reassigns a booking's employee. The current
 * employee is preselected by id. Tapping a name saves the booking at once, tells the listener and
 * closes the dialog, with no separate confirm step.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.util.List;

/**
 * Changes the service provider of the appointment an order item came from.
 */
public class EditAppointmentPopup extends ICDialogFragment {
    public interface OnAppointmentChangeListener {
        void onAppointmentChanged(DBBooking booking);
    }

    private DBBooking mBooking;
    private OnAppointmentChangeListener mListener;

    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }

    public void setListener(OnAppointmentChangeListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<DBEmployee> employees = DBEmployee.getSalesPersons();
        String[] names = new String[employees.size()];
        // Stays -1, meaning no row is preselected, when there is no booking, no employee or no id
        // match.
        int checkedIndex = -1;
        DBEmployee currentEmployee = mBooking != null ? mBooking.getEmployee() : null;
        for (int i = 0; i < employees.size(); i++) {
            names[i] = employees.get(i).fullName;
            // Matching is by id, not by instance; e.g. with employees of ids 5 and 7 and a booking
            // employee of id 7, row 1 is preselected.
            if (currentEmployee != null && employees.get(i).id != null && employees.get(i).id.equals(currentEmployee.id)) {
                checkedIndex = i;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.register_edit_appointment_title)
                .setSingleChoiceItems(names, checkedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a booking, a tap only closes the dialog.
                        if (mBooking != null) {
                            mBooking.setEmployee(employees.get(which));
                            // The booking is flagged as updated before it is saved, and the
                            // listener runs only after the save.
                            mBooking.markAsUpdated();
                            mBooking.saveWithoutRelations();
                            if (mListener != null) {
                                mListener.onAppointmentChanged(mBooking);
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .create();
    }
}
