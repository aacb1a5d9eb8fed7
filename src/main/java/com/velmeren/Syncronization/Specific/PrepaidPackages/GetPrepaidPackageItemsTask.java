/*
 * Fetches prepaid package items one page at a time. execute resets the counters, and each request
 * sends the current page number. Each processed response stores the page count the server reports.
 * isLastPageProcessed compares the current page with the last page wanted, and requestNextPage
 * advances the counter before the next request.
 */
package com.velmeren.Syncronization.Specific.PrepaidPackages;

import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.Helpers.Callback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Gets the prepaid package items from the start page to the end page (either may be null for the
 * first and the last page).
 */
public class GetPrepaidPackageItemsTask extends SpecialGetTask {
    private static final String PAGE_PARAM = "page";

    private final int mStartPage;
    /**
     * Null means there is no upper bound other than the server's page count.
     */
    private final Integer mEndPage;
    private int mCurrentPage;
    /**
     * Starts at 1, so a response without pageCount ends the run after the first page.
     */
    private int mPageCount = 1;

    public GetPrepaidPackageItemsTask(Integer startPage, Integer endPage, Callback callback) {
        super(0, "customer/packageitems", new HashMap<String, Object>(), DBOrderPackageItem.class);
        mStartPage = startPage == null ? 0 : startPage;
        mEndPage = endPage;
        setCallback(callback);
    }

    @Override
    public void execute() {
        mCurrentPage = mStartPage;
        mPageCount = 1;
        super.execute();
    }

    @Override
    protected void performHttpRequest() {
        getParams().put(PAGE_PARAM, mCurrentPage);
        super.performHttpRequest();
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws java.text.ParseException,
            InstantiationException, org.json.JSONException, IllegalAccessException {
        super.processJsonInBackgroundDbTransaction(json);
        mPageCount = json.optInt("pageCount", 1);
    }

    @Override
    protected boolean isLastPageProcessed() {
        // Pages are zero-based. With pageCount 5 and an end page of 2, the last page is min(4, 2)
        // = 2, so the task stops after page 2.
        int lastPage = mPageCount - 1;
        if (mEndPage != null) {
            lastPage = Math.min(lastPage, mEndPage);
        }
        return mCurrentPage >= lastPage;
    }

    @Override
    protected void requestNextPage() {
        mCurrentPage++;
        super.requestNextPage();
    }
}
