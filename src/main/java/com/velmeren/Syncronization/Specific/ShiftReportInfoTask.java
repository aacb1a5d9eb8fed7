/*
 * Requests a shift report for one employee and date range and hands the result to an optional
 * callback. The params are built once in the constructor, with the dates formatted by the shared
 * send formatter. On a valid response, the employee is looked up locally by id and the figures are
 * read from the data node into a ShiftReportInfo. Errors pass straight to the callback.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gets an employee's shift figures for a period: sales, commissions, tips, time worked and pay.
 */
public class ShiftReportInfoTask extends AuthenticatedJsonTask {
    public static class ShiftReportInfo {
        /**
         * Taken from the local database by id, not from the response.
         */
        public DBEmployee employee;
        public int transactionsNumber;
        public double productsTotal;
        public double servicesTotal;
        public double commissions;
        public double tips;
        public double tipOffAmount;
        public int workingMinutes;
        public double workingPay;
    }

    private final Integer mEmployeeId;
    private final Callback<ShiftReportInfo> mCallback;

    public ShiftReportInfoTask(Integer employeeId, Date startDate, Date endDate, Callback<ShiftReportInfo> callback) {
        super(0, "pos/shiftreport", prepareParams(employeeId, startDate, endDate));
        mEmployeeId = employeeId;
        mCallback = callback;
    }

    private static Map<String, Object> prepareParams(Integer employeeId, Date startDate, Date endDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("employeeId", employeeId);
        // Locking the shared static formatter keeps other code that locks it from using it between
        // or during these two format calls.
        synchronized (SyncableEntity.sSendDateFormatter) {
            params.put("startDate", SyncableEntity.sSendDateFormatter.format(startDate));
            params.put("endDate", SyncableEntity.sSendDateFormatter.format(endDate));
        }
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        JSONObject data = json.optJSONObject(NODE_DATA);
        ShiftReportInfo info = new ShiftReportInfo();
        info.employee = SyncableEntity.findById(DBEmployee.class, mEmployeeId);
        // A missing data node leaves every figure at zero but is still reported as success.
        if (data != null) {
            // optInt without a default gives 0 for a missing or non-numeric value, which matches
            // the explicit 0 defaults of the optDouble calls.
            info.transactionsNumber = data.optInt("transactionsNumber");
            info.productsTotal = data.optDouble("productsTotal", 0);
            info.servicesTotal = data.optDouble("servicesTotal", 0);
            info.commissions = data.optDouble("commissions", 0);
            info.tips = data.optDouble("tips", 0);
            info.tipOffAmount = data.optDouble("tipOffAmount", 0);
            info.workingMinutes = data.optInt("workingMinutes");
            info.workingPay = data.optDouble("workingPay", 0);
        }
        if (mCallback != null) {
            mCallback.onSuccess(info);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
