/*
 * Stores one cash drawer session of a company and device, from opening to close, and works out its
 * close report. getActiveCashRegister finds the open session, and getCurrentState combines it with
 * the current company and a setting into Disabled, Closed or Open. generateCloseDrawerReport reads
 * this session's finalized orders with their payments, items and discounts, plus its drop and
 * payout entries. It recomputes the totals, stores three breakdowns as JSON strings and stamps the
 * close time once. The getters return the stored columns, so they show the figures of the last
 * generated report.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBCashRegister", id = "_id")
public class DBCashRegister extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer employeeId;
    @Column public Integer closeEmployeeId;
    @Column public String deviceId;
    @Column public Date openDateTime;
    @Column public Date closeDateTime;
    @Column public double startUpCash;
    /**
     * The cash figure that generateCloseDrawerReport compares with expected cash to get cashError
     * and amountToDeposit; the report reads it but does not set it, so it has to be filled in
     * first.
     */
    @Column public double drawerCount;
    /**
     * Counted minus expected cash, so it is negative when the drawer holds less than expected.
     */
    @Column public double cashError;
    @Column public double amountLeftInDrawer;
    @Column public double amountToDeposit;
    @Column public int ordersCount;
    @Column public double cashTendered;
    @Column public double cashReturns;
    @Column public double drops;
    @Column public double payouts;
    @Column public double salesSubTotal;
    @Column public double ordersDiscount;
    @Column public double returnsSubTotal;
    @Column public double ordersTips;
    @Column public double ordersTax;
    @Column public double totalTendered;
    @Column public int voidsCount;
    @Column public double voidsAmount;
    @Column public int giftCardsCount;
    @Column public double giftCardsAmount;
    @Column public int specialDiscountsCount;
    @Column public double specialDiscountsAmount;
    /**
     * JSON arrays of TendersBreakdownItem, SalesBreakdownItem and DiscountsBreakdownItem, written
     * by the report and read back by the matching getters.
     */
    @Column public String tendersBreakdown;
    @Column public String salesBreakdown;
    @Column public String discountsBreakdown;

    public enum State {
        Disabled, Closed, Open
    }

    public static class TendersBreakdownItem {
        public String paymentMethod;
        public double amount;
    }

    public static class SalesBreakdownItem {
        public String categoryName;
        public double netAmount;
    }

    public static class DiscountsBreakdownItem {
        public String discountName;
        public double amount;
    }

    /**
     * Settings key for the register switch; an unset key counts as enabled.
     */
    private static final String CASH_REGISTER_ENABLED = "CASH_REGISTER_ENABLED";

    /**
     * Returns an unclosed, undeleted session of the current company; if several are open, the one
     * opened last is returned, and null when none is open.
     */
    public static DBCashRegister getActiveCashRegister() {
        return new Select().from(DBCashRegister.class)
                .where("companyId = ? AND isDeleted = 0 AND closeDateTime IS NULL", UserSession.getInstance().getCurrentCompanyId())
                .orderBy("openDateTime DESC")
                .executeSingle();
    }

    /**
     * Disabled wins when there is no current company or the setting is off, before any open
     * session is looked up.
     */
    public static State getCurrentState() {
        if (DBCompany.currentCompany() == null || !Settings.getBool(CASH_REGISTER_ENABLED, true)) {
            return State.Disabled;
        }
        return getActiveCashRegister() != null ? State.Open : State.Closed;
    }

    /**
     * Null gives an empty string; otherwise a medium date with a short time in the default locale.
     */
    public static String getFormattedDate(java.util.Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    public String getFormattedOpenDate() {
        return getFormattedDate(openDateTime);
    }

    /**
     * A session that is still open shows the current time as its close date.
     */
    public String getFormattedCloseDate() {
        return getFormattedDate(closeDateTime != null ? closeDateTime : new java.util.Date());
    }

    public DBEmployee getEmployee() {
        return employeeId == null ? null : findById(DBEmployee.class, employeeId);
    }

    public DBEmployee getCloseEmployee() {
        return closeEmployeeId == null ? null : findById(DBEmployee.class, closeEmployeeId);
    }

    /**
     * Matches finalized orders whose cashRegisterMobileId equals mobileId, or, when id is set,
     * also those whose cashRegisterId equals id. Deleted orders are not filtered out here, because
     * the report counts them as voids.
     */
    private List<DBOrder> getOrders() {
        From query = new Select().from(DBOrder.class).where("finalizedDate IS NOT NULL");
        if (id != null) {
            query.and("(cashRegisterMobileId = ? OR cashRegisterId = ?)", mobileId, id);
        } else {
            query.and("cashRegisterMobileId = ?", mobileId);
        }
        return query.execute();
    }

    private static double sumEntries(List<DBDrawerEntry> entries) {
        double amount = 0;
        for (DBDrawerEntry entry : entries) {
            amount = Money.add(amount, entry.amount);
        }
        return amount;
    }

    /** Works out the close (Z) report of this drawer from its orders and drawer entries. */
    public void generateCloseDrawerReport() {
        Map<String, Double> tenders = new LinkedHashMap<>();
        Map<String, Double> sales = new LinkedHashMap<>();
        Map<String, Double> discounts = new LinkedHashMap<>();
        // Clearing the totals first makes a repeated call recompute them instead of adding to the
        // last report; drops and payouts are overwritten further down.
        ordersCount = voidsCount = giftCardsCount = specialDiscountsCount = 0;
        cashTendered = cashReturns = salesSubTotal = ordersDiscount = returnsSubTotal = ordersTips = ordersTax = 0;
        totalTendered = voidsAmount = giftCardsAmount = specialDiscountsAmount = 0;

        for (DBOrder order : getOrders()) {
            // A deleted order only adds to the void count and amount, and is left out of every
            // other total.
            if (order.isDeleted) {
                voidsCount++;
                voidsAmount = Money.add(voidsAmount, order.subtotalExclTax);
                continue;
            }
            ordersCount++;
            if (order.isReturn) {
                // Return subtotals are negated before adding: a return with a subtotalExclTax of
                // -20.00 adds 20.00 to returnsSubTotal.
                returnsSubTotal = Money.add(returnsSubTotal, -order.subtotalExclTax);
            } else {
                salesSubTotal = Money.add(salesSubTotal, order.subtotalExclTax);
            }
            ordersDiscount = Money.add(ordersDiscount, order.discount);
            ordersTips = Money.add(ordersTips, order.tips);
            ordersTax = Money.add(ordersTax, Money.add(order.tax, order.taxes));

            for (DBPayment payment : order.getPayments()) {
                // Payments on returns change sign, so a 15.00 payment on a return lowers
                // totalTendered by 15.00 and, if it is cash, raises cashReturns by 15.00.
                double amount = order.isReturn ? -payment.paymentAmount : payment.paymentAmount;
                totalTendered = Money.add(totalTendered, amount);
                if (payment.getPaymentType() == PaymentMethod.Type.Cash) {
                    if (amount < 0) {
                        cashReturns = Money.add(cashReturns, -amount);
                    } else {
                        cashTendered = Money.add(cashTendered, amount);
                    }
                }
                // Tender totals are keyed by method name in first-seen order and take the signed
                // amount, so returns reduce their method's line.
                addTo(tenders, payment.getMethodName(), amount);
            }

            for (DBOrderItem item : order.getItems()) {
                // An item with a gift card counts at getSubTotal, while the sales breakdown below
                // uses getDiscountedSubtotal.
                if (item.getGiftCard() != null) {
                    giftCardsCount++;
                    giftCardsAmount = Money.add(giftCardsAmount, item.getSubTotal());
                }
                DBCategory category = item.getTopLevelCategory();
                // Sales are grouped by the name of the item's top-level category, with the
                // localized uncategorized text when there is none; categories that share a name
                // share a line.
                addTo(sales, category != null ? category.name : LocalizationManager.getString(R.string.uncategorized), item.getDiscountedSubtotal());
                for (DBOrderDiscount discount : item.getActiveOrderDiscounts(null)) {
                    // Only automatically assigned discounts count as special, but every active
                    // discount is added to the discounts breakdown by name.
                    if (discount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedAutomatically) {
                        specialDiscountsCount++;
                        specialDiscountsAmount = Money.add(specialDiscountsAmount, discount.amount);
                    }
                    addTo(discounts, discount.name, discount.amount);
                }
            }
        }

        // Drop and payout totals come from this session's drawer entries of each type.
        drops = sumEntries(DBDrawerEntry.getForCashRegister(this, DBDrawerEntry.EntryType.Drop));
        payouts = sumEntries(DBDrawerEntry.getForCashRegister(this, DBDrawerEntry.EntryType.Payout));

        List<TendersBreakdownItem> tenderItems = new ArrayList<>();
        for (Map.Entry<String, Double> entry : tenders.entrySet()) {
            TendersBreakdownItem item = new TendersBreakdownItem();
            item.paymentMethod = entry.getKey();
            item.amount = entry.getValue();
            tenderItems.add(item);
        }
        List<SalesBreakdownItem> salesItems = new ArrayList<>();
        for (Map.Entry<String, Double> entry : sales.entrySet()) {
            SalesBreakdownItem item = new SalesBreakdownItem();
            item.categoryName = entry.getKey();
            item.netAmount = entry.getValue();
            salesItems.add(item);
        }
        List<DiscountsBreakdownItem> discountItems = new ArrayList<>();
        for (Map.Entry<String, Double> entry : discounts.entrySet()) {
            DiscountsBreakdownItem item = new DiscountsBreakdownItem();
            item.discountName = entry.getKey();
            item.amount = entry.getValue();
            discountItems.add(item);
        }
        tendersBreakdown = JsonParser.toJson(tenderItems);
        salesBreakdown = JsonParser.toJson(salesItems);
        discountsBreakdown = JsonParser.toJson(discountItems);

        // Expected cash is startUpCash + cashTendered + drops - (cashReturns + payouts). With 100
        // + 250 + 0 - (20 + 30) = 300 and a drawerCount of 295, cashError is -5; with
        // amountLeftInDrawer at 100, amountToDeposit is 195.
        double expectedCash = Money.subtract(Money.add(Money.add(startUpCash, cashTendered), drops), Money.add(cashReturns, payouts));
        cashError = Money.subtract(drawerCount, expectedCash);
        amountToDeposit = Money.subtract(drawerCount, amountLeftInDrawer);
        // Close time and employee are set only on the first call, so regenerating the report keeps
        // them; closeEmployeeId stays null when getCurrentUser returns null.
        if (closeDateTime == null) {
            closeDateTime = DateUtil.sqlNow();
            DBEmployee user = DBEmployee.getCurrentUser();
            closeEmployeeId = user == null ? null : user.id;
        }
        markAsUpdated();
    }

    /**
     * A null key is stored as an empty string, and amounts for the same key are summed.
     */
    private static void addTo(Map<String, Double> map, String key, double amount) {
        String name = key == null ? "" : key;
        Double current = map.get(name);
        map.put(name, Money.add(current == null ? 0 : current, amount));
    }

    /**
     * An empty or null string, or a null parse result, gives an empty list. The list is a
     * modifiable ArrayList, not the fixed-size Arrays.asList view.
     */
    private static <T> List<T> fromJson(String json, Class<T[]> type) {
        T[] items = TextUtils.isEmpty(json) ? null : JsonParser.fromJson(json, type);
        return items == null ? new ArrayList<T>() : new ArrayList<>(Arrays.asList(items));
    }

    public List<TendersBreakdownItem> getTendersBreakdown() {
        return fromJson(tendersBreakdown, TendersBreakdownItem[].class);
    }

    public List<SalesBreakdownItem> getSalesBreakdown() {
        return fromJson(salesBreakdown, SalesBreakdownItem[].class);
    }

    public List<DiscountsBreakdownItem> getDiscountsBreakdown() {
        return fromJson(discountsBreakdown, DiscountsBreakdownItem[].class);
    }

    /**
     * This getter and those after it return stored columns, so they show the last generated report
     * and not live figures.
     */
    public int getOrdersCount() {
        return ordersCount;
    }

    public Double getCashTendered() {
        return cashTendered;
    }

    public Double getCashReturns() {
        return cashReturns;
    }

    public Double getDrops() {
        return drops;
    }

    public Double getPayouts() {
        return payouts;
    }

    public Double getSalesSubTotal() {
        return salesSubTotal;
    }

    public Double getOrdersDiscount() {
        return ordersDiscount;
    }

    public Double getReturnsSubTotal() {
        return returnsSubTotal;
    }

    /**
     * Net sales are salesSubTotal - ordersDiscount - returnsSubTotal; for example, 500 - 25 - 40 =
     * 435.
     */
    public Double getNetSales() {
        return Money.subtract(Money.subtract(salesSubTotal, ordersDiscount), returnsSubTotal);
    }

    public Double getOrdersTips() {
        return ordersTips;
    }

    public Double getOrdersTax() {
        return ordersTax;
    }

    public Double getTotalTendered() {
        return totalTendered;
    }

    public int getVoidsCount() {
        return voidsCount;
    }

    public double getVoidsAmount() {
        return voidsAmount;
    }

    public int getGiftCardsCount() {
        return giftCardsCount;
    }

    public double getGiftCardsAmount() {
        return giftCardsAmount;
    }

    public int getSpecialDiscountsCount() {
        return specialDiscountsCount;
    }

    public double getSpecialDiscountsAmount() {
        return specialDiscountsAmount;
    }
}
