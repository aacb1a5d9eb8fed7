/*
 * Edits one order's tips as a form with one numeric field per sales person. rebuildForm creates
 * the fields, using each employee id as the field's view id. modelToForm copies the order's tips
 * into the fields. formToModel turns the fields back into the order's tip list. A broadcast on
 * employee data changes rebuilds the fields and reloads their values.
 */
package com.velmeren.UI.Modules.Register.Subpages.Tips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class TipsFragment extends FormFragment {
    private DBOrder mOrder;
    private Form mForm;

    /**
     * Holds the same items the form shows; it is cleared and refilled by each rebuildForm, and
     * both copy directions iterate it.
     */
    private List<FinancialFormItem> mNumberInputFormItems = new ArrayList<>();

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
        // Returns early until the fragment has a view, so an order set before creation is loaded
        // later by onViewCreated.
        modelToForm();
    }

    @Override
    protected void observeBroadcasts(boolean start) {
        super.observeBroadcasts(start);
        // The start flag subscribes or unsubscribes the rebuild receiver for employee data
        // changes.
        BroadcastManager.observeBroadcast(start, SyncableEntity.getDataDidChangeEventName(DBEmployee.class), mEmployeeDataDidChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tips, container, false);
        mForm = (Form) view.findViewById(R.id.form);
        rebuildForm(mForm);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        modelToForm();
    }

    private void rebuildForm(Form form) {
        // Clearing first keeps this list matched to the form; with no current company the form
        // gets no fields.
        mNumberInputFormItems.clear();
        if (DBCompany.currentCompany() == null) {
            return;
        }

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.standard_form_item_height));

        for (DBEmployee salesPerson : DBEmployee.getSalesPersons()) {
            FinancialFormItem item = new FinancialFormItem(getActivity(), null);
            // Using the employee id as view id lets modelToForm find a field by tip.employeeId and
            // lets formToModel read the employee back through getId.
            item.setId(salesPerson.id);
            item.setTag(salesPerson.id);
            item.setTitle(salesPerson.fullName);
            item.setFragmentManager(getFragmentManager());
            item.setNumpadShowPlusMinus(true);
            form.addView(item, params);

            mNumberInputFormItems.add(item);
        }

        form.invalidateItems();
    }

    private void modelToForm() {
        DBOrder order = getOrder();
        if (order == null || getView() == null) {
            return;
        }

        // Zeroing every field first keeps values from an earlier order or load from showing for
        // employees without a tip.
        for (FinancialFormItem item : mNumberInputFormItems) {
            item.setValue(0);
        }

        for (DBTip tip : order.getTips()) {
            if (tip.employeeId == null) {
                continue;
            }

            // A tip whose employee has no field here finds no FinancialFormItem and is skipped.
            View employeeFormItem = getView().findViewById(tip.employeeId);
            if (!(employeeFormItem instanceof FinancialFormItem)) {
                continue;
            }

            ((FinancialFormItem) employeeFormItem).setValue(Double.valueOf(tip.amount));
        }
    }

    public void formToModel() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        ArrayList<DBTip> tips = new ArrayList<>();
        for (FinancialFormItem item : mNumberInputFormItems) {
            Double tipAmount = item.getValue();
            // Empty and zero fields produce no tip: fields holding 5, 0 and nothing yield a single
            // tip of 5.
            if (tipAmount == null || tipAmount == 0) {
                continue;
            }

            DBTip tip = new DBTip(order, tipAmount);
            tip.employeeId = item.getId();

            tips.add(tip);
        }

        // The new list replaces all existing tips, so tips for employees without a field are
        // dropped.
        order.setTips(tips);
    }

    private BroadcastReceiver mEmployeeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mForm == null) {
                return;
            }

            // Clearing the old fields first stops rebuildForm from adding a second set beside
            // them.
            mForm.removeAllViews();
            rebuildForm(mForm);
            modelToForm();
        }
    };
}
