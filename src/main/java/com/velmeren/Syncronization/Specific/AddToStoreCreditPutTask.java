/*
 * Sends each pending credit as a customer id and amount pair. On success, it subtracts what was
 * sent from the stored value.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the store credit added to synced customers while offline, then clears it.
 */
public class AddToStoreCreditPutTask extends EntitiesPutTask {
    public AddToStoreCreditPutTask() {
        super("customers/storecredit", DBCustomer.class);
    }

    /**
     * Only customers with a server id and a non-zero pending amount are sent; negative amounts are
     * included.
     */
    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        return new Select().from(DBCustomer.class)
                .where("pendingStoreCredit != 0")
                .and("id IS NOT NULL")
                .execute();
    }

    /**
     * No updates are sent; all credit goes through the insert list.
     */
    @Override
    protected List<SyncableEntity> queryEntitiesToUpdate() {
        return new ArrayList<>();
    }

    @Override
    protected String getRequestBody() {
        // Example body: [{"customerId":42,"amount":15.5}].
        JSONArray array = new JSONArray();
        for (SyncableEntity entity : getObjectsToSend()) {
            Map<String, Object> credit = new HashMap<>();
            credit.put("customerId", entity.id);
            credit.put("amount", ((DBCustomer) entity).pendingStoreCredit);
            array.put(new JSONObject(credit));
        }
        return array.toString();
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        // Subtracts the sent amount from a freshly read row rather than zeroing it, so credit
        // added during the upload stays pending. For example, if 10 was sent while the row grew to
        // 15, 5 is left.
        for (SyncableEntity entity : getObjectsToSend()) {
            double sentCredit = ((DBCustomer) entity).pendingStoreCredit;
            DBCustomer customer = SyncableEntity.findByMobileId(DBCustomer.class, entity.mobileId);
            if (customer != null) {
                customer.pendingStoreCredit -= sentCredit;
                customer.saveWithoutRelations();
            }
        }
    }
}
