/*
 * Reply to a batch command: the totals of BatchTotalsResponse plus TID, MID, the SAF counts and
 * amounts, and the failed-batch reference number and count.
 */
package com.pax.poslink;

public class BatchResponse extends BatchTotalsResponse<BatchResponse> {
    public String TID = "";
    public String MID = "";
    public String SAFTotalCount = "";
    public String SAFTotalAmount = "";
    public String SAFUploadedCount = "";
    public String SAFUploadedAmount = "";
    public String SAFFailedCount = "";
    public String SAFFailedTotal = "";
    public String SAFDeletedCount = "";
    public String BatchFailedRefNum = "";
    public String BatchFailedCount = "";

    /**
     * Unpacks nothing, so the fields keep their empty defaults unless set from outside.
     */
    @Override
    protected void unpack(BatchResponse response) {
    }
}
