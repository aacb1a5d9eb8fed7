/*
 * Uploads a given list of walk-in customers instead of querying the database for them.
 * runInBackground builds the task and starts it. The two queries then split the list by each
 * entry's isInserted and isUpdated flags.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the given walk-in check-ins at once, outside the sync scenarios.
 */
public class WalkInCustomersPutTask extends EntitiesPutTask {
    private final List<DBWalkInCustomer> mWalkInCustomers;

    /**
     * Private, so the task is created only through runInBackground.
     */
    private WalkInCustomersPutTask(List<DBWalkInCustomer> walkInCustomers) {
        super("location/walkin/customers", DBWalkInCustomer.class);
        mWalkInCustomers = walkInCustomers;
    }

    public static void runInBackground(List<DBWalkInCustomer> walkInCustomers) {
        new WalkInCustomersPutTask(walkInCustomers).execute();
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        List<SyncableEntity> entities = new ArrayList<>();
        for (DBWalkInCustomer walkInCustomer : mWalkInCustomers) {
            // Entries not yet uploaded go to the insert list whatever their isUpdated flag.
            if (walkInCustomer.isInserted) {
                entities.add(walkInCustomer);
            }
        }
        return entities;
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToUpdate() {
        List<SyncableEntity> entities = new ArrayList<>();
        for (DBWalkInCustomer walkInCustomer : mWalkInCustomers) {
            // An entry with both flags set is left out here because it is already in the insert
            // list. An entry with neither flag set is not sent at all.
            if (!walkInCustomer.isInserted && walkInCustomer.isUpdated) {
                entities.add(walkInCustomer);
            }
        }
        return entities;
    }
}
