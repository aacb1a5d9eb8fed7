package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(id = "_id", name = "DBOrder")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column
    public String customAttributes;
    @Column(name = "tableNumber")
    public String customReference;
    @Column
    public double discount;
    @Column
    public boolean hasOfflinePayments;
    @Column
    public boolean isReturn;
    @Column
    public Date lastPutOnHoldDate;
    @Column
    public Integer companyId;
    @Column
    public Date createdOn;
    @Column
    public boolean isOnHold;

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    public List<DBOrderItem> getDiscountItems() {
        List<DBOrderItem> discountItems = new ArrayList<>();
        DBCompany mCompany = DBCompany.currentCompany();
        if (mCompany == null || !mCompany.shouldGroupDiscounts()) return discountItems;

        // Group the active discounts by discount, summing their amounts
        LongSparseArray<Pair<DBDiscount, Double>> groupedDiscounts = new LongSparseArray<>();
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.amount == 0) continue;

            DBDiscount discount = orderDiscount.getDiscount();
            if (discount == null) continue;

            long key;
            if (orderDiscount.discountId != null) {
                key = orderDiscount.discountId;
            } else {
                key = orderDiscount.discountMobileId;
            }
            if (orderDiscount.discountId == null && !TextUtils.isEmpty(orderDiscount.name)) {
                key = orderDiscount.name.hashCode() + orderDiscount.amountType;
            }

            Pair<DBDiscount, Double> existing = groupedDiscounts.get(key);
            double groupedAmount = (existing != null ? existing.second : 0) + orderDiscount.amount;
            groupedDiscounts.put(key, new Pair<>(discount, groupedAmount));
        }

        for (int i = 0; i < groupedDiscounts.size(); i++) {
            DBOrderItem item = new DBOrderItem(1);
            Pair<DBDiscount, Double> group = groupedDiscounts.valueAt(i);
            double groupedAmount = group.second;
            item.name = group.first.getGroupedName(groupedAmount);
            item.total = -groupedAmount;
            discountItems.add(item);
        }

        return discountItems;
    }

    public boolean needsReferencePrompt() {
        DBCompany mCompany = DBCompany.currentCompany();
        boolean isOrderReferencePromptEnabled = mCompany != null && mCompany.isOrderReferencePromptEnabled();
        return isOrderReferencePromptEnabled && !isFullRefund() && !getCustomAttributes().referenceRequested;
    }

    private void generateOrderReferenceIfNeeded() {
        customReference = getNextOrderReference();
    }

    public String getNextOrderReference() {
        if (this.id != null) return getOrderReference();
        String numberToUse = this.customReference;
        if (TextUtils.isEmpty(numberToUse) && DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            numberToUse = getNextDefaultOrderNumber();
        }
        return numberToUse;
    }

    public String getOrderReference() {
        if (!TextUtils.isEmpty(customReference)) return customReference;
        customReference = getCustomAttributes().reference;
        if (!TextUtils.isEmpty(customReference)) return customReference;
        return null;
    }

    public void setOrderReference(String reference) {
        if (!TextUtils.isEmpty(reference)) {
            this.customReference = reference;
        } else {
            generateOrderReferenceIfNeeded();
        }
        getCustomAttributes().reference = this.customReference;
        getCustomAttributes().referenceRequested = true;
    }

    public String getFormattedNotes(String notes) {
        if (TextUtils.isEmpty(notes)) return "";
        return String.format("%s\n%s\n", LocalizationManager.getString(R.string.receipt_order_notes), notes);
    }

    public String getKitchenNotes() {
        String notes = getOrderNotes();
        if (TextUtils.isEmpty(notes) || notes.contains("Loyalty points")) {
            return "";
        }

        return notes;
    }

    public String getOrderNotes() {
        return getCustomAttributes().notes;
    }

    public void setOrderNotes(String notes) {
        getCustomAttributes().notes = notes;
    }

    public Double getServiceFee() {
        return getCustomAttributes().serviceFee;
    }

    public void setServiceFee(Double serviceFee) {
        getCustomAttributes().serviceFee = serviceFee;
    }

    public Double getServiceDiscount() {
        return getCustomAttributes().serviceDiscount;
    }

    public void setServiceDiscount(Double serviceDiscount) {
        getCustomAttributes().serviceDiscount = serviceDiscount;
    }

    public boolean isQrCodeScanned() {
        return getCustomAttributes().qrCodeScanned;
    }

    public void setQrCodeScanned(boolean qrCodeScanned) {
        getCustomAttributes().qrCodeScanned = qrCodeScanned;
    }

    public void setAutomaticPaymentsProcessed(boolean automaticPaymentsProcessed) {
        getCustomAttributes().automaticPaymentsProcessed = automaticPaymentsProcessed;
    }

    public boolean isAutomaticPaymentsProcessed() {
        return getCustomAttributes().automaticPaymentsProcessed;
    }

    public boolean shouldProcessAutomaticPayments() {
        return isQrCodeScanned() && !isAutomaticPaymentsProcessed();
    }

    public List<String> getScannedPromotions() {
        List<String> result = getCustomAttributes().scannedPromotions;
        return result != null ? result : new ArrayList<String>();
    }

    public void setScannedPromotions(List<String> promotions) {
        if (promotions != null && promotions.isEmpty()) {
            promotions = null;
        }
        getCustomAttributes().scannedPromotions = promotions;
    }

    public boolean useRewards() {
        return getCustomAttributes().useRewards;
    }

    public void setUseRewards(boolean useRewards) {
        getCustomAttributes().useRewards = useRewards;
    }

    public boolean isAstroRewardsRequested() {
        return getCustomAttributes().astroRewardsRequested;
    }

    public void setAstroRewardsRequested(boolean astroRewardsRequested) {
        getCustomAttributes().astroRewardsRequested = astroRewardsRequested;
    }

    public OrderCustomerInfo getCustomerInfo() {
        OrderCustomAttributes attributes = getCustomAttributes();
        if (attributes.customerInfo == null) {
            attributes.customerInfo = OrderCustomerInfo.fromJson(this.customAttributes);
        }
        return attributes.customerInfo;
    }

    public void setCustomerInfo(OrderCustomerInfo customInfo) {
        OrderCustomAttributes attributes = getCustomAttributes();
        if (this.isSaved() && customInfo == null) {
            attributes.customerInfo = null;
            OrderCustomerInfo currentInfo = getCustomerInfo();
            customInfo = currentInfo != null ? new OrderCustomerInfo() : null;
        }
        attributes.customerInfo = customInfo;
    }

    public double getEstimatedServiceFee() {
        DBCompany mCompany = DBCompany.currentCompany();
        if (mCompany == null || !this.isCdpEnabled()) return 0;
        double subTotal = this.getSubTotalExclTax();
        DBCompany.CdpSettings cdpSettings = mCompany.getCdpSettings();
        if (subTotal <= 0) return 0;
        double amountToSubtractFrom = Money.roundToCents(subTotal - this.getDiscount() + this.getTaxAmount() + this.getTipAmount());
        return Money.roundToCents(cdpSettings.isTaxPercentage ? amountToSubtractFrom * cdpSettings.tax / 100 : cdpSettings.tax);
    }

    public double getEstimatedServiceDiscount(final PaymentMethod.Type paymentType) {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !isCdpEnabled()) return 0;

        DBCompany.CdpSettings cdpSettings = currentCompany.getCdpSettings();
        double subTotal = this.getSubTotalExclTax();

        if (subTotal <= 0) return 0;

        // Calculate estimated amount to pay and estimated service fee
        double amountToSubtractFrom = Money.roundToCents(subTotal - getDiscount() + getTaxAmount() + getTipAmount());
        double serviceFee = getEstimatedServiceFee();

        // Calculate total amount to apply discount
        List<DBPayment> payments = getPayments();
        DBPayment nonCdpPayment = ListHelper.firstOrDefault(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment obj) {
                return !obj.getPaymentType().isCdpEligible();
            }
        });
        boolean applyToFullAmount = paymentType != null && paymentType.isCdpEligible() && (nonCdpPayment == null || cdpSettings.isTaxPercentage);
        boolean needToCheckForPayments = applyToFullAmount || nonCdpPayment == null || cdpSettings.isTaxPercentage;
        Double amountToApplyDiscount = 0D;
        if (needToCheckForPayments) {
            amountToApplyDiscount = ListHelper.sumDouble(payments, new ListHelper.ItemDelegate<DBPayment, Double>() {
                @Override
                public Double getItem(DBPayment obj) {
                    if (obj.getPaymentType().isCdpEligible()) {
                        return obj.paymentAmount + obj.getServiceDiscountChange();
                    }
                    return 0D;
                }
            });

            if (applyToFullAmount) {
                amountToApplyDiscount = getTotalToPay();
            }
        }

        if (amountToApplyDiscount == 0) return 0;

        // Calculate the service discount to apply for this payment
        double serviceDiscount = amountToApplyDiscount / (amountToSubtractFrom + serviceFee) * amountToSubtractFrom;

        return Money.roundToCents(cdpSettings.isDiscountPercentage ? serviceDiscount * cdpSettings.discount / 100 : cdpSettings.discount);
    }

    private void setOnHoldDate(Date onHoldDate) {
        // An order put on hold for the first time gets the on-hold date as its creation date
        if (this.lastPutOnHoldDate == null) {
            this.createdOn = onHoldDate;
        }
        this.lastPutOnHoldDate = onHoldDate;

        List<DBOrderItem> items = this.getItems();
        for (DBOrderItem item : items) {
            item.orderLastPutOnHoldDate = this.lastPutOnHoldDate;
            if (item.itemPutOnHoldDate == null) {
                item.itemPutOnHoldDate = this.lastPutOnHoldDate;
            }
        }
    }

    public boolean isOnHold() {
        return this.isOnHold;
    }

    public void saveAsOnHoldAndNotify() {
        setOnHold(true, true);
        this.saveWithRelations();

        LocalSyncManager.getInstance().broadcastEntity(this);
    }

    public void setOnHold(boolean isPutOnHold, boolean updatePutOnHoldDate) {
        if (isPutOnHold && isFinalized()) return;
        if (!isPutOnHold && !this.isOnHold) return;

        this.isOnHold = isPutOnHold;
        if (isPutOnHold && updatePutOnHoldDate) {
            setOnHoldDate(DateUtil.sqlNow());
        }

        removeVirtualPaymentsIfNeeded();

        LogManager.lineSeparator();
        LogManager.log("Order set on hold %s %s", isPutOnHold, this.getDebugDescription());

        removeFromCacheWithRelations();
    }

    public String getFormattedOrderDate(boolean timeRequired) {
        Date dateToFormat = this.isOnHold() && this.lastPutOnHoldDate != null ? this.lastPutOnHoldDate : this.createdOn;
        return LocalizationManager.formatDate(dateToFormat, timeRequired ? 131093 : 131089);
    }

    public boolean isFromCurrentCompany() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && Objects.equals(currentCompany.id, companyId);
    }

    @Override
    public void removeFromCacheWithRelations() {
        super.removeFromCacheWithRelations();

        removeChildEntitiesFromCache(getItems());
        removeChildEntitiesFromCache(getPayments());
        removeChildEntitiesFromCache(getOrderDiscounts());
        removeChildEntitiesFromCache(getOrderTaxes());
        removeChildEntitiesFromCache(getTips());
        removeChildEntitiesFromCache(getOrderEmailReceipts());
        removeChildEntitiesFromCache(getOrderSmsReceipts());

        LogManager.log("Order removed from cache %s", this);
    }

    public void removeChildEntitiesFromCache(List<? extends OrderChildObject> childEntities) {
        for (SyncableEntity childEntity : childEntities) {
            childEntity.removeFromCacheWithRelations();
        }
    }

    public ArrayList<Double> getSplitTotals(int splits) {
        double amountToSplit = getChargeTotal();
        ArrayList<Double> splitTotals = new ArrayList<>();

        if (splits < 2) {
            splitTotals.add(amountToSplit);
            return splitTotals;
        }
        int sign = amountToSplit >= 0 ? 1 : -1;

        // Calculate int value of total
        int intTotal = (int) Math.round(Money.roundToCents(Math.abs(amountToSplit)) * 100);
        int remainder = intTotal % splits;
        double regularAmount = (intTotal - remainder) / (splits * 100.0);
        for (int i = 0; i < splits - remainder; i++) {
            splitTotals.add(Money.roundToCents(regularAmount * sign));
        }

        double oneCentMorePerRemainder = (regularAmount + 0.01) * sign;
        for (int i = 0; i < remainder; i++) {
            splitTotals.add(Money.roundToCents(oneCentMorePerRemainder));
        }

        return splitTotals;
    }

    public boolean hasItemsSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem obj) {
                return obj.isSentToKitchen();
            }
        }) != null;
    }

    public boolean hasItemsNeededToBeSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem obj) {
                return obj.isPrintableToKitchen(true) && !obj.isSentToKitchen();
            }
        }) != null;
    }

    public boolean mustBeVoided() {
        return hasItemsSentToKitchen() || !getVoidedItems().isEmpty();
    }

    public boolean hasCashPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.Cash.getId()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasOfflinePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isOffline) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRewardPointsPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.RewardPoints.getId()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSignatureBasedPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType().isSignatureBased()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasTipAdjustablePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isTipAdjustable()) {
                return true;
            }
        }

        return false;
    }

    public boolean isLevelUpReturn() {
        return this.isReturn && isLevelUpTransactionAttached();
    }

    public boolean isLevelUpTransactionAttached() {
        return getCustomAttributes().levelUpTransaction != null;
    }

    public boolean hasEbtPayments() {
        return !getEbtPayments().isEmpty();
    }

    public List<DBPayment> getEbtPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment obj) {
                return obj.getPaymentType() == PaymentMethod.Type.Ebt;
            }
        });
    }

    public boolean qualifiesForSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !hasRewardPointsPayments() && !hasEarnedSynergyRewards() && getLoyaltyEligibleTotal() > 0;
    }

    public boolean hasEarnedSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !TextUtils.isEmpty(getCustomAttributes().synergyInfo);
    }

    public int getMaxAgeRestriction() {
        int result = 0;
        for (DBOrderItem item : getItems()) {
            DBProductService service = item.getProductService();
            if (item.quantity > 0 && service != null) {
                result = Math.max(result, service.getAgeRestriction());
            }
        }

        return result;
    }

    public boolean isAgeVerificationRequired(int requiredAge) {
        AgeVerificationInfo verificationInfo = getCustomAttributes().ageVerificationInfo;
        return requiredAge > 0 && (verificationInfo == null || verificationInfo.verifiedAge == null || verificationInfo.verifiedAge < requiredAge);
    }

    public List<DBOrderItem> findGiftCardsToActivate() {
        List<DBOrderItem> giftCards = new ArrayList<>();
        DBCompany mCompany = DBCompany.currentCompany();
        if (mCompany == null) return giftCards;

        for (DBOrderItem item : getItems()) {
            DBGiftCard itemGiftCard = item.getGiftCard();
            if (itemGiftCard != null &&
                    (itemGiftCard.type != DBGiftCard.Type.GiftCard.ordinal() ||
                            mCompany.getGiftCardProvider() != DBCompany.GiftCardProvider.External)) {
                giftCards.add(item);
            }
        }

        return giftCards;
    }

    public List<DBOrderItem> findPrepaidPackageItemsToProcess() {
        List<DBOrderItem> packageItems = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            boolean needToBeProcessed = (item.isPrepaidPackage() || item.isPrepaidPackageRedemption())
                    && !item.isOrderPackageItemProcessed();

            if (needToBeProcessed) {
                packageItems.add(item);
            }
        }

        return packageItems;
    }

    public List<DBOrderDiscount> findStoredDiscountsToProcess() {
        List<DBOrderDiscount> discounts = new ArrayList<>();
        Map<Integer, DiscountApplyDecision> decisions = getDiscountApplyDecisions(DiscountApplyDecision.Store);

        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.discountId != null &&
                    decisions.containsKey(orderDiscount.discountId) &&
                    !orderDiscount.isOrderPackageItemProcessed()) {
                discounts.add(orderDiscount);
            }
        }

        return discounts;
    }

    private void updateShippingInfo() {
        Shipping.Type newShippingOption = Shipping.Type.None;
        Shipping.Status status = Shipping.Status.ShippingNotRequired;
        if (!isShippingInfoSupported()) {
            setShippingOption(newShippingOption);
            setShippingStatus(status);
            setShippingInfo(null);
            return;
        }

        Shipping.Type currentShippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            // Set shipping date to all order items when the shipping option is preparable
            if (currentShippingOption.isPreparable() && shippingInfo.date != null) {
                for (DBOrderItem item : getItems())
                    item.setShippingDate(new Date(shippingInfo.date.getTime()));
            }
        }

        if (currentShippingOption.isPreparable()) {
            status = Shipping.Status.NotYetShipped;

            DBCustomer updatedCustomer = DBCustomer.createOrUpdateFromShippingInfo(getCustomer(), shippingInfo);
            if (updatedCustomer != null) {
                setCustomer(updatedCustomer, false);
            }

            shippingInfo.updateForType(currentShippingOption);
        } else {
            setShippingInfo(null);
        }

        setShippingOption(currentShippingOption);
        setShippingStatus(status);
    }

    public double getEstimatedRewardPoints() {
        final DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();
        if (!DBCustomer.isValidCustomer(getCustomer())
                || currentProgram == null
                || currentProgram.getProvider() != DBLoyaltyProgram.Provider.BuiltIn) {
            return 0;
        }

        double dollarsForPoints = currentProgram.dollarsForPurchase * (currentProgram.pointsForPurchase == null ? 0 : currentProgram.pointsForPurchase);
        double loyaltyRate = getLoyaltyRate();
        if (Double.compare(loyaltyRate, 0) == 0 || Double.compare(dollarsForPoints, 0) == 0 || Double.isNaN(dollarsForPoints) || Double.isInfinite(dollarsForPoints)) {
            return 0;
        }

        double pointsMultiplier = currentProgram.getExchangeRate();
        LogManager.log("Loyalty program exchange rate: %s", pointsMultiplier);

        double result = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) {
                double pointsForItem = item.total / dollarsForPoints;
                if (!Double.isInfinite(pointsForItem) && !Double.isNaN(pointsForItem)) {
                    result += pointsForItem * (pointsMultiplier * loyaltyRate);
                }
            }
        }

        return result;
    }

    private double getLoyaltyRate() {
        double sum = 0;
        for (DBPayment orderPayment : getPayments()) {
            if (orderPayment.isLoyaltyEligible()) {
                sum += orderPayment.paymentAmount;
            }
        }
        return Double.compare(getTotal(), 0) == 0 ? 0 : sum / getTotal();
    }
}
