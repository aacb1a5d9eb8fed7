/*
 * Runs the standard put flow for the order entity against the resource the caller gives.
 */
package com.velmeren.Syncronization.Specific.Orders;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.Synchronization.StandardPutTask;

public class OrderPutTask extends StandardPutTask {
    public OrderPutTask(String resource) {
        super(resource, DBOrder.class);
    }
}
