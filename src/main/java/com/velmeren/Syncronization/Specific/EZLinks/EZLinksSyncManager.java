/*
 * Collects the check-in ids stored in the given order items' custom attributes and posts them in
 * one request, together with the target state's name. The request runs at once as an anonymous
 * task. Its outcome reaches the optional callback, with null as the success value.
 */
package com.velmeren.Syncronization.Specific.EZLinks;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the EZLinks tee time check-ins sold in the register in step with the tee sheet.
 */
public final class EZLinksSyncManager {
    public static class EZTeeProCheckIn {
        public enum State {
            Removed,
            Voided
        }

        public Integer id;
    }

    private EZLinksSyncManager() { }

    public static void changeEztProCheckInStateForItems(EZTeeProCheckIn.State state, List<DBOrderItem> items, final Callback callback) {
        List<Integer> checkInIds = new ArrayList<>();
        for (DBOrderItem item : items) {
            // Items without check-ins are skipped. If no item has any, the request is still sent,
            // with an empty id list.
            List<EZTeeProCheckIn> checkIns = item.getCustomAttributes().ezTeeProCheckIns;
            if (checkIns == null) {
                continue;
            }
            for (EZTeeProCheckIn checkIn : checkIns) {
                // Ids are not deduplicated, and a check-in with a null id adds null to the list.
                checkInIds.add(checkIn.id);
            }
        }

        Map<String, Object> params = new HashMap<>();
        // name() sends the constant's spelling, such as "Voided", so renaming a constant changes
        // what the server receives.
        params.put("state", state.name());
        params.put("checkInIds", checkInIds);

        new AuthenticatedJsonTask(1, "ezlinks/checkins/state", params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        }.execute();
    }
}
