/*
 * Renders a printable end-of-shift summary for one cash register: company header, open and close
 * details, cash movements, sales totals, and three breakdown lists whose rows are built at
 * runtime. setRegister works before or after the view exists, because modelToForm only runs once
 * both the view and a register are present. Generated rows are tracked and removed before each
 * render, so repeated renders don't pile up. Print mode decides whether the close date, closing
 * count, short/over line and left-in-drawer section are visible.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrawerCloseSummaryFragment extends PrintableFormFragment {
    private TextView mCompanyNameTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyAddress2TextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyPhoneTextView;

    private TextViewFormItem mOpenedDateItem;
    private TextViewFormItem mClosedDateItem;
    private TextViewFormItem mTransactionNumberItem;
    private TextViewFormItem mStartingCashItem;
    private TextViewFormItem mTotalCashSalesItem;
    private TextViewFormItem mCashReturnsItem;
    private TextViewFormItem mDropsItem;
    private TextViewFormItem mPayoutsItem;
    private TextViewFormItem mClosingAmount;
    private TextViewFormItem mShortItem;
    private TextViewFormItem mAmountToBeLeftInDrawerItem;
    private TextViewFormItem mAmountToDepositItem;
    private TextViewFormItem mSalesItem;
    private TextViewFormItem mDiscountsItem;
    private TextViewFormItem mSpecialDiscountsItem;
    private TextViewFormItem mReturnsItem;
    private TextViewFormItem mVoidsItem;
    private TextViewFormItem mGiftCardsSoldItem;
    private TextViewFormItem mNetSalesItem;
    private TextViewFormItem mGratuityItem;
    private TextViewFormItem mTaxItem;
    private TextViewFormItem mTotalTenderedItem;

    private ViewGroup mTendersBreakdownContainer;
    private ViewGroup mSalesBreakdownContainer;
    private ViewGroup mDiscountsBreakdownContainer;
    private TextView mPrintedOnTextView;
    private ViewGroup mLeftInDrawerContainer;

    private DBCashRegister mRegister;
    /**
     * The layout's original titles are kept so that the counts added on each render go onto the
     * base title and don't build up across renders.
     */
    private String mVoidsTitle;
    private String mGiftCardsSoldTitle;
    private String mSpecialDiscountsTitle;
    /**
     * Every row created by modelToForm goes here, so the next render can detach it first.
     */
    private final List<View> mBreakdownRows = new ArrayList<>();

    public DBCashRegister getRegister() {
        return mRegister;
    }

    /**
     * Renders right away when the view exists; otherwise onCreateView renders once it has inflated
     * the layout.
     */
    public void setRegister(DBCashRegister register) {
        mRegister = register;
        if (getView() != null) {
            modelToForm();
        }
    }

    @Override
    protected View getPrintableView() {
        // The whole form is what gets printed.
        return getForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_close_summary, container, false);
        setForm(view.findViewById(R.id.form));

        mCompanyNameTextView = view.findViewById(R.id.company_name_text_view);
        mCompanyAddress1TextView = view.findViewById(R.id.company_address1_text_view);
        mCompanyAddress2TextView = view.findViewById(R.id.company_address2_text_view);
        mCompanyEmailTextView = view.findViewById(R.id.company_email_text_view);
        mCompanyPhoneTextView = view.findViewById(R.id.company_phone_text_view);

        mOpenedDateItem = view.findViewById(R.id.opened_date_item);
        mClosedDateItem = view.findViewById(R.id.closed_date_item);
        mTransactionNumberItem = view.findViewById(R.id.transaction_number_item);

        mStartingCashItem = view.findViewById(R.id.starting_cash_item);
        mTotalCashSalesItem = view.findViewById(R.id.total_cash_sales_item);
        mCashReturnsItem = view.findViewById(R.id.cash_returns_item);
        mDropsItem = view.findViewById(R.id.drops_item);
        mPayoutsItem = view.findViewById(R.id.payouts_item);
        mClosingAmount = view.findViewById(R.id.closing_amount_item);
        mShortItem = view.findViewById(R.id.short_item);
        mSalesItem = view.findViewById(R.id.sales_item);
        mDiscountsItem = view.findViewById(R.id.discounts_item);
        mReturnsItem = view.findViewById(R.id.returns_item);
        mVoidsItem = view.findViewById(R.id.voids_item);
        mSpecialDiscountsItem = view.findViewById(R.id.special_discounts_item);
        mGiftCardsSoldItem = view.findViewById(R.id.gift_cards_sold_item);
        mNetSalesItem = view.findViewById(R.id.net_sales_item);
        mGratuityItem = view.findViewById(R.id.gratuity_item);
        mTaxItem = view.findViewById(R.id.tax_item);
        mTotalTenderedItem = view.findViewById(R.id.total_tendered_item);

        mAmountToBeLeftInDrawerItem = view.findViewById(R.id.amount_to_be_left_item);
        mAmountToDepositItem = view.findViewById(R.id.amount_to_deposit_item);

        mLeftInDrawerContainer = view.findViewById(R.id.left_in_drawer_container);
        mTendersBreakdownContainer = view.findViewById(R.id.tenders_breakdown_container);
        mSalesBreakdownContainer = view.findViewById(R.id.sales_breakdown_container);
        mDiscountsBreakdownContainer = view.findViewById(R.id.discounts_breakdown_container);

        mPrintedOnTextView = view.findViewById(R.id.printed_on_text_view);

        // Read once, right after inflation, before modelToForm changes these titles.
        mVoidsTitle = String.valueOf(mVoidsItem.getTitle());
        mGiftCardsSoldTitle = String.valueOf(mGiftCardsSoldItem.getTitle());
        mSpecialDiscountsTitle = String.valueOf(mSpecialDiscountsItem.getTitle());

        makeItemBold(mAmountToDepositItem);
        makeItemBold(mNetSalesItem);
        makeItemBold(mTotalTenderedItem);

        getForm().setShowDividers(0);

        // Without a register the layout is returned as inflated; setRegister fills it in later.
        if (mRegister == null) {
            return view;
        }

        modelToForm();

        return view;
    }

    /**
     * The text appearance is applied first and the bold typeface after it, so the appearance style
     * can't replace the bold typeface. Missing title or value views are skipped.
     */
    private void makeItemBold(TextViewFormItem item) {
        TextView titleView = item.getTitleTextView();
        if (titleView != null) {
            titleView.setTextAppearance(getActivity(), R.style.ICTheme_Default_TextAppearance_Large);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        TextView valueView = item.getValueTextView();
        if (valueView != null) {
            valueView.setTextAppearance(getActivity(), R.style.ICTheme_Default_TextAppearance_Large);
            valueView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    private void modelToForm() {
        if (getView() == null || getRegister() == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBCashRegister register = getRegister();

        boolean isClosed = register.closeDateTime != null;
        DBEmployee openedBy = register.getEmployee();
        // A register that is still open shows the current user as the closer. A closed register
        // with no recorded close employee falls back to the employee who opened it.
        DBEmployee closedBy = isClosed ? register.getCloseEmployee() : DBEmployee.getCurrentUser();
        if (isClosed && closedBy == null) {
            closedBy = openedBy;
        }

        String reportPrintedDate = DBCashRegister.getFormattedDate(new java.util.Date());
        String openedDateString = register.getFormattedOpenDate();
        String closedDateString = register.getFormattedCloseDate();

        // Each employee is shown through its string conversion, under the date on a second line.
        mOpenedDateItem.setValue(String.format("%s\nby %s", openedDateString, openedBy));
        mClosedDateItem.setValue(String.format("%s\nby %s", closedDateString, closedBy));
        mTransactionNumberItem.setValue(String.valueOf(register.getOrdersCount()));

        mStartingCashItem.setValue(Money.formatCurrency(register.startUpCash));
        mTotalCashSalesItem.setValue(Money.formatCurrency(register.getCashTendered().doubleValue()));
        // Cash returns and payouts are negated so they show as deductions, while drops keep their
        // sign.
        mCashReturnsItem.setValue(Money.formatCurrency(-register.getCashReturns().doubleValue()));
        mDropsItem.setValue(Money.formatCurrency(register.getDrops().doubleValue()));
        mPayoutsItem.setValue(Money.formatCurrency(-register.getPayouts().doubleValue()));
        mClosingAmount.setValue(Money.formatCurrency(register.drawerCount));
        mShortItem.setValue(Money.formatCurrency(register.cashError));
        // Only a positive cash error is labelled over. For example, 5 gives over, while -3 and 0
        // both give short.
        mShortItem.setTitle(LocalizationManager.getString(register.cashError > 0 ? R.string.cash_error_over : R.string.cash_error_short));
        mAmountToBeLeftInDrawerItem.setValue(Money.formatCurrency(register.amountLeftInDrawer));
        mAmountToDepositItem.setValue(Money.formatCurrency(register.amountToDeposit));
        mSalesItem.setValue(Money.formatCurrency(register.getSalesSubTotal().doubleValue()));
        mDiscountsItem.setValue(Money.formatCurrency(-register.getOrdersDiscount().doubleValue()));
        mReturnsItem.setValue(Money.formatCurrency(-register.getReturnsSubTotal().doubleValue()));
        mNetSalesItem.setValue(Money.formatCurrency(register.getNetSales().doubleValue()));
        mGratuityItem.setValue(Money.formatCurrency(register.getOrdersTips().doubleValue()));
        mTaxItem.setValue(Money.formatCurrency(register.getOrdersTax().doubleValue()));
        // Yields the base title followed by the count in parentheses, e.g. a base title of Voids
        // and 3 voids give "Voids (3)"; the US locale keeps the count's digits fixed.
        mVoidsItem.setTitle(String.format(Locale.US, "%s (%s)", mVoidsTitle, String.valueOf(register.getVoidsCount())));
        mVoidsItem.setValue(Money.formatCurrency(register.getVoidsAmount()));
        mGiftCardsSoldItem.setTitle(String.format(Locale.US, "%s (%s)", mGiftCardsSoldTitle, String.valueOf(register.getGiftCardsCount())));
        mGiftCardsSoldItem.setValue(Money.formatCurrency(register.getGiftCardsAmount()));
        mSpecialDiscountsItem.setTitle(String.format(Locale.US, "%s (%s)", mSpecialDiscountsTitle, String.valueOf(register.getSpecialDiscountsCount())));
        mSpecialDiscountsItem.setValue(Money.formatCurrency(register.getSpecialDiscountsAmount()));
        mTotalTenderedItem.setValue(Money.formatCurrency(register.getTotalTendered().doubleValue()));

        List<DBCashRegister.TendersBreakdownItem> tendersBreakdown = register.getTendersBreakdown();
        List<DBCashRegister.SalesBreakdownItem> salesBreakdown = register.getSalesBreakdown();
        List<DBCashRegister.DiscountsBreakdownItem> discountsBreakdown = register.getDiscountsBreakdown();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Rows from an earlier render are detached from whichever container holds them before new
        // rows are built.
        for (View row : mBreakdownRows) {
            ViewGroup parent = (ViewGroup) row.getParent();
            if (parent != null) {
                parent.removeView(row);
            }
        }
        mBreakdownRows.clear();

        // An empty tenders breakdown removes its whole container from the form.
        if (tendersBreakdown.isEmpty()) {
            getForm().removeView(mTendersBreakdownContainer);
        }
        for (DBCashRegister.TendersBreakdownItem item : tendersBreakdown) {
            TextViewFormItem formItem = new TextViewFormItem(getActivity(), null){
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            // Each generated row gets a fresh view id because the rows don't come from the layout.
            formItem.setId(View.generateViewId());
            formItem.setTitle(item.paymentMethod);
            formItem.setValue(Money.formatCurrency(item.amount));
            // Inserting at getChildCount() - 1 places each row just before the container's last
            // child, so that child stays at the bottom and the rows keep list order. For example,
            // a container with 2 children gets its first row at index 1.
            mTendersBreakdownContainer.addView(formItem, mTendersBreakdownContainer.getChildCount() - 1, layoutParams);
            mBreakdownRows.add(formItem);
        }

        // The sales section stays if there are category rows, voids or gift cards, because the
        // voids and gift-card items sit in it.
        if (salesBreakdown.isEmpty() && register.getVoidsCount() == 0 && register.getGiftCardsCount() == 0) {
            getForm().removeView(mSalesBreakdownContainer);
        }

        for (DBCashRegister.SalesBreakdownItem item : salesBreakdown) {
            TextViewFormItem formItem = new TextViewFormItem(getActivity(), null){
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            formItem.setId(View.generateViewId());
            formItem.setTitle(item.categoryName);
            formItem.setValue(Money.formatCurrency(item.netAmount));
            mSalesBreakdownContainer.addView(formItem, mSalesBreakdownContainer.getChildCount() - 1, layoutParams);
            mBreakdownRows.add(formItem);
        }

        // The discounts section stays if there are discount rows or any special discounts.
        if (discountsBreakdown.isEmpty() && register.getSpecialDiscountsCount() == 0) {
            getForm().removeView(mDiscountsBreakdownContainer);
        }

        for (DBCashRegister.DiscountsBreakdownItem item : discountsBreakdown) {
            TextViewFormItem formItem = new TextViewFormItem(getActivity(), null){
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            formItem.setId(View.generateViewId());
            formItem.setTitle(item.discountName);
            formItem.setValue(Money.formatCurrency(item.amount));
            mDiscountsBreakdownContainer.addView(formItem, mDiscountsBreakdownContainer.getChildCount() - 1, layoutParams);
            mBreakdownRows.add(formItem);
        }

        // The prepared-on date is the close date, or the current time for an open register. A
        // second printed-on line is added only when a closed register's formatted close date
        // differs from the current formatted time.
        String printedOnText = LocalizationManager.getString(R.string.prepared_on, closedDateString != null ? closedDateString : reportPrintedDate);
        if (closedDateString != null && !closedDateString.equals(reportPrintedDate)) {
            printedOnText += "\n\n" + LocalizationManager.getString(R.string.printed_on, reportPrintedDate);
        }
        mPrintedOnTextView.setText(printedOnText);

        boolean isPrinting = isPrintMode();
        // The close date shows only when printing a closed register. The closing count, short/over
        // line and left-in-drawer section show only when printing.
        mClosedDateItem.setHidden(!isPrinting || !isClosed);
        mClosingAmount.setHidden(!isPrinting);
        mShortItem.setHidden(!isPrinting);
        mLeftInDrawerContainer.setVisibility(isPrinting ? View.VISIBLE : View.GONE);

        // Without a company, the header views keep whatever text they already had.
        if (company == null) {
            return;
        }

        DBStateProvince state = company.getState();
        // Address line two is built as city with a comma, then state code, then zip, with a space
        // between state and zip only when both exist. For example, city Springfield with no state
        // and zip 12345 gives "Springfield, 12345".
        String city = company.city != null ? company.city + ", " : "";
        String stateCode = state != null && state.abbreviation != null ? state.abbreviation : "";
        String zipCode = company.zip != null ? company.zip : "";
        String stateZipSeparator = !stateCode.isEmpty() && !zipCode.isEmpty() ? " " : "";
        mCompanyNameTextView.setText(company.name);
        mCompanyAddress1TextView.setText(company.address);
        mCompanyAddress2TextView.setText(String.format("%s%s%s%s", city, stateCode, stateZipSeparator, zipCode));
        mCompanyEmailTextView.setText(company.adminEmail);
        mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));
    }
}
