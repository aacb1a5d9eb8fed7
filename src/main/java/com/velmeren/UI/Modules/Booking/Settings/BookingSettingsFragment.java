/*
 * Edits four booking-calendar preferences: show only providers working today, department, employee
 * and grid scale. Each control starts from the value in Settings and writes back to it when the
 * user changes it, and each change is reported to the listener through its own callback. The
 * department and employee spinners share bindEntitySpinner, which stores the chosen entity's id,
 * or 0 for the leading "All" option, and sends the change to the callback that matches the key.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class BookingSettingsFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(boolean showProvidersWorkingTodayOnly);

        void onBookingSettingsDepartmentToShowValueChanged(DBBookingGroups department);

        void onBookingSettingsEmployeeToShowValueChanged(DBEmployee employee);

        void onBookingSettingsGridScaleValueChanged(int gridScale);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_settings, container, false);

        Switch workingTodaySwitch = view.findViewById(R.id.working_today_only_switch);
        // Defaults to true when nothing is stored; the check-change listener is attached
        // afterwards, so the initial value is neither saved again nor reported.
        workingTodaySwitch.setChecked(Settings.getBool("BOOKING_SHOW_ONLY_WORKING_EMPLOYEES", true));
        workingTodaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.putBool("BOOKING_SHOW_ONLY_WORKING_EMPLOYEES", isChecked);
                if (getListener() != null) {
                    getListener().onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(isChecked);
                }
            }
        });

        // Departments are ordered by display order and then by name ignoring case, and deleted
        // ones are left out.
        List<DBBookingGroups> departments = new Select().from(DBBookingGroups.class)
                .where("isDeleted = 0").orderBy("displayOrder, name COLLATE NOCASE").execute();
        bindEntitySpinner((Spinner) view.findViewById(R.id.department_spinner), departments, "BOOKING_SHOW_DEPARTMENT");

        bindEntitySpinner((Spinner) view.findViewById(R.id.employee_spinner),
                DBEmployee.getSalesPersonsWithServices(), "BOOKING_SHOW_EMPLOYEE");

        SeekBar gridScaleSeekBar = view.findViewById(R.id.grid_scale_seek_bar);
        // The scale runs from 0 to 100 and starts at 50 when nothing is stored.
        gridScaleSeekBar.setMax(100);
        gridScaleSeekBar.setProgress(Settings.getInt("BOOKING_CALENDAR_GREED_SCALE", 50));
        gridScaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes are ignored; only moves made by the user are saved and
                // reported.
                if (!fromUser) {
                    return;
                }
                Settings.putInt("BOOKING_CALENDAR_GREED_SCALE", progress);
                if (getListener() != null) {
                    getListener().onBookingSettingsGridScaleValueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        return view;
    }

    // The first option ("All") clears the setting; the others store the entity's id.
    private <T extends SyncableEntity> void bindEntitySpinner(Spinner spinner, final List<T> entities, final String settingKey) {
        // Option 0 is the localized "All" label, and entity i sits at position i + 1; the adapter
        // shows entities through toString.
        List<Object> options = new ArrayList<>();
        options.add(LocalizationManager.getString(R.string.booking_settings_all));
        options.addAll(entities);

        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, options));

        // A stored value of 0, or an id not in the list, leaves the spinner on "All". Example: a
        // stored 7 that matches the entity at index 2 selects position 3.
        int selectedId = Settings.getInt(settingKey, 0);
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).id != null && entities.get(i).id == selectedId) {
                spinner.setSelection(i + 1);
            }
        }

        // When the spinner reports the selection already stored, such as its initial one, the
        // equal-id check returns early and nothing is saved or reported.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                T entity = position == 0 ? null : entities.get(position - 1);
                // An entity with a null id is stored as 0, the same as "All".
                int entityId = entity == null || entity.id == null ? 0 : entity.id;
                if (entityId == Settings.getInt(settingKey, 0)) {
                    return;
                }

                Settings.putInt(settingKey, entityId);
                notifyListenerEntityChanged(settingKey, entity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Any key other than BOOKING_SHOW_EMPLOYEE is treated as the department; a null entity means
     * "All".
     */
    private void notifyListenerEntityChanged(String settingKey, SyncableEntity entity) {
        EventListener listener = getListener();
        if (listener == null) {
            return;
        }
        if ("BOOKING_SHOW_EMPLOYEE".equals(settingKey)) {
            listener.onBookingSettingsEmployeeToShowValueChanged((DBEmployee) entity);
        } else {
            listener.onBookingSettingsDepartmentToShowValueChanged((DBBookingGroups) entity);
        }
    }
}
