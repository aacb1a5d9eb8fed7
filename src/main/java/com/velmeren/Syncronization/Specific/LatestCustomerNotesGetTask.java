/*
 * Sends the given customer ids as the request body, in List.toString form such as [3, 7], to fetch
 * their notes.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomerNote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gets the current notes of the given customers.
 */
public class LatestCustomerNotesGetTask extends SpecialGetTask {
    private final List<Integer> mCustomerIds;

    public LatestCustomerNotesGetTask(List<Integer> customerIds) {
        super(1, "customer/notes/specific", new HashMap<String, Object>(), DBCustomerNote.class);
        // The copy keeps later changes to the caller's list out of the body. A null list throws
        // here.
        mCustomerIds = new ArrayList<>(customerIds);
    }

    @Override
    protected String getRequestBody() {
        return mCustomerIds.toString();
    }
}
