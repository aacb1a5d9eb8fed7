/*
 * Shared by BatchResponse and ReportResponse, each passing itself as T so that its unpack override
 * takes its own type. Every field starts as an empty string or a new object, so none is null
 * before it is filled.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;

/**
 * What a batch response and a report response both carry: the host's result and the counts and
 * amounts of each card type.
 */
public abstract class BatchTotalsResponse<T> extends BaseResponse<T> {
    public String ResultCode = "";
    public String ResultTxt = "";
    /**
     * Counts and amounts come in pairs per card type, kept as text, so sums need parsing first.
     */
    public String CreditCount = "";
    public String CreditAmount = "";
    public String DebitCount = "";
    public String DebitAmount = "";
    public String EBTCount = "";
    public String EBTAmount = "";
    public String GiftCount = "";
    public String GiftAmount = "";
    public String LoyaltyCount = "";
    public String LoyaltyAmount = "";
    public String CashCount = "";
    public String CashAmount = "";
    public String CHECKCount = "";
    public String CHECKAmount = "";
    public String Timestamp = "";
    public String HostTraceNum = "";
    public String BatchNum = "";
    public String AuthCode = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String Message = "";
    public String ExtData = "";
    /**
     * Both objects exist from construction, so their fields can be read without a null check.
     */
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();
}
