/*
 * At execute time, picks the local customers that have alerts, a non-deleted booking and no stored
 * note, and sends their ids as the request body. With none found, it signals start and finish
 * without making a request.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Gets the notes of the booked customers that have alerts but no notes on this device.
 */
public class MissingNotesGetTask extends SpecialGetTask {
    private List<Integer> mCustomerIds = new ArrayList<>();

    public MissingNotesGetTask() {
        super(1, "customer/notes/specific", new HashMap<String, Object>(), DBCustomerNote.class);
    }

    @Override
    public void execute() {
        // The customerId IS NOT NULL filter matters, because a NULL in a NOT IN subquery would
        // make the condition match no rows at all.
        List<DBCustomer> customers = new Select().from(DBCustomer.class)
                .where("hasAlerts = 1")
                .and("id IN (SELECT customerId FROM DBBooking WHERE isDeleted = 0)")
                .and("id NOT IN (SELECT customerId FROM DBCustomerNote WHERE customerId IS NOT NULL)")
                .execute();
        mCustomerIds = new ArrayList<>();
        for (DBCustomer customer : customers) {
            mCustomerIds.add(customer.id);
        }
        if (mCustomerIds.isEmpty()) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }
        super.execute();
    }

    @Override
    protected String getRequestBody() {
        // Arrays.toString gives the same bracketed form as a list, for example [12, 40].
        return Arrays.toString(mCustomerIds.toArray());
    }
}
