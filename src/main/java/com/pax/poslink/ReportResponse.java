/*
 * Reply to a report request: the batch totals of BatchTotalsResponse, one transaction record with
 * its amounts, reference numbers and card and payment types, counts and amounts per card brand,
 * and nested groups of additional response, card, fleet, restaurant, EMV, transaction, AVS and
 * MOTOECommerce data. Fields default to empty strings and new objects, so none reads null.
 */
package com.pax.poslink;

import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;

public class ReportResponse extends BatchTotalsResponse<ReportResponse> {
    public String ReportType = "";
    /**
     * Kept as text like every field here, so numeric comparison needs parsing first.
     */
    public String TotalRecord = "";
    public String RecordNumber = "";
    public String EDCType = "";
    public String PaymentType = "";
    public String OrigPaymentType = "";
    public String CardType = "";
    public String ApprovedAmount = "";
    public String RemainingBalance = "";
    public String ExtraBalance = "";
    public String BogusAccountNum = "";
    public String CvResponse = "";
    public String RefNum = "";
    public String ECRRefNum = "";
    public String ClerkID = "";
    public String ShiftID = "";
    public String InvNum = "";
    public String TransactionIdentifier = "";
    public String GiftCardType = "";
    public String TransactionRemainingAmount = "";
    public String DebitAccountType = "";
    public String TransactionIntegrityClass = "";
    public String GatewayTransactionID = "";
    public String HostDetailedMessage = "";
    public String RetrievalReferenceNumber = "";
    /**
     * Per-brand counts and amounts, paired like the card-type totals, with the fleet brands from
     * VisaFleet on.
     */
    public String VisaCount = "";
    public String VisaAmount = "";
    public String MasterCardCount = "";
    public String MasterCardAmount = "";
    public String AMEXCount = "";
    public String AMEXAmount = "";
    public String DinersCount = "";
    public String DinersAmount = "";
    public String DiscoverCount = "";
    public String DiscoverAmount = "";
    public String JCBCount = "";
    public String JCBAmount = "";
    public String enRouteCount = "";
    public String enRouteAmount = "";
    public String ExtendedCount = "";
    public String ExtendedAmount = "";
    public String VisaFleetCount = "";
    public String VisaFleetAmount = "";
    public String MasterCardFleetCount = "";
    public String MasterCardFleetAmount = "";
    public String FleetOneCount = "";
    public String FleetOneAmount = "";
    public String FleetwideCount = "";
    public String FleetwideAmount = "";
    public String FuelmanCount = "";
    public String FuelmanAmount = "";
    public String GascardCount = "";
    public String GascardAmount = "";
    public String VoyagerCount = "";
    public String VoyagerAmount = "";
    public String WrightExpressCount = "";
    public String WrightExpressAmount = "";
    public String TransTotal = "";
    /**
     * Nested groups are created with the response, so their fields can be read before anything
     * fills them.
     */
    public AddlRspData AddlRspData = new AddlRspData();
    public CardInfo CardInfo = new CardInfo();
    public FleetCard FleetCard = new FleetCard();
    public Restaurant Restaurant = new Restaurant();
    /**
     * ReportEmvTag and ReportTransInfo reuse the entity types EmvTag and TransInfo under report
     * names.
     */
    public EmvTag ReportEmvTag = new EmvTag();
    public TransInfo ReportTransInfo = new TransInfo();
    public AVSInformation AVSInformation = new AVSInformation();
    public MOTOECommerce MOTOECommerce = new MOTOECommerce();

    /**
     * AVS result: approval code and message, with the ZIP code and two address lines.
     */
    public static class AVSInformation {
        public String AVSApprovalCode = "";
        public String AVSMessage = "";
        public String ZipCode = "";
        public String Address = "";
        public String Address2 = "";
    }

    /**
     * Mode, transaction and secure type, order number, and which installment of how many.
     */
    public static class MOTOECommerce {
        public String MOTOECommerceMode = "";
        public String TransactionType = "";
        public String SecureType = "";
        public String OrderNumber = "";
        public String Installments = "";
        public String CurrentInstallment = "";
    }

    /**
     * Unpacks nothing, so fields stay at their defaults unless set from outside.
     */
    @Override
    protected void unpack(ReportResponse response) {
    }
}
