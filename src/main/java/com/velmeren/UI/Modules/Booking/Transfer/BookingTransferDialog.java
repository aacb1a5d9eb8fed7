/*
 * Popup that hosts the employee-picking transfer fragment and turns its pick into a transfer
 * event. When its view is built, the dialog registers itself as the child's listener, so the
 * child's selection arrives in onTargetEmployeeSelected, which closes the popup and forwards the
 * source and target pair to the event listener.
 */
package com.velmeren.UI.Modules.Booking.Transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

public class BookingTransferDialog extends PopupFragment implements BookingTransferFragment.EventListener {
    public interface EventListener {
        void onTransferSelected(DBEmployee sourceEmployee, DBEmployee targetEmployee);
    }

    private final BookingTransferFragment mTransferFragment = new BookingTransferFragment();
    private EventListener mEventListener;

    /**
     * Returns the single child instance. Its source employee and date must be set before its view
     * is built, because the child reads them only in onCreateView.
     */
    public BookingTransferFragment getTransferFragment() {
        return mTransferFragment;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_transfer_dialog, container, false);
        mTransferFragment.setListener(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container_view, mTransferFragment)
                .commit();
        return view;
    }

    @Override
    public void onTargetEmployeeSelected(DBEmployee sourceEmployee, DBEmployee targetEmployee) {
        // The popup is dismissed even when no event is sent; a null source employee suppresses the
        // callback.
        dismiss();
        if (mEventListener != null && sourceEmployee != null) {
            mEventListener.onTransferSelected(sourceEmployee, targetEmployee);
        }
    }
}
