/*
 * A popup that takes half the display height and hosts a BookingSettingsFragment in its container
 * view. The fragment is created together with the dialog, so getBookingSettingsFragment returns
 * the same instance before and after the view exists.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

public class BookingSettingsDialog extends PopupFragment {
    private final BookingSettingsFragment mBookingSettingsFragment = new BookingSettingsFragment();

    public BookingSettingsFragment getBookingSettingsFragment() {
        return mBookingSettingsFragment;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.5f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_settings_dialog, container, false);
        // The child fragment manager ties the settings fragment to this dialog, and replace puts
        // it into container_view each time the view is created.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container_view, mBookingSettingsFragment)
                .commit();
        return view;
    }
}
