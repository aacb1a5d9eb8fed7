/*
 * Holds an employee's settings for one product service: price, commission, enabled flag, and
 * service, process and finish times in minutes. Also formats these settings for display. toString
 * loads the linked DBProductService on first use and joins its name with the formatted price and a
 * duration label built from the time fields.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Table(name = "DBEmployeeService", id = BaseColumns._ID)
public class DBEmployeeService extends SyncableEntity {
    @Column
    public java.lang.Integer employeeId;
    @Column
    public java.lang.Integer customerId;
    @Column
    public java.lang.Integer productId;
    @Column
    public double price;
    @Column
    public double commissionValue;
    @Column
    public boolean isCommissionPercentage;
    @Column
    public boolean isEnabled;
    @Column
    public java.lang.Integer processTime;
    @Column
    public java.lang.Integer finishTime;
    @Column
    public java.lang.Integer serviceTime;
    @Column
    public java.lang.Integer companyId;

    private DBProductService mProductService;
    public DBProductService getProductService() {
        // The product is cached after the first successful query. A missing productId or no
        // matching row leaves the cache null, so the query runs again on the next call.
        if (mProductService == null && productId != null){
            mProductService = new Select()
                    .from(DBProductService.class)
                    .where("id = ?", productId)
                    .executeSingle();
        }
        return mProductService;
    }

    public boolean hasExtendedTime() {
        boolean hasProcessTime = processTime != null && processTime > 0;
        boolean hasFinishTime  = finishTime  != null && finishTime  > 0;
        return hasProcessTime && hasFinishTime;
    }

    public String getDuration() {
        // Minutes are converted to seconds, and process and finish time count only when both are
        // positive. For example, 30 service, 15 process and 15 finish give 3600 seconds, shown as
        // one hour. With finish 0, only the 30 service minutes count.
        int totalDuration = ((serviceTime != null ? serviceTime : 0) * 60);
        if (hasExtendedTime()) {
            totalDuration = ((serviceTime != null ? serviceTime : 0) + (processTime != null ? processTime : 0) + (finishTime != null ? finishTime : 0)) * 60;
        }

        int hours = (totalDuration / 3600);
        int minutes = (totalDuration % 3600) / 60;

        List<String> masks = new ArrayList<>();

        if (hours > 0) {
            masks.add(String.format(Locale.US, "%d %s", hours, LocalizationManager.getString(R.string.booking_hours_abbr)));
        }

        if (minutes > 0) {
            masks.add(String.format(Locale.US, "%d %s", minutes, LocalizationManager.getString(R.string.booking_minutes_abbr)));
        }

        // Zero parts are skipped, so 90 minutes reads as "1 <hours abbr> 30 <minutes abbr>" and a
        // zero duration gives an empty string.
        return TextUtils.join(" ", masks);
    }

    public double getPrice() {
        return price;
    }

    @Override
    public String toString() {
        DBProductService productService = getProductService();
        if (productService == null) {
            return super.toString();
        }
        return String.format("%s, %s, %s", productService.name, Money.formatCurrency(getPrice()), getDuration());
    }
}
