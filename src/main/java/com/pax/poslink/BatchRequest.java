/*
 * Holds the fields of a batch request as public values that callers assign directly, with -1
 * marking an unset int code and an empty string marking unset text. The Parse methods turn a name
 * into one of those int codes by looking it up in POSLinkCommon tables, and pack() hands back the
 * same object unchanged.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

public class BatchRequest extends BaseRequest<BatchRequest> {

    public int TransType = -1;
    public int EDCType = -1;
    public String Timestamp = "";
    public String SAFIndicator = "";
    public int CardType = -1;
    public int PaymentType = -1;
    public String RecordNum = "";
    public String RefNum = "";
    public String AuthCode = "";
    public String ECRRefNum = "";

    public MultiMerchant MultiMerchant = new MultiMerchant();
    public String ExtData = "";

    public BatchRequest() {
    }

    // trans types are numbered from 1
    public int ParseTransType(String sTransType) {
        for (int i = 0; i < POSLinkCommon.batchTransTypes.length; i++) {
            // Both sides are trimmed before comparison, so a padded name still matches; the first
            // table entry yields 1 and no match yields -1.
            if (sTransType.trim().compareTo(POSLinkCommon.batchTransTypes[i].trim()) == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    public int ParseEDCType(String sEdcType) {
        for (int i = 0; i < POSLinkCommon.edcTypes.length; i++) {
            // Unlike ParseTransType this returns the raw 0-based index, so the first EDC entry
            // yields 0.
            if (sEdcType.trim().compareTo(POSLinkCommon.edcTypes[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public int ParseCardType(String sCardType) {
        return POSLinkCommon.parseCardType(sCardType);
    }

    public int ParsePaymentType(String sPaymentType) {
        return POSLinkCommon.parsePaymentTransType(sPaymentType, POSLinkCommon.paymentTransTypes);
    }

    @Override
    protected BatchRequest pack() {
        return this;
    }
}
