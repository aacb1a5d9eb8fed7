/*
 * Stores a tip on an order with its employee, amount, payment and split bill number. The
 * constructors link the order through setOrder and stamp the creation time. The nested Level turns
 * a configured tip option into an amount for a given total.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.Locale;

@Table(name = "DBTip", id = "_id")
public class DBTip extends OrderChildObject {
    @Column public Integer employeeId;
    @Column public double amount;
    @Column public Long paymentMobileId;
    @Column public Integer splitBillNumber;
    @Column public Date createdOn;

    public DBTip() {
        super();
    }

    /**
     * A null employee leaves employeeId null; createdOn is set to now on each construction.
     */
    public DBTip(DBOrder order, DBEmployee employee, double amount) {
        this();
        setOrder(order);
        this.employeeId = employee == null ? null : employee.id;
        this.amount = amount;
        this.createdOn = DateUtil.sqlNow();
    }

    public DBTip(DBOrder order, double amount) {
        this(order, null, amount);
    }

    /**
     * Copies a tip onto another order. The employee is looked up only to feed the main
     * constructor; employeeId is then set from the source, so the id is kept even if the lookup
     * finds nothing. The amount and split bill number carry over, createdOn is fresh and
     * paymentMobileId is not copied.
     */
    public DBTip(DBOrder order, DBTip tip) {
        this(order, tip.employeeId == null ? null : findById(DBEmployee.class, tip.employeeId), tip.amount);
        this.employeeId = tip.employeeId;
        this.splitBillNumber = tip.splitBillNumber;
    }

    public static class Level {
        public boolean isPercentage;
        public double value;

        /**
         * A fixed level returns value unchanged. A percentage level with value 15 and a total of
         * 40.00 gives 6.00 after rounding to cents. A null total gives 0.0.
         */
        public Double getTipAmountFor(Double tippableTotal) {
            if (!isPercentage) {
                return value;
            }
            return tippableTotal == null ? 0.0 : Money.roundToCents(tippableTotal * value / 100.0);
        }

        /**
         * A percentage shows as the formatted number followed by a percent sign; a fixed level
         * shows as currency.
         */
        @Override
        public String toString() {
            return isPercentage ? String.format(Locale.US, "%s%%", Money.formatDecimal(value)) : Money.formatCurrency(value);
        }
    }
}
