/*
 * Popup showing the selected employee's name, phone and email. The layout is inflated without a
 * parent, sized to its content, and made focusable.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * The time clock's menu for the selected employee: the employee's contacts.
 */
public class EmployeeMenuPopUpWindow extends PopupWindow {

    public EmployeeMenuPopUpWindow(Context context, DBEmployee employee, FragmentManager fragmentManager) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_employee_menu, null, false),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // The cell phone is shown when set, otherwise the phone; either is passed through
        // LocalizationManager.formatPhoneNumber.
        View view = getContentView();
        ((TextView) view.findViewById(R.id.employee_name_text_view)).setText(employee.fullName);
        ((TextView) view.findViewById(R.id.employee_phone)).setText(LocalizationManager.formatPhoneNumber(
                employee.cellPhone != null ? employee.cellPhone : employee.phone));
        ((TextView) view.findViewById(R.id.employee_email_text_view)).setText(employee.email);

        // Together with the focusable flag, touches outside the popup are handled by the popup
        // window.
        setOutsideTouchable(true);
    }
}
