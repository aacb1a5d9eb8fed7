package com.velmeren.DB.Models;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    @Column
    public String temporaryOrderId;

    @Column
    public double total = 0;

    @Column
    public Date createdOn;

    @Column
    public boolean isReturn;

    @Column
    public boolean isTaxExempt = false;

    // don't apply automation discount for this order if this column is set to TRUE
    @Column
    public boolean isDiscountsAutomationDisabled = false;

    @Column
    public double balance = 0;

    @Column
    public Boolean isPaymentsSplitFinished;

    @Column
    public boolean isPaymentsSplitted;

    @Column
    public double discount;

    @Column
    public Date nextPaymentDate;

    @Column
    public Integer shippingOptionId;

    @Column
    public Integer shippingStatusId;

    private boolean mIsDiscountsCleared = false;
    private boolean mTaxCalculated;

    public boolean isTaxCalculated() {
        return mTaxCalculated;
    }

    private List<DBOrderItem> mItems;
    private List<DBOrderItem> mVoidedItems;
    private List<DBOrderItem> mAccountReceivableItems;

    @Column
    public Integer paymentsSplitNumber;

    @Column
    public Boolean changesAllowed;

    public boolean isChangesAllowed() {
        return changesAllowed != Boolean.FALSE;
    }

    public void setChangesAllowed(boolean value) {
        changesAllowed = value;
    }

    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();

    public Shipping.Status getShippingStatus() {
        return Shipping.Status.withId(shippingStatusId);
    }

    public void setShippingStatus(Shipping.Status value) {
        shippingStatusId = value.getId();

        for (DBOrderItem item : getItems()) {
            item.setShippingStatus(value);
        }
    }

    public boolean isLocked() {
        return DBEntityLock.isEntityLocked(mobileId);
    }

    public List<DBOrderItem> getItemsWithEztProCheckIns() {
        List<DBOrderItem> result = new ArrayList<>();

        for (DBOrderItem item : getItems()) {
            if (item.hasEztProCheckIns()) {
                result.add(item);
            }
        }

        return result;
    }

    public static String getNextDefaultOrderNumber() {
        String currentDateString = String.format("%s", DateUtil.beginningOfDay(DateUtil.now()).getTime());
        String deviceName = ICDevice.getDeviceName();

        String[] args = {currentDateString, deviceName};

        // Recorded orders number since beginning of the day
        long ordersNumber = DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(),
                "DBOrder",
                "createdOn >= ? AND deviceName = ?",
                args);

        // Initial daily order start count
        int initialCount = Settings.getInt("DAILY_ORDER_START_COUNT", 0);

        return String.valueOf(initialCount + ordersNumber + 1);
    }

    public static long getNotProcessedOnlineOrdersCount() {
        String orderSourcesIds = String.format("%s IN (%s)", "orderSourceId", OrderSource.ONLINE_IDS);

        return new Select()
                .from(DBOrder.class)
                .where("isOnHold = 0")
                .and("isDeleted = 0")
                .and("shippingOptionId > ?", Shipping.Type.None.id)
                .and("shippingStatusId = ?", Shipping.Status.NotYetShipped.getId())
                .and(orderSourcesIds)
                .count();
    }

    public static void finalizeCompletedOrdersIfNeeded() {
        final List<DBOrder> heldOrders = new Select()
                .from(DBOrder.class)
                .where("isOnHold = 1")
                .and("isInserted = 1")
                .and("isDeleted = 0")
                .execute();

        for (DBOrder order : heldOrders) {
            String currentOrderId = Settings.getString("CURRENT_TRANSACTION_ID");
            if (!order.temporaryOrderId.equals(currentOrderId)) {
                if (order.isComplete()) {
                    LogManager.log("Auto-finalizing completed order that failed to finalize: %s", order.getDebugDescription());
                    order.finalizeAndSave();
                }
            }
        }
    }

    public static DBOrder createEmptyOrder() {
        DBOrder newOrder = new DBOrder();

        DBCustomer customer = DBCustomer.getGuestCustomer();
        if (customer != null) {
            newOrder.setCustomer(customer);
        }

        return newOrder;
    }

    public static DBOrder createEmptyRestaurantOrder() {
        DBOrder newOrder = createEmptyOrder();
        newOrder.setOrderType(DBOrderType.getDefaultOrderType());
        newOrder.generateOrderReferenceIfNeeded();
        return newOrder;
    }

    public void setPaymentSplitNumber(Integer paymentsSplitNumber) {
        // make sure paymentsSplitNumber is null or at least 2
        this.paymentsSplitNumber = paymentsSplitNumber == null || paymentsSplitNumber <= 1
                ? null
                : paymentsSplitNumber;

        this.isPaymentsSplitted = this.paymentsSplitNumber != null;
        this.isPaymentsSplitFinished = false;
        this.nextPaymentDate = null;
    }

    public Integer getPaymentSplitNumber() {
        return this.paymentsSplitNumber;
    }

    public Boolean isInstallmentsAllowed() {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.isInstallmentsAllowed) {
            return false;
        }

        if (!DBCustomer.isValidCustomer(getCustomer())) {
            return false;
        }

        if (total <= 0) {
            return false;
        }

        boolean allowed = false;
        boolean hasRentalOrMembership = anyRentalOrMembershipItems();
        boolean hasInstallmentItems = anyInstallmentsItems();

        if (!hasRentalOrMembership && hasInstallmentItems) {
            allowed = true;
        }

        return allowed;
    }

    public boolean anyInstallmentsItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null && item.getProductService().qualifiedForInstallment) {
                return true;
            }
        }
        return false;
    }

    public boolean anyRentalOrMembershipItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null &&
                    item.getProductService().rmptProductTypeId != null &&
                    item.getProductService().rmptProductTypeId > 0) {
                return true;
            }
        }
        return false;
    }

    public void onOrderChanged() {
        DeviceManager.assertError(isFinalized() || !isChangesAllowed(),
                DeviceManager.AssertionType.OrderEditingNotAllowed);

        boolean discountProbablyNeedsRecalculation = willDiscountProbablyBeInvalidated();

        recalculateDiscount();

        if (discountProbablyNeedsRecalculation) {
            for (DBOrderItem item : getItems()) {
                item.onItemChanged();
            }

            recalculateDiscount();
        }

        generateOrderTaxRecords();
        recalculateServiceTaxes();
        applyCartRestrictions();
        prepareTotals();

        fixPossibleInstallmentsIssue();

        adjustObligationIfNeeded();

        LogManager.log("Order changed: %s", this);
    }

    public void adjustObligationIfNeeded() {
        DBOrder returnedOrder = getReturnedOrder();
        if (!isReturn || returnedOrder == null || returnedOrder.balance <= 0) {
            return;
        }

        DBPayment obligationPayment = ListHelper.firstOrDefault(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment obj) {
                return obj.getPaymentType() == PaymentMethod.Type.PayLater;
            }
        });

        if (obligationPayment == null) {
            obligationPayment = new DBPayment();
            obligationPayment.paymentMethodId = PaymentMethod.Type.PayLater.getId();
            obligationPayment.setIsVoid(true);
            getPayments().add(obligationPayment);
        }

        double allItemsTotal = getTotal();
        if (allItemsTotal > 0) {
            allItemsTotal = 0;
        }

        obligationPayment.paymentAmount = Money.roundToCents(Math.min(Math.abs(allItemsTotal), returnedOrder.balance));
    }

    private boolean willDiscountProbablyBeInvalidated() {
        DBDiscount automatedDiscountThatCanBeInvalidated =
                ListHelper.firstOrDefault(DBDiscount.getAutomatedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount obj) {
                        return obj.getAutomationSettings().invalidateByManualDiscount;
                    }
                });

        if (automatedDiscountThatCanBeInvalidated == null) {
            return false;
        }

        boolean hasCartLevelDiscount = mDiscountsToApply.size() > 0 || mIsDiscountsCleared;
        if (hasCartLevelDiscount) {
            return true;
        }

        DBOrderItem itemLevelDiscount =
                ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem obj) {
                        return obj.isItemLevelDiscountsCleared() || obj.anyItemLevelDiscountsToApply();
                    }
                });

        return itemLevelDiscount != null;
    }

    private void fixPossibleInstallmentsIssue() {
        boolean needToClear = false;

        if (isPaymentsSplitted) {
            if (!DBCustomer.isValidCustomer(getCustomer())) {
                needToClear = true;
            } else if (total <= 0) {
                needToClear = true;
            } else if (anyRentalOrMembershipItems()) {
                needToClear = true;
            } else if (!anyInstallmentsItems()) {
                needToClear = true;
            }
        }

        if (needToClear) {
            setPaymentSplitNumber(null);
        }
    }

    // Re-estimates the service fee and service discount for the order
    private void recalculateServiceTaxes() {
        setServiceFee(getEstimatedServiceFee());
        setServiceDiscount(getEstimatedServiceDiscount(null));
    }

    public double fixOverPaymentAmount() {
        double overPaymentAmount = 0;
        DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany != null && isCdpEnabled()) {
            DBCompany.CdpSettings cdpSettings = currentCompany.getCdpSettings();

            recalculateTotal(true);
            prepareTotals();

            double paidTotal = getPaidTotal();
            double chargeTotal = getChargeTotal();

            if (paidTotal > getTotal()) {
                List<DBPayment> payments = getPayments();
                DBPayment cdpPayment = ListHelper.firstOrDefault(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment obj) {
                        return obj.getPaymentType().isCdpEligible();
                    }
                });

                if (cdpPayment != null && getServiceDiscount() != 0) {
                    double change = cdpPayment.getChange();
                    overPaymentAmount = Money.roundToCents(paidTotal - chargeTotal);
                    cdpPayment.paymentAmount = Money.roundToCents(cdpPayment.paymentAmount - overPaymentAmount);
                    cdpPayment.setServiceDiscountChange(overPaymentAmount);
                    cdpPayment.setChange(Money.roundToCents(change + overPaymentAmount));
                }

                List<DBPayment> nonCpdPayments = ListHelper.filter(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment obj) {
                        return !obj.getPaymentType().isCdpEligible();
                    }
                });
                double allNonCpdPaymentsAmount =
                        ListHelper.sumDouble(nonCpdPayments, new ListHelper.ItemDelegate<DBPayment, Double>() {
                            @Override
                            public Double getItem(DBPayment obj) {
                                return obj.paymentAmount + obj.overPaymentAmount;
                            }
                        });
                double taxPartToDistribute;

                if (cdpSettings.isTaxPercentage) {
                    taxPartToDistribute = getServiceFee() - getServiceDiscount();
                } else {
                    taxPartToDistribute = getServiceFee();
                }

                for (DBPayment payment : nonCpdPayments) {
                    double paymentTotal = payment.paymentAmount + payment.overPaymentAmount;
                    double amountToCharge = Money.roundToCents(paymentTotal - paymentTotal / allNonCpdPaymentsAmount * taxPartToDistribute);
                    double overPayment = Money.roundToCents(paymentTotal - amountToCharge);

                    if (overPayment < 0) {
                        amountToCharge = Money.roundToCents(amountToCharge + overPayment);
                        overPayment = 0;
                    }

                    payment.overPaymentAmount = overPayment;
                    payment.paymentAmount = amountToCharge;
                }
            }
        }

        return overPaymentAmount;
    }

    public void setTaxExempt(boolean taxExempt) {
        if (isTaxExempt == taxExempt && mTaxCalculated == taxExempt) {
            return;
        }
        isTaxExempt = taxExempt;
        mTaxCalculated = taxExempt;
        for (DBOrderItem item : getItems()) {
            item.setTaxExempt(taxExempt);
            item.onItemChanged();
        }
        onOrderChanged();
    }

    public boolean isTaxExempt() {
        return isTaxExempt;
    }

    public boolean isDisableAutomatedDiscounts() {
        return this.isDiscountsAutomationDisabled;
    }

    public void setDisableAutomatedDiscounts(boolean isDisabled) {
        if (this.isDiscountsAutomationDisabled == isDisabled) {
            return;
        }

        this.isDiscountsAutomationDisabled = isDisabled;
        onOrderChanged();
    }

    private String getOrderSelection() {
        String orderSelection = String.format("orderMobileId = %s", mobileId);
        if (id != null) {
            orderSelection = String.format("(%s OR orderId = %s)", orderSelection, id);
        }
        return orderSelection;
    }

    public List<DBOrderItem> getItems() {
        if (mItems == null) {
            mItems = new Select().from(DBOrderItem.class)
                    .where(getOrderSelection()).and("isDeleted = 0")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mItems;
    }

    private List<DBOrderItem> getVoidedItems() {
        if (mVoidedItems == null) {
            mVoidedItems = new Select().from(DBOrderItem.class)
                    .where(getOrderSelection()).and("isDeleted = 1")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mVoidedItems;
    }

    public void reloadItems() {
        mItems = null;
        mVoidedItems = null;
    }

    public List<DBOrderItem> restoreAccountReceivableItems() {
        if (mAccountReceivableItems != null) {
            return mAccountReceivableItems;
        }

        mAccountReceivableItems = new ArrayList<>();
        List<DBPayment> paymentsWithOriginalOrder =
                ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment obj) {
                        return obj.originalOrderId != null;
                    }
                });
        if (!paymentsWithOriginalOrder.isEmpty()) {
            Map<Integer, List<DBPayment>> paymentsByOrder =
                    ListHelper.groupBy(paymentsWithOriginalOrder, new ListHelper.ItemDelegate<DBPayment, Integer>() {
                        @Override
                        public Integer getItem(DBPayment obj) {
                            return obj.originalOrderId;
                        }
                    });

            for (Map.Entry<Integer, List<DBPayment>> entry : paymentsByOrder.entrySet()) {
                DBOrderItem orderFee = new DBOrderItem();
                orderFee.quantity = 1.0d;
                orderFee.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                orderFee.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format), entry.getKey());
                orderFee.total = orderFee.price = ListHelper.sumDouble(entry.getValue(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment obj) {
                        return obj.paymentAmount;
                    }
                });

                mAccountReceivableItems.add(orderFee);
            }
        }
        return mAccountReceivableItems;
    }

    public List<DBOrderDiscount> getOrderDiscounts() {
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            orderDiscounts.addAll(item.getOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts() {
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            orderDiscounts.addAll(item.getActiveOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    public List<DBCustomerSale> getCustomerSales() {
        From query = new Select().from(DBCustomerSale.class).where("orderMobileId = ?", mobileId);
        if (id != null) {
            query.or("orderId = ?", id);
        }

        return query.execute();
    }

    public List<DBBooking> getBookings() {
        From query = new Select().from(DBBooking.class).where("orderMId = ?", mobileId);
        if (id != null) {
            query.or("orderId = ?", id);
        }

        return query.execute();
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From query = new Select().from(DBWalkInCustomer.class).where("orderMId = ?", mobileId);
        if (id != null) {
            query.or("orderId = ?", id);
        }

        return query.execute();
    }

    public List<DBDiscount> getAppliedDiscounts() {
        List<DBDiscount> discounts = new ArrayList<>();
        List<DBOrderDiscount> fixedOrderDiscounts = new ArrayList<>();

        for (DBOrderItem item : getItems()) {
            fixedOrderDiscounts.addAll(
                    item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder));
        }

        Map<Integer, List<DBOrderDiscount>> orderDiscountGroups =
                ListHelper.groupBy(fixedOrderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Integer>() {
                    @Override
                    public Integer getItem(DBOrderDiscount obj) {
                        return obj.orderGroup;
                    }
                });

        List<Integer> keys = new ArrayList<>(orderDiscountGroups.keySet());
        Collections.sort(keys);

        for (Integer key : keys) {
            List<DBOrderDiscount> groupOrderDiscounts = orderDiscountGroups.get(key);
            DBDiscount discount = groupOrderDiscounts.get(0).getDiscount();
            if (discount != null) {
                discounts.add(discount);
            }
        }

        discounts.addAll(getPendingDiscounts());

        return discounts;
    }

    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions() {
        return getCustomAttributes().discountApplyDecisions;
    }

    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions(DiscountApplyDecision applyDecision) {
        Map<Integer, DiscountApplyDecision> decisions = new HashMap<>();
        for (Map.Entry<Integer, DiscountApplyDecision> entry : getDiscountApplyDecisions().entrySet()) {
            if (entry.getValue() == applyDecision) {
                decisions.put(entry.getKey(), entry.getValue());
            }
        }
        return decisions;
    }

    public void setDiscountApplyDecisions(Map<Integer, DiscountApplyDecision> discountApplyDecisions) {
        getCustomAttributes().discountApplyDecisions = discountApplyDecisions;
    }

    ///region Item management

    public void addItem(DBOrderItem item) throws Exception {
        if (getItems().isEmpty() && getId() == null) {
            createdOn = DateUtil.sqlNow();
        }

        addItem(item, 0);
    }

    private void addItem(DBOrderItem item, int position) throws Exception {
        addItem(item, position, true);
    }

    public void addItem(DBOrderItem item, int position, boolean shouldRecalculate) throws Exception {
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add item %s because no changes allowed in the order now", item);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        item.setOrder(this);
        getItems().add(position, item);
        applyAdditionalItemSetup(item);

        item.onItemChanged();

        LogManager.log("Item: %s added to order %s", item, this);

        DBDiscount.createSaleDiscount(item);

        if (shouldRecalculate) {
            onOrderChanged();
        }
    }

    public void addItems(DBOrderItem beforeItem, List<DBOrderItem> itemsToAdd, boolean shouldRecalculate) throws Exception {
        int i = beforeItem == null ? -1 : getItems().indexOf(beforeItem);
        for (DBOrderItem itemToAdd : itemsToAdd) {
            i++;
            addItem(itemToAdd, i, false);
        }

        if (shouldRecalculate) {
            onOrderChanged();
        }
    }

    public void removeItem(DBOrderItem item) {
        removeItem(item, true);
    }

    public void removeItem(DBOrderItem item, boolean shouldRecalculate) {
        if (item.isMeal) {
            for (DBOrderItem sideItem : getMealSidesItems(item.mealGroupNumber)) {
                sideItem.deleteWithRelations();
                getItems().remove(sideItem);
                LogManager.log("Meal side item: %s removed from order %s", sideItem, this);
            }
        }

        if (item.isService) {
            removeBookingFromItem(item);
        }

        item.deleteWithRelations();
        getItems().remove(item);
        LogManager.log("Item: %s removed from order %s", item, this);

        Integer productServiceId = item.getProductService() == null ? null : item.getProductService().id;
        DBWalkInCustomer.removeCheckInFromOrder(this.mobileId, item.customerId, item.customerMobileId,
                productServiceId);

        onAllItemsChanged();

        if (item.canBeProcessed() && this.shippingOptionId.intValue() == item.getShippingOption().id) {
            this.updateShippingOption(null);
        }

        if (shouldRecalculate) {
            onOrderChanged();
        }

        if (isSaved()) {
            saveWithRelations();
        }
    }

    private void removeBookingFromItem(DBOrderItem item) {
        List<DBBooking> bookings = item.getBookings();
        for (DBBooking booking : bookings) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.saveWithoutRelations();
            LocalSyncManager.getInstance().broadcastEntity(booking);

            List<DBBooking> bookingsToCheckout = getAppointmentsToCheckout();
            bookingsToCheckout.remove(booking);
        }
    }

    private void onAllItemsChanged() {
        for (DBOrderItem orderItem : getItems()) {
            orderItem.onItemChanged();
        }
    }

    /**
     * voidItem creates DBVoidReport and marks order item as deleted
     */
    public List<DBOrderItem> voidItem(DBOrderItem item, DBVoidReason reason, DBEmployee employee) {
        List<DBOrderItem> itemsToVoid = new ArrayList<>();
        itemsToVoid.add(item);

        if (item.isMeal) {
            itemsToVoid.addAll(getMealSidesItems(item.mealGroupNumber));
        }

        for (DBOrderItem itemToVoid : itemsToVoid) {
            itemToVoid.voidItem();
            DBVoidReport.createForOrderItem(itemToVoid, reason, employee);
        }

        getVoidedItems().addAll(itemsToVoid);
        getItems().removeAll(itemsToVoid);

        onOrderChanged();
        saveWithRelations();

        return itemsToVoid;
    }
}
