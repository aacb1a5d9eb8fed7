package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseArray;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public double tax = 0;
    @Column
    public Date createdOn;
    @Column
    public Date finalizedDate;
    @Column
    public double tips = 0;
    @Column
    public double total = 0;
    @Column
    public double discount;
    @Column
    public boolean isTaxExempt = false;

    @Column
    public Long previousOrderMobileId;

    @Column
    public Integer previousOrderId;

    public boolean isDisabled = false;

    private boolean mTaxCalculated;
    private List<DBOrderTax> mOrderTaxes;

    private boolean mIsDiscountsCleared = false;

    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();

    private List<DBBooking> mAppointmentsToCheckout;

    @Override
    public void markAsDeleted() {
        super.markAsDeleted();

        clearAssociatedAppointments();

        updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

        for (DBPayment payment : getPayments()) {
            payment.markAsDeleted();
        }
        for (DBOrderItem item : getItems()) {
            item.markAsDeleted();
        }
        for (DBOrderTax tax : getOrderTaxes()) {
            tax.markAsDeleted();
        }
        for (DBTip tip : getTips()) {
            tip.markAsDeleted();
        }
    }

    public void resume() {
        setChangesAllowed(true);
        setAstroRewardsRequested(false);

        List<DBOrderItem> allItems = getItems();
        for (DBOrderItem orderItem : allItems) {
            orderItem.setOrder(this);
            orderItem.setTaxExempt(isTaxExempt());
            orderItem.resume();
        }

        List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            payment.setOrder(this);
        }

        // Copy actual tip amount into total tip amount
        tips = getTipAmount();

        DBWalkInCustomer.resumeWalkInCustomerForOrder(this);

        onOrderChanged();

        LogManager.log("Order resumed: %s", getDebugDescription());
    }

    public String getDuration() {
        java.util.Date createdOnJava = new java.util.Date(createdOn.getTime());
        java.util.Date finalizedDateJava = (finalizedDate != null) ? new java.util.Date(finalizedDate.getTime()) : new java.util.Date();

        int totalSeconds = (int) ((finalizedDateJava.getTime() - createdOnJava.getTime()) / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;

        List<String> result = new ArrayList<>();

        if (hours > 0) {
            result.add(String.format(Locale.US, "%d h", hours));
        }

        if (minutes > 0) {
            result.add(String.format(Locale.US, "%d min", minutes));
        }

        return TextUtils.join(" ", result);
    }

    private void updateCdpProgramDiscount() {
        if (!isFinalized()) {
            return;
        }

        if (getServiceFee() < getServiceDiscount()) {
            final double realDiscountAmount = Money.roundToCents(getServiceDiscount() - getServiceFee());

            final DBDiscount discount = new DBDiscount(realDiscountAmount, DBDiscount.AmountType.Amount,
                    LocalizationManager.getString(R.string.service_discount), "_ServiceFee_");

            this.discount = Money.roundToCents(this.discount + realDiscountAmount);
            this.total = Money.roundToCents(this.total - realDiscountAmount);

            double orderSubTotalExclTax = getSubTotalExclTax();
            double scaledItemDiscountSum = 0;

            for (int i = 0; i < getItems().size(); i++) {
                final DBOrderItem item = getItems().get(i);
                double scaledItemDiscount = Money.roundToCents(realDiscountAmount / orderSubTotalExclTax * item.getSubTotal());

                if (i == getItems().size() - 1) {
                    scaledItemDiscount = Money.roundToCents(realDiscountAmount - scaledItemDiscountSum);
                }

                item.discount = Money.roundToCents(item.discount + scaledItemDiscount);
                item.total = Money.roundToCents(item.total - scaledItemDiscount);
                item.setServiceDiscount(scaledItemDiscount);

                scaledItemDiscountSum = Money.roundToCents(scaledItemDiscountSum + scaledItemDiscount);

                item.saveWithRelations();

                DBOrderDiscount orderDiscount = item.getServiceOrderDiscount();
                if (orderDiscount == null) {
                    orderDiscount = new DBOrderDiscount(discount, item, this);
                }

                orderDiscount.amount = scaledItemDiscount;
                orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedAutomatically);
                orderDiscount.isDeleted = false;
                orderDiscount.saveWithRelations();
                LogManager.log("Additional order-level service discount applied to item: %s", item);
                LogManager.log("Real item discount: %s, new item total: %s", scaledItemDiscount, item.total);
            }

            super.saveWithRelations();
        }
    }

    private void checkoutAssociatedAppointments() {
        if (getAppointmentsToCheckout().isEmpty() || !isFinalized()) {
            return;
        }

        for (DBBooking booking : getAppointmentsToCheckout()) {
            booking.setOrder(this);
            booking.saveWithStatus(DBBooking.BookingStatus.CheckedOut);
            LocalSyncManager.getInstance().broadcastEntity(booking);
        }
        mAppointmentsToCheckout = null;

        WalkInAndBookingSyncManager.uploadBookingChanges();
        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
    }

    public void clearAssociatedAppointments() {
        for (DBBooking booking : getAppointmentsToCheckout()) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.saveWithoutRelations();
        }
        mAppointmentsToCheckout = null;
    }

    private void generateOrderTaxRecords() {
        final List<DBOrderTax> oldOrderTaxes = getOrderTaxes();
        for (DBOrderTax tax : oldOrderTaxes) {
            tax.markAsDeleted();
        }

        if (hasEbtPayments()) {
            fixTaxesForEbtItems();
        }

        mOrderTaxes = generateItemsTaxes(getItems(), oldOrderTaxes);

        double totalTaxSaved = 0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            totalTaxSaved = Money.roundToCents(totalTaxSaved + (!orderTax.isDeleted ? orderTax.amount : 0.0));
        }
        LogManager.log("Order taxes generated, total tax: %s", totalTaxSaved);
    }

    private void fixTaxesForEbtItems() {
        final List<DBPayment> ebtPayments = getEbtPayments();

        if (ebtPayments.isEmpty()) {
            return;
        }

        double totalCashPaid = 0;
        for (DBPayment ebtPayment : ebtPayments) {
            totalCashPaid = Money.add(totalCashPaid, ebtPayment.paymentAmount);
        }

        final List<DBOrderItem> ebtItems = getEbtItems();
        Collections.sort(ebtItems, new Comparator<DBOrderItem>() {
            @Override
            public int compare(DBOrderItem item1, DBOrderItem item2) {
                return Double.compare(item2.additionalTaxesValue, item1.additionalTaxesValue);
            }
        });

        for (DBOrderItem ebtOrderItem : ebtItems) {
            if (ebtOrderItem.getProductService() == null) {
                continue;
            }

            if (!(totalCashPaid >= ebtOrderItem.total)) {
                final double unpaidTotal = Money.subtract(ebtOrderItem.getTaxableAmount(), totalCashPaid);
                ebtOrderItem.recalculateTaxForAmount(unpaidTotal);
                break;
            }
            else {
                totalCashPaid = Money.subtract(totalCashPaid, ebtOrderItem.total);
                ebtOrderItem.setTaxExempt(true);
                ebtOrderItem.recalculateTax();
            }
        }
    }

    public static List<DBOrderTax> generateItemsTaxes(List<DBOrderItem> items, List<DBOrderTax> existingTaxes) {
        List<DBOrderTax> result = new ArrayList<>();

        if (existingTaxes != null) {
            result.addAll(existingTaxes);
        }

        if (items == null) {
            return result;
        }

        SparseArray<Double> itemIdToAmountMap = new SparseArray<>();
        DBOrder order = null;

        for (DBOrderItem item : items) {
            if (order == null) {
                order = item.getOrder();
            }

            final HashMap<String, String> amountByTaxMap = item.getAmountByTaxMap();
            if (amountByTaxMap == null) {
                continue;
            }

            for (Map.Entry<String, String> entry : amountByTaxMap.entrySet()) {
                Integer nextItemId = Integer.valueOf(entry.getKey());
                Double nextItemAmount = Double.valueOf(entry.getValue());

                Double amountForItemId = itemIdToAmountMap.get(nextItemId);
                if (amountForItemId == null) {
                    amountForItemId = 0.0;
                }
                nextItemAmount = Money.round(amountForItemId + nextItemAmount, 4);

                itemIdToAmountMap.put(nextItemId, nextItemAmount);
            }
        }

        for (int i = 0; i < itemIdToAmountMap.size(); i++) {
            final Integer nextItemId = itemIdToAmountMap.keyAt(i);
            final Double nextItemAmount = itemIdToAmountMap.get(nextItemId);

            DBOrderTax orderTax = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
                @Override
                public Boolean getItem(DBOrderTax item) {
                    return item.taxId.equals(nextItemId);
                }
            });

            if (orderTax == null) { // Tax was not in the list, create new
                orderTax = new DBOrderTax();
                orderTax.taxId = nextItemId;

                if (order != null) {
                    orderTax.setOrder(order);
                }

                DBTax tax = SyncableEntity.findById(DBTax.class, nextItemId);

                if (tax != null) {
                    orderTax.name = tax.name;
                    orderTax.rate = tax.rate;
                    orderTax.isTaxPercentage = tax.isTaxPercentage;
                    orderTax.taxType = tax.taxType;
                }

                result.add(orderTax);
            }

            orderTax.amount = nextItemAmount;
            orderTax.isDeleted = false;
        }

        // Round all taxes
        for (DBOrderTax orderTax : result) {
            orderTax.amount = Money.roundToCents(orderTax.amount);
        }

        return result;
    }

    @Override
    protected void onPermanentIdAssigned(Integer newId) {
        final Integer previousOrderId = newId;
        super.onPermanentIdAssigned(previousOrderId);

        final List<DBOrder> returns = getReturns();
        for (DBOrder returnedOrder : returns) {
            returnedOrder.previousOrderId = previousOrderId;
            returnedOrder.previousOrderMobileId = this.mobileId;
            returnedOrder.saveWithoutRelations();
        }

        final List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            payment.orderId = previousOrderId;
            payment.orderMobileId = this.mobileId;
            payment.saveWithoutRelations();
        }

        final List<DBOrderItem> items = new Select().from(DBOrderItem.class)
                .where("orderMobileId = ?", this.mobileId)
                .execute();
        for (DBOrderItem item : items) {
            item.orderId = previousOrderId;
            item.orderMobileId = this.mobileId;
            item.saveWithoutRelations();

            final List<DBOrderItemMenuModifier> menuModifiers = item.getMenuModifiers();
            for (DBOrderItemMenuModifier menuModifier : menuModifiers) {
                menuModifier.orderId = previousOrderId;
                menuModifier.orderMobileId = this.mobileId;
                menuModifier.saveWithoutRelations();
            }

            final DBMembershipActivation activation = item.getMembershipActivation();
            if (activation != null) {
                activation.orderId = previousOrderId;
                activation.saveWithoutRelations();
            }
        }

        final List<DBOrderTax> taxes = getOrderTaxes();
        for (DBOrderTax tax : taxes) {
            tax.orderId = previousOrderId;
            tax.orderMobileId = this.mobileId;
            tax.saveWithoutRelations();
        }

        final List<DBTip> tips = getTips();
        for (DBTip tip : tips) {
            tip.orderId = previousOrderId;
            tip.orderMobileId = this.mobileId;
            tip.saveWithoutRelations();
        }

        final List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
        for (DBOrderEmailReceipt emailReceipt : emailReceipts) {
            emailReceipt.orderId = previousOrderId;
            emailReceipt.orderMobileId = this.mobileId;
            emailReceipt.saveWithoutRelations();
        }

        final List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
        for (DBOrderSmsReceipt smsReceipt : smsReceipts) {
            smsReceipt.orderId = previousOrderId;
            smsReceipt.orderMobileId = this.mobileId;
            smsReceipt.saveWithoutRelations();
        }

        final List<DBOrderDiscount> orderDiscounts = getOrderDiscounts();
        for (DBOrderDiscount discount : orderDiscounts) {
            discount.orderId = previousOrderId;
            discount.orderMobileId = this.mobileId;
            discount.saveWithoutRelations();
        }

        for (DBBooking booking : getBookings()) {
            booking.setOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer walkInCustomer : getCheckIns()) {
            walkInCustomer.setOrder(this);
            walkInCustomer.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale : getCustomerSales()) {
            customerSale.setOrder(this);
            customerSale.saveWithoutRelations();
        }

        final List<DBVoidReport> voidReports = DBVoidReport.getAllWithEntityMobileId(0, this.mobileId);
        for (DBVoidReport report : voidReports) {
            report.entityId = previousOrderId;
            report.saveWithoutRelations();
        }
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        final Map<String, Object> map = super.toMapRepresentation();

        final DBCustomer customer = getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            map.put("customer", customer.toMapRepresentation(true));
        }

        final DBCreditCardToken creditCardToken = getCreditCardToken();
        if (creditCardToken != null) {
            map.put("creditCardToken", creditCardToken.toMapRepresentation());
        }

        List<Object> params = new ArrayList<>();

        final List<DBOrderItem> items = getItems();
        for (DBOrderItem item : items) {
            params.add(item.toMapRepresentation());
        }

        final List<DBOrderItem> voidedItems = getVoidedItems();
        for (DBOrderItem item : voidedItems) {
            params.add(item.toMapRepresentation());
        }

        map.put("items", params);

        params = new ArrayList<>();

        final List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            params.add(payment.toMapRepresentation());
        }

        map.put("payments", params);

        params = new ArrayList<>();

        final List<DBOrderTax> taxes = getOrderTaxes();
        for (DBOrderTax tax : taxes) {
            params.add(tax.toMapRepresentation());
        }

        map.put("orderTaxes", params);

        params = new ArrayList<>();

        final List<DBTip> tips = getTips();
        for (DBTip tip : tips) {
            params.add(tip.toMapRepresentation());
        }

        map.put("orderTips", params);

        return map;
    }

    public void setTax(ArrayList<? extends DBOrderItem.ItemTaxProvider> itemTaxes) {
        for (final DBOrderItem.ItemTaxProvider itemTax : itemTaxes) {
            final DBOrderItem item = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.mobileId.equals(itemTax.getId());
                }
            });
            if (item != null) {
                item.tax = itemTax.getTax() == null ? 0 : itemTax.getTax();
            }
        }

        onOrderChanged();

        mTaxCalculated = true;
    }

    private void recalculateDiscount() {
        if (isDisabled) {
            return;
        }

        mTaxCalculated = isTaxExempt();

        tryApplyAutomatedDiscounts();

        final List<DBOrderItem> items = getItems();

        //Check if any item fingerprint has been changed, if yes, we must recalculate the order discount.
        boolean needsRecalculation = false;
        for (DBOrderItem item: items) {
            if (item.isItemChanged() || item.isDiscountChanged() || item.isDiscountAmountChanged()) {
                item.recalculateItemLevelDiscounts();
                needsRecalculation = true;
            }
        }

        if (needsRecalculation || mDiscountsToApply.size() > 0) {
            List<DBDiscount> discountsToApply = mDiscountsToApply;
            if (discountsToApply.size() == 0) {
                discountsToApply = getAppliedDiscounts();
            }

            setPendingDiscounts(null);

            final LongSparseArray<Double> itemBaseSubTotals = new LongSparseArray<>();
            final LongSparseArray<Double> itemDiscountMap = new LongSparseArray<>();
            final LongSparseArray<Double> itemSubTotals = new LongSparseArray<>();
            for (DBOrderItem item : items) {
                final double itemSubTotal = Money.subtract(item.getSubTotal(), Money.add(item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically), item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem)));
                itemBaseSubTotals.append(item.mobileId, itemSubTotal);
                itemSubTotals.append(item.mobileId, itemSubTotal);
                itemDiscountMap.append(item.mobileId, 0.0);
            }

            LongSparseArray<Double> itemSubTotalsForPercentDiscount = itemBaseSubTotals;

            int discountIndex = 0;
            int orderDiscountIndex = 0;
            for (final DBDiscount discount : discountsToApply) {
                if (discount != null && discount.getAmountType() != null) {
                    final List<DBOrderItem> itemsWithNonZeroSubtotal = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem item) {
                            return item.isDiscountApplicable(discount)
                                    && itemSubTotalsForPercentDiscount.get(item.mobileId) != 0;
                        }
                    });
                    final double sumItemSubTotals = ListHelper.sumDouble(itemsWithNonZeroSubtotal, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                        @Override
                        public Double getItem(DBOrderItem item) {
                            return itemSubTotalsForPercentDiscount.get(item.mobileId);
                        }
                    });

                    if (itemsWithNonZeroSubtotal.size() == 0) { // No applicable item with a non-zero subtotal
                        addPendingDiscount(discount);
                        continue;
                    } else {
                        double discountSum = 0, regularDiscountAmount = 0, realDiscountAmount;
                        for (DBOrderItem item : items) {
                            if (ListHelper.containsLong(item.mobileId, itemsWithNonZeroSubtotal, new ListHelper.ItemDelegate<DBOrderItem, Long>() {
                                @Override
                                public Long getItem(DBOrderItem item) {
                                    return item.mobileId;
                                }
                            })) {

                                final double itemSubTotal = itemSubTotalsForPercentDiscount.get(item.mobileId);
                                final double nextItemSubTotal = itemSubTotals.get(item.mobileId);
                                final double itemDiscount = itemDiscountMap.get(item.mobileId);

                                switch (discount.getAmountType()) {
                                    case Percentage:
                                        regularDiscountAmount = DBDiscount.calculatePercentDiscountAmount(discount.amount, itemSubTotal);
                                        break;
                                    case PriceOverride: {
                                        double units = item.getUnits().isMeasurement() ? 1.0 : item.quantity;
                                        regularDiscountAmount = DBDiscount.calculatePriceOverrideDiscountAmount(discount.amount, units, itemSubTotal);
                                        break;
                                    }
                                    case CostPlus: {
                                        double itemCost = item.cost == null ? 0.0 : item.cost;
                                        regularDiscountAmount = DBDiscount.calculateCostPlusDiscountAmount(discount.amount, itemCost, item.quantity, itemSubTotal);
                                        break;
                                    }
                                    case Amount:
                                    case AmountPerItem:
                                        final boolean isLastItem = itemsWithNonZeroSubtotal.indexOf(item) == itemsWithNonZeroSubtotal.size() - 1;
                                        final double regularAmount = sumItemSubTotals == 0.0 ? 0 : Money.roundToCents(itemSubTotal / sumItemSubTotals * discount.amount);
                                        regularDiscountAmount = isLastItem ? Money.subtract(discount.amount, discountSum) : regularAmount;
                                        regularDiscountAmount = DBDiscount.calculateDiscountAmount(regularDiscountAmount * (discount.getAmountType() == DBDiscount.AmountType.Amount ? 1.0 : item.quantity), itemSubTotal);
                                        break;
                                    case Custom:
                                        regularDiscountAmount = DBDiscount.calculateCustomDiscountAmount(discount, item, item.quantity, itemSubTotal);
                                        break;
                                    default:
                                        regularDiscountAmount = 0.0;
                                        break;
                                }

                                realDiscountAmount = regularDiscountAmount;
                                if (Math.abs(itemDiscount + realDiscountAmount) > Math.abs(nextItemSubTotal)) {
                                    realDiscountAmount = Money.subtract(nextItemSubTotal, itemDiscount);
                                }

                                final double newDiscountSum = Money.add(itemDiscount, realDiscountAmount);
                                itemDiscountMap.append(item.mobileId, newDiscountSum);

                                final double newNextItemSubTotal = Money.subtract(itemSubTotal, realDiscountAmount);
                                itemSubTotalsForPercentDiscount.append(item.mobileId, newNextItemSubTotal);
                            } else {
                                realDiscountAmount = 0.0;
                            }

                            final DBOrderDiscount orderDiscount = DBOrderDiscount.getForOrder(discount, realDiscountAmount, item, this, orderDiscountIndex, discountIndex);
                            item.addOrderLevelDiscountToApply(orderDiscount);

                            discountSum = Money.add(realDiscountAmount, discountSum);
                        }
                    }
                }

                discountIndex++;
                orderDiscountIndex++;
            }
        }

        for (DBOrderItem item : items) {
            if (needsRecalculation || mDiscountsToApply.size() > 0) {
                // Apply the recalculated order level discounts
                item.applyOrderLevelDiscounts();
            }

            item.recalculateTotal();
        }

        mDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }
}
