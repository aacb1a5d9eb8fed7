/*
 * Uploads newly inserted local customers, holding back a child until its parent's id is known.
 * Before each query it fills parentCustomerId from the parent row matched by mobileId. It then
 * selects inserted customers whose parent link is resolved. finalizeTask resets the task and runs
 * it again, so children held back in one pass get another chance.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.List;

public class CustomersPutTask extends StandardPutTask {
    public CustomersPutTask() {
        super("v2/customers", DBCustomer.class);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        try {
            // Copies the parent's id into children that only know the parent's mobileId. A failure
            // is logged and the query still runs.
            ActiveAndroid.getDatabase().execSQL("UPDATE DBCustomer SET " +
                    "parentCustomerId = (SELECT P.id FROM DBCustomer AS P WHERE DBCustomer.parentCustomerMobileId = P.mobileId) " +
                    "WHERE parentCustomerMobileId IS NOT NULL AND parentCustomerId IS NULL");
        } catch (Exception ex) {
            LogManager.log(ex, "Failed to fix parent-child relationships.");
        }

        // A child whose parent is still unresolved is left out of this pass.
        List<SyncableEntity> entities =  new Select().from(getEntityClass())
                .where("isInserted = 1")
                .and("not (parentCustomerMobileId is not null and parentCustomerId is null)")
                .execute();

        return entities;
    }

    @Override
    protected void finalizeTask() {
        // reset followed by execute starts a new pass straight after each one finishes.
        reset();
        execute();
    }
}
