/*
 * Renders one employee's shift report as a printable form: a company header, sales totals, tips,
 * worked time, wage, a computed payout, and the report period and print time. The data arrives
 * through setShiftReportInfo and the optional period through setDateFilter. modelToForm fills the
 * views and runs from both setShiftReportInfo and onCreateView. It returns early until both the
 * form and the data exist, so either can arrive first. When tips are still owed and a date filter
 * is set, a button sends a TipOffTask for that amount and period and calls the listener's onTipOff
 * on success.
 */
package com.velmeren.UI.Modules.Register.Subpages.ShiftReport;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ShiftReportInfoTask;
import com.velmeren.Syncronization.Specific.TipOffTask;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ShiftReportFragment extends PrintableFormFragment {
    /**
     * Supplies the report's start and end dates; while null, the date range label is left as it
     * was and the tip-off button stays hidden, and tipOff returns without sending anything.
     */
    private DateFilterFragment.DateFilter mDateFilter;
    // DateUtils flags: numeric date with year and time
    private static final int DATE_FORMATTING_FLAGS = 131093;

    public ShiftReportFragment() {
        super();
    }

    /**
     * Only stores the filter; the views pick it up on the next modelToForm call, so set it before
     * setShiftReportInfo or before the view is created.
     */
    public void setDateFilter(DateFilterFragment.DateFilter dateFilter) {
        mDateFilter = dateFilter;
    }

    private TextView mCompanyNameTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyAddress2TextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyPhoneTextView;
    private TextViewFormItem mEmployeeNameItem;
    private TextViewFormItem mTransactionNumberItem;
    private TextViewFormItem mProductSalesItem;
    private TextViewFormItem mServicesSalesItem;
    private TextViewFormItem mCommissionsItem;
    private TextViewFormItem mTipsItem;
    private TextViewFormItem mTipsDebtItem;
    private TextViewFormItem mTotalTimeItem;
    private TextViewFormItem mTotalWageItem;
    private TextViewFormItem mPayoutItem;
    private TextView mPrintedOnTextView;
    private TextView mReportDateRangeTextView;
    private Button mTipOffButton;

    /**
     * Null until setShiftReportInfo is called, which keeps modelToForm and tipOff as no-ops.
     */
    private ShiftReportInfoTask.ShiftReportInfo mShiftReportInfo;
    public ShiftReportInfoTask.ShiftReportInfo getShiftReportInfo() {
        return mShiftReportInfo;
    }

    /**
     * Refreshes the views at once; if the view does not exist yet the refresh is skipped and
     * onCreateView performs it instead.
     */
    public void setShiftReportInfo(ShiftReportInfoTask.ShiftReportInfo shiftReportInfo) {
        this.mShiftReportInfo = shiftReportInfo;
        this.modelToForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_x_report, container, false);

        // This form is what getPrintableView hands out for printing, and modelToForm uses it to
        // tell whether the views have been created.
        this.setForm((Form) rootView.findViewById(R.id.form));

        mCompanyNameTextView = (TextView) rootView.findViewById(R.id.company_name_text_view);
        mCompanyAddress1TextView = (TextView) rootView.findViewById(R.id.company_address1_text_view);
        mCompanyAddress2TextView = (TextView) rootView.findViewById(R.id.company_address2_text_view);
        mCompanyEmailTextView = (TextView) rootView.findViewById(R.id.company_email_text_view);
        mCompanyPhoneTextView = (TextView) rootView.findViewById(R.id.company_phone_text_view);
        mEmployeeNameItem = (TextViewFormItem) rootView.findViewById(R.id.employee_name_text_item);
        mTransactionNumberItem = (TextViewFormItem) rootView.findViewById(R.id.transaction_number_item);
        mProductSalesItem = (TextViewFormItem) rootView.findViewById(R.id.products_sales_item);
        mServicesSalesItem = (TextViewFormItem) rootView.findViewById(R.id.services_sales_item);
        mCommissionsItem = (TextViewFormItem) rootView.findViewById(R.id.commissions_item);
        mTipsItem = (TextViewFormItem) rootView.findViewById(R.id.tips_item);
        mTipsDebtItem = (TextViewFormItem) rootView.findViewById(R.id.tips_debt_item);
        mTotalTimeItem = (TextViewFormItem) rootView.findViewById(R.id.total_time_item);
        mTotalWageItem = (TextViewFormItem) rootView.findViewById(R.id.total_wage_item);
        mPayoutItem = (TextViewFormItem) rootView.findViewById(R.id.payout_item);
        mPrintedOnTextView = (TextView) rootView.findViewById(R.id.printed_on_text_view);
        mReportDateRangeTextView = (TextView) rootView.findViewById(R.id.report_date_range_text_view);
        mTipOffButton = (Button) rootView.findViewById(R.id.tip_off_button);

        // The employee name value, and both the payout title and value, get the large bold text
        // appearance so they stand out on the printed report.
        if (mEmployeeNameItem.getTitleTextView() != null) {
            mEmployeeNameItem.getValueTextView().setTextAppearance(getActivity(),
                    R.style.ICTheme_Default_TextAppearance_Large);
            mEmployeeNameItem.getValueTextView().setTypeface(Typeface.DEFAULT_BOLD);
        }

        if (mPayoutItem.getValueTextView() != null) {
            mPayoutItem.getValueTextView().setTextAppearance(getActivity(),
                    R.style.ICTheme_Default_TextAppearance_Large);
            mPayoutItem.getValueTextView().setTypeface(Typeface.DEFAULT_BOLD);
            mPayoutItem.getTitleTextView().setTextAppearance(getActivity(),
                    R.style.ICTheme_Default_TextAppearance_Large);
            mPayoutItem.getTitleTextView().setTypeface(Typeface.DEFAULT_BOLD);
        }

        this.getForm().setShowDividers(0);

        // Covers the case where setShiftReportInfo ran before the view existed and its refresh was
        // skipped.
        modelToForm();

        return rootView;
    }

    /**
     * Uses the employee from the current report and the date filter's range as the period; returns
     * silently if either is missing. The button is hidden before the request so it cannot be
     * pressed twice while one is running. On failure it is shown again, and the message is logged
     * and shown in an error alert. On success the progress dialog closes and the listener is told,
     * and the button stays hidden.
     */
    private void tipOff(final double tips) {
        ShiftReportInfoTask.ShiftReportInfo shiftReportInfo = getShiftReportInfo();
        if (shiftReportInfo == null || mDateFilter == null) {
            return;
        }

        int employeeId = shiftReportInfo.employee.id;
        Pair<Date, Date> range = mDateFilter.getDateRange();
        final Map<String, Object> tipOffParams = TipOffTask.prepareParams(employeeId, tips, range.first, range.second);

        mTipOffButton.setVisibility(View.GONE);

        final ProgressDialog dialog = ICProgressDialog.loading();
        TipOffTask task = new TipOffTask(tipOffParams);
        task.setListener(new WebTask.WebTaskListener() {
            // Only the finish and failure callbacks matter here; start, page and progress events
            // are ignored.
            @Override public void onTaskStarted(WebTask task) {}
            @Override public void onTaskDataPageChanged(WebTask task, int page, int pageCount) {}
            @Override public void onTaskProgressChanged(WebTask task, float progress) {}

            @Override
            public void onTaskFinished(WebTask task) {
                dialog.dismiss();

                // The listener is optional; with none attached a successful tip-off just closes
                // the dialog.
                if (getListener() != null) {
                    getListener().onTipOff();
                }
            }

            @Override
            public void onTaskFailed(WebTask task, Exception e) {
                mTipOffButton.setVisibility(View.VISIBLE);
                dialog.dismiss();
                LogManager.log(e.getMessage());
                ICAlertDialog.error(e.getMessage());
            }
        });
        task.execute();
    }

    @Override
    protected View getPrintableView() {
        return this.getForm();
    }

    /**
     * Tips debt is the tips minus the amount already tipped off, and payout is commissions plus
     * tips debt plus the working wage. For example, commissions 40.00, tips 25.00, tipped off
     * 10.00 and wage 120.00 give a debt of 15.00 and a payout of 175.00.
     */
    private void modelToForm() {
        if (this.getForm() == null || this.getShiftReportInfo() == null) return;

        DBCompany company = DBCompany.currentCompany();
        ShiftReportInfoTask.ShiftReportInfo shiftReportInfo = this.getShiftReportInfo();
        DBEmployee employee = shiftReportInfo.employee;

        // The printed-on time is taken at each call, so every refresh updates it.
        Date curDate = new Date();
        String printedDate = LocalizationManager.formatDate(curDate, DATE_FORMATTING_FLAGS);

        int transactionsNumber = shiftReportInfo.transactionsNumber;
        double productSales = shiftReportInfo.productsTotal;
        double servicesSales = shiftReportInfo.servicesTotal;
        double commissions = shiftReportInfo.commissions;
        double tips = shiftReportInfo.tips;

        int workingTimeMinutes = shiftReportInfo.workingMinutes;

        double workingTimeWage = shiftReportInfo.workingPay;

        // 135 minutes gives "2 h 15 m", 45 gives "45 m", and 0 gives "0 m"; Locale.US keeps the
        // digits ASCII whatever the device locale.
        int totalHours = workingTimeMinutes / 60;
        int remainingMinutes = workingTimeMinutes % 60;
        String timeString = totalHours > 0 ? String.format(Locale.US, "%d h %d m", totalHours, remainingMinutes) : String.format(Locale.US, "%d m", remainingMinutes);
        String tipsDebtPrint;

        double tipsDebt = Money.subtract(tips, shiftReportInfo.tipOffAmount);
        tipsDebtPrint = Money.formatCurrency(tipsDebt);
        double payout = commissions + tipsDebt + workingTimeWage;

        mEmployeeNameItem.setValue(employee.fullName);
        mTransactionNumberItem.setValue(String.valueOf(transactionsNumber));
        mProductSalesItem.setValue(Money.formatCurrency(productSales));
        mServicesSalesItem.setValue(Money.formatCurrency(servicesSales));
        mCommissionsItem.setValue(Money.formatCurrency(commissions));
        mTipsItem.setValue(Money.formatCurrency(tips));
        mTipsDebtItem.setValue(tipsDebtPrint);
        mTotalTimeItem.setValue(timeString);
        mTotalWageItem.setValue(Money.formatCurrency(workingTimeWage));
        mPayoutItem.setValue(Money.formatCurrency(payout));

        mPrintedOnTextView.setText(LocalizationManager.getString(R.string.printed_on, printedDate));
        // With no filter the range label keeps whatever text it already had.
        if (mDateFilter != null) {
            Pair<Date, Date> range = mDateFilter.getDateRange();
            String startDate = LocalizationManager.formatDate(range.first, DATE_FORMATTING_FLAGS);
            String endDate = LocalizationManager.formatDate(range.second, DATE_FORMATTING_FLAGS);

            String reportDateRange = LocalizationManager.getString(R.string.shift_report_date_range, startDate, endDate);
            mReportDateRangeTextView.setText(reportDateRange);
        }

        // Without a company the header views are left unchanged. The second address line reads
        // "City, ST ZIP", for example "Austin", "TX" and "78701" give "Austin, TX 78701". The
        // space before the zip is added only when there is a state abbreviation, so with no state
        // the result is "Austin, 78701".
        if (company != null) {
            DBStateProvince state = company.getState();
            String city = company.city != null ? company.city + ", " : "";
            String stateAbbreviation = state != null && state.abbreviation != null ? state.abbreviation : "";
            String zip = company.zip != null ? (stateAbbreviation.isEmpty() ? "" : " ") + company.zip : "";

            mCompanyNameTextView.setText(company.name);
            mCompanyAddress1TextView.setText(company.address);
            mCompanyAddress2TextView.setText(String.format("%s%s%s", city, stateAbbreviation, zip));
            mCompanyEmailTextView.setText(company.adminEmail);
            mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));
        }

        // The button is shown only with a date filter and a positive debt, but its label and click
        // handler are set either way.
        mTipOffButton.setVisibility((mDateFilter != null && tipsDebt > 0) ? View.VISIBLE : View.GONE);
        mTipOffButton.setText(LocalizationManager.getString(R.string.shift_report_tip_off, tipsDebtPrint));
        // Captures the debt at this refresh, so a click tips off the amount shown on the button,
        // not a value computed later.
        final double tipsDebtToTipOff = tipsDebt;
        mTipOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipOff(tipsDebtToTipOff);
            }
        });
    }

    /**
     * The cast assumes the attached listener implements this fragment's EventListener; any other
     * type throws ClassCastException here.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * onTipOff fires after the tip-off request finishes successfully.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onTipOff();
    }
}
