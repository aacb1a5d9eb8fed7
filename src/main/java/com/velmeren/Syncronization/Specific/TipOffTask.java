/*
 * Posts a tip payout. Callers build its params with prepareParams, which formats both dates with
 * the shared send formatter while holding that formatter's lock.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Records the tips paid out to an employee for a period.
 */
public class TipOffTask extends AuthenticatedJsonTask {
    public TipOffTask(Map<String, Object> params) {
        super(1, "pos/tipoff", params);
    }

    public static Map<String, Object> prepareParams(int employeeId, double tips, Date startDate, Date endDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("employeeId", employeeId);
        // The server receives the tips value under the key amount.
        params.put("amount", tips);
        synchronized (SyncableEntity.sSendDateFormatter) {
            params.put("startDate", SyncableEntity.sSendDateFormatter.format(startDate));
            params.put("endDate", SyncableEntity.sSendDateFormatter.format(endDate));
        }
        return params;
    }
}
