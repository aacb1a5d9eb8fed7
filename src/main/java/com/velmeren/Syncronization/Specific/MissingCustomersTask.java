/*
 * Downloads customers that local bookings or orders refer to but the local customer table lacks,
 * sending at most 50 ids per request. execute settles the id list: it uses the constructor's list
 * if that is non-empty, and otherwise runs a query. It then sets the first window. The paging
 * overrides move a window of up to 50 ids, held in mCurrentParamsToSend, along the list.
 * mCustomerIdsListOffset marks where the next window starts.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MissingCustomersTask extends SpecialGetTask {

    private static final int REQUEST_PAGE_SIZE = 50;

    private List<Integer> mCustomerIdsList;
    private List<Integer> mCurrentParamsToSend;

    private int mCustomerIdsListOffset;

    public MissingCustomersTask(List<Integer> customerIds) {
        super(1, "v1/customers/specific", new HashMap<String, Object>(), DBCustomer.class);
        mCustomerIdsList = customerIds;
    }

    @Override
    protected boolean isLastPageProcessed() {
        // With 120 ids the offset goes 50, 100, then 150, so paging ends after the third window.
        return mCustomerIdsListOffset >= mCustomerIdsList.size();
    }

    @Override
    protected void requestNextPage() {
        int offset = mCustomerIdsListOffset;
        // subList gives a view of the id list. With 120 ids and offset 100, the window is ids 100
        // to 119, which is 20 ids.
        mCurrentParamsToSend = mCustomerIdsList.subList(offset, Math.min(offset + REQUEST_PAGE_SIZE, mCustomerIdsList.size()));
        mCustomerIdsListOffset += REQUEST_PAGE_SIZE;

        super.requestNextPage();
    }

    @Override
    public void execute() {
        // A non-empty list from the constructor is kept; otherwise the ids are looked up.
        mCustomerIdsList = prepareCustomerIdsList();
        if(mCustomerIdsList.size() == 0){
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }

        // The first window is set here, and the offset is moved past it before the base run
        // starts.
        mCurrentParamsToSend = mCustomerIdsList.subList(0, Math.min(REQUEST_PAGE_SIZE, mCustomerIdsList.size()));
        mCustomerIdsListOffset = REQUEST_PAGE_SIZE;

        super.execute();
    }

    @Override
    protected String getRequestBody() {
        // Arrays.toString yields JSON array text such as "[5, 8]", sent as the whole body.
        final String params = Arrays.toString(mCurrentParamsToSend.toArray());
        return  new JSONObject(){
            @Override
            public String toString() {
                return params;
            }
        }.toString();
    }

    public List<Integer> prepareCustomerIdsList() {
        if(mCustomerIdsList != null && mCustomerIdsList.size() > 0){
            return mCustomerIdsList;
        }

        // The HashSet drops ids shared by several bookings or orders, so the list order is not
        // fixed.
        Set<Integer> ids = new HashSet<>();

        // The left join with DBCustomer.id IS NULL keeps only rows whose customer is absent
        // locally. Only bookings with isInserted 0 count, and only if they are not deleted and not
        // cancelled.
        List<DBBooking> bookings = new Select().from(DBBooking.class)
                .leftJoin(DBCustomer.class)
                .on("DBBooking.customerId = DBCustomer.id")
                .where("DBBooking.isInserted = 0")
                .and("DBBooking.isDeleted = 0")
                .and("DBBooking.cancelDates IS NULL")
                .and("DBCustomer.id IS NULL")
                .execute();

        List<DBOrder> orders = new Select().from(DBOrder.class)
                .leftJoin(DBCustomer.class)
                .on("DBOrder.customerId = DBCustomer.id")
                .where("DBOrder.isInserted = 0")
                .and("DBOrder.isDeleted = 0")
                .and("DBCustomer.id IS NULL")
                .execute();

        for (DBBooking booking : bookings) {
            ids.add(booking.customerId);
        }

        for (DBOrder order : orders) {
            ids.add(order.customerId);
        }
        return new ArrayList<>(ids);
    }
}
