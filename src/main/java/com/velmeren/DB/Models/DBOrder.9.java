package com.velmeren.DB.Models;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(id = "_id", name = "DBOrder")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column
    public Integer cashRegisterId;

    @Column
    public boolean isReturn;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public String finalizedDeviceId;

    @Column
    public double discount;

    @Column
    public double tax = 0;

    @Column
    public Integer orderSourceId;

    @Column
    public String firstSalesPersonName;

    @Column
    public double total = 0;

    // Order reference number, stored in the "tableNumber" column.
    @Column(name = "tableNumber")
    public String customReference;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    @Column
    public Date processingStartDate;

    @Column
    public Date processingEndDate;

    @Column
    public Date shippingDate;

    @Column
    public boolean isTipAdjusted;

    @Column
    public double balance = 0;

    private DBOrder mPreviousOrder;
    private List<DBPayment> mWebPaymentsToVoidOnRefund;

    public static class OrderRegisterInfo {
        public String _id;
        public String name;

        public OrderRegisterInfo() {
        }

        public OrderRegisterInfo(String name) {
            this.name = name;
            this._id = name;
        }

        public OrderRegisterInfo mapFromCursor(Cursor cursor) {
            this._id = cursor.getString(0);
            this.name = cursor.getString(1);
            return this;
        }

        @Override
        public String toString() {
            return this.name;
        }

        @Override
        public int hashCode() {
            return !TextUtils.isEmpty(this._id) ? this._id.hashCode() : 0;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o instanceof OrderRegisterInfo) {
                return this.hashCode() == o.hashCode();
            }
            return super.equals(o);
        }
    }

    public List<DBOrderItem.RestaurantOrderItem> getRestaurantOrderItems() {
        DBCompany company = DBCompany.currentCompany();
        List<DBOrderItem.RestaurantOrderItem> restaurantOrderItems = new ArrayList<>();
        if (company == null) {
            return restaurantOrderItems;
        }

        Map<Integer, List<DBOrderItem.RestaurantOrderItem>> sortedItems = new HashMap<>();
        List<DBOrderItem> modifiedItems = this.getItems();

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();

        // If order have assigned customer add him as owner of all items in check number 0
        DBCustomer orderCustomer = this.getCustomer();
        if (orderCustomer != null) {
            guestCustomer = orderCustomer;
        }

        // Add item for check number 0 to sort all items attached to the order
        sortedItems.put(0, new ArrayList<>());
        sortedItems.get(0).add(new DBOrderItem.RestaurantOrderItem(0, guestCustomer));

        for (DBOrderItem item : modifiedItems) {
            if (item.isDeleted) {
                continue;
            }
            Integer customerGroupNumber = item.customerGroupNumber;
            boolean hasAssignedCustomer = item.customerId != null || item.customerMobileId != null;

            // If customer or customer group not assigned, add this item to the check number 0 to sort all items attached to the order
            if (customerGroupNumber == 0 || !hasAssignedCustomer) {
                item.setCustomer(guestCustomer);
            }

            DBCustomer itemCustomer = item.getCustomer();

            if (!sortedItems.containsKey(customerGroupNumber)) {
                sortedItems.put(customerGroupNumber, new ArrayList<>());

                if (itemCustomer != null) {
                    sortedItems.get(customerGroupNumber).add(new DBOrderItem.RestaurantOrderItem(customerGroupNumber, itemCustomer));
                }
            }

            sortedItems.get(customerGroupNumber).add(new DBOrderItem.RestaurantOrderItem(customerGroupNumber, item));
        }

        for (List<DBOrderItem.RestaurantOrderItem> items : sortedItems.values()) {
            restaurantOrderItems.addAll(items);
        }

        return restaurantOrderItems;
    }

    @Override
    public String toString() {
        return String.format("%s%s%s:ref:%s:cr:%s:items:%s:disc:%s:tax:%s:total:%s",
                super.toString(),
                isFinalized() ? ":f" : "",
                !isChangesAllowed() ? ":cna" : "",
                getOrderReference(),
                cashRegisterId,
                getItems().size(),
                discount,
                getPreparedTaxTotal(),
                getTotal());
    }

    public String getDebugDescription() {
        double itemsDiscountSum = 0;
        double itemsTaxSum = 0;

        for (DBOrderTax item : getOrderTaxes()) {
            if (!item.isDeleted) {
                itemsTaxSum = Money.add(itemsTaxSum, item.amount);
            }
        }

        for (DBOrderDiscount item : getOrderDiscounts()) {
            if (!item.isDeleted) {
                itemsDiscountSum = Money.add(itemsDiscountSum, item.amount);
            }
        }

        return String.format("%s:subtotal:%s:tip:%s:taxOn:%s:tax:%s:dbTax:%s:automationOn:%s:discount:%s:dbDiscount:%s",
                this.toString(),
                getSubTotalExclTax(),
                getTipAmount(),
                !isTaxExempt,
                getTaxAmount(),
                itemsTaxSum,
                !isDiscountsAutomationDisabled,
                getDiscount(),
                itemsDiscountSum);
    }

    public String getLineItemsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (DBOrderItem item : getItems()) {
            sb.append(item.toString(level));
            sb.append("\r\n");
        }
        return sb.toString().trim();
    }

    public String getTotalsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (OrderTotal total : getOrderTotals()) {
            sb.append(total.toString(level));
            sb.append("\r\n");
        }
        return sb.toString().trim();
    }

    public int getItemsAbsCount() {
        return ListHelper.sumInt(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem model) {
                return model.getDisplayUnits().isEmpty() ? (int) Math.abs(model.quantity) : 1;
            }
        });
    }

    private void updateFirstSalesPersonName() {
        for (DBOrderItem item : getItems()) {
            if (!item.isService) {
                continue;
            }
            DBEmployee salesPerson = item.getSalesPerson();
            if (salesPerson != null) {
                this.firstSalesPersonName = salesPerson.getFirstNameWithLastInitial();
                break;
            }
        }
    }

    public List<DBPayment> getWebPaymentsToVoidOnRefund() {
        if (mWebPaymentsToVoidOnRefund != null) return mWebPaymentsToVoidOnRefund;

        mWebPaymentsToVoidOnRefund = new ArrayList<>();

        for (DBPayment payment : getPayments()) {
            WebPaymentTask.WebPaymentType paymentType = payment.getWebPaymentType();
            boolean isWebPayment = paymentType != null && (paymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints ||
                    paymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard);
            if (isWebPayment) {
                DBPayment voidPayment = new DBPayment();
                voidPayment.paymentAmount = payment.paymentAmount;
                voidPayment.approvedAmount = payment.getApprovedAmount();
                voidPayment.paymentMethodId = payment.paymentMethodId;
                voidPayment.customAttributes = payment.customAttributes;
                voidPayment.externalTransactionData = payment.externalTransactionData;
                voidPayment.setIsVoid(true);
                // Generate description for Synergy void payment.
                voidPayment.paymentDescription = String.format("%s %s", payment.getMethodName(), LocalizationManager.getString(R.string.will_be_voided_suffix));

                mWebPaymentsToVoidOnRefund.add(voidPayment);
            }
        }

        return mWebPaymentsToVoidOnRefund;
    }

    private static String localOrdersWithUnadjustedTipPredicate() {
        return String.format("isTipAdjusted = 0 and isOnHold = 0 and isDeleted = 0 and id is null and (exists(select * from DBPayment where paymentMethodId in (%s) and orderMobileId = DBOrder.mobileId)" +
                        "or balance > 0) and finalizedDeviceId = '%s'",
                ListHelper.join(
                        ListHelper.select(PaymentMethod.Type.tipAdjustableTypes(), new ListHelper.ItemDelegate<PaymentMethod.Type, Integer>() {
                            @Override
                            public Integer getItem(PaymentMethod.Type type) {
                                return type.getId();
                            }
                        })),
                ICDevice.getDeviceId());
    }

    public static boolean anyLocalWithUnadjustedTip() {
        return new Select().from(DBOrder.class)
                .where(localOrdersWithUnadjustedTipPredicate())
                .exists();
    }

    public boolean isTipAdjustable() {
        return isComplete()
                && id == null
                && !isTipAdjusted
                && (hasTipAdjustablePayments() || balance > 0);
    }

    /**
     * Method is validating order based on EBT restrictions.
     * Return true if there is no possibility of having the order with positive (normal) and negative (returned)
     * quantities of items with ebtQualified == true
     *
     * @return true if there is no possibility of having the order with positive (normal) and negative (returned) quantities of items with ebtQualified == true
     */
    public boolean validateEbtRestrictions() {
        boolean hasEbtQualifiedItem = false;
        int givenItemsCount = 0;
        int returnedItemsCount = 0;

        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (productService == null) {
                continue;
            }
            boolean ebtQualified = productService.ebtQualified;

            if (ebtQualified) {
                hasEbtQualifiedItem = true;
            }
            if (item.quantity > 0) {
                ++givenItemsCount;
            } else {
                ++returnedItemsCount;
            }
        }

        return !hasEbtQualifiedItem || givenItemsCount <= 0 || returnedItemsCount <= 0;
    }

    public static List<OrderRegisterInfo> getAvailableRegisters() {
        Cursor cursor = getAvailableRegistersCursor();
        List<OrderRegisterInfo> result = ListHelper.processCursor(OrderRegisterInfo.class, cursor, new ListHelper.ICursorMapper<OrderRegisterInfo>() {
            @Override
            public void mapEntity(OrderRegisterInfo result, Cursor cursor1) {
                result.mapFromCursor(cursor1);
            }
        });

        OrderRegisterInfo unnamedCashRegisterInfo = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo cashRegisterInfo) {
                return TextUtils.isEmpty(cashRegisterInfo.name);
            }
        });

        if (unnamedCashRegisterInfo != null) {
            unnamedCashRegisterInfo.name = "Unknown";
        }

        final String currentRegisterName = ICDevice.getUserDefinedName();

        OrderRegisterInfo registerInfo = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo r) {
                return r.name.equals(currentRegisterName);
            }
        });

        if (registerInfo == null) {
            int position = unnamedCashRegisterInfo == null ? 0 : 1;
            result.add(position, new OrderRegisterInfo(currentRegisterName));
        }

        return result;
    }

    public static Cursor getAvailableRegistersCursor() {
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        String query = getAvailableRegistersQuery();
        return database.rawQuery(query, null);
    }

    private static String getAvailableRegistersQuery() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT DISTINCT O.[registerName] _id, O.[registerName] name ");
        query.append("FROM [DBOrder] O");

        query.append(" ORDER BY O.[registerName]");

        return query.toString();
    }

    public boolean isPrintableInFuture() {
        boolean canHaveProcessingDate = getShippingOption().isPreparable();
        if (!canHaveProcessingDate) {
            return false;
        }

        Date targetDate = (processingStartDate != null) ? processingStartDate : shippingDate;
        return targetDate == null || targetDate.getTime() > DateUtil.now().getTime();
    }

    public void updateRelatedTablesStatus(DBRestaurantObject.Status newStatus) {
        List<DBRestaurantObject> relatedTables = DBRestaurantObject.findAllWithOrder(this);

        if (relatedTables == null || relatedTables.isEmpty()) {
            return;
        }

        for (DBRestaurantObject relatedTable : relatedTables) {
            if (newStatus == DBRestaurantObject.Status.Available) {
                relatedTable.setOrder(null);
            }
            relatedTable.setStatus(newStatus);
            relatedTable.saveWithoutRelations();

            LocalSyncManager.getInstance().broadcastEntity(relatedTable);
        }

        IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
    }

    public DBOrder getPreviousOrder() {
        if (mPreviousOrder == null
                && isReturn
                && (previousOrderId != null || previousOrderMobileId != null)) {
            mPreviousOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);
        }
        return mPreviousOrder;
    }

    public List<DBPayment> getPreviousOrderPayments(PaymentMethod.Type type, Integer creditCardProviderId, DBPayment.PaymentStatus paymentStatus) {
        DBOrder previousOrder = getPreviousOrder();
        if (previousOrder == null) {
            return new ArrayList<>();
        }

        return ListHelper.filter(previousOrder.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment dbPayment) {
                boolean result = dbPayment.getPaymentType() == type && !dbPayment.isDeleted;
                if (creditCardProviderId != null) {
                    result &= creditCardProviderId.equals(dbPayment.creditCardProviderId);
                }
                if (paymentStatus != null) {
                    result &= (paymentStatus.id == dbPayment.paymentStatusId.intValue());
                }
                return result;
            }
        });
    }

    public DBPayment getPreviousOrderPaymentWithMaxAmount(PaymentMethod.Type type, Integer creditCardProviderId, DBPayment.PaymentStatus paymentStatus) {
        List<DBPayment> payments = getPreviousOrderPayments(type, creditCardProviderId, paymentStatus);
        if (payments.isEmpty()) {
            return null;
        }

        double maxAmount = Double.MIN_NORMAL;
        DBPayment resultPayment = null;

        for (DBPayment payment : payments) {
            if (payment.paymentAmount > maxAmount) {
                maxAmount = payment.paymentAmount;
                resultPayment = payment;
            }
        }

        return resultPayment;
    }

    public double getPreviousOrderPaymentsAmount(PaymentMethod.Type type) {
        List<DBPayment> previousOrderPayments = getPreviousOrderPayments(type, null, null);
        if (previousOrderPayments.isEmpty()) {
            return 0;
        }
        return ListHelper.sumDouble(previousOrderPayments, new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment dbPayment) {
                return dbPayment.paymentAmount;
            }
        });
    }

    public void updateOrderShippingDetails(UpdateShippingDetailsTask.RequestData requestData) {
        Shipping.Status shippingStatus = getShippingStatus();
        Shipping.Status newShippingStatus = shippingStatus;
        if (requestData.getShippingStatusId() != null) {
            newShippingStatus = Shipping.Status.withId(requestData.getShippingStatusId());
            setShippingStatus(newShippingStatus);
        }
        if (requestData.getShippingDate() != null) {
            // For future orders we should move both processing start and processing end dates accordingly
            // to the shipping date.
            // When processing dates are empty, just set shipping date.
            // E.g. Shipping date was 5am.
            // The first time this method is called it changes the date to 6am.
            // Processing dates should be also changed to 5:30 and 6:30 accordingly.
            // Then user triggers shipping change form again changing the time to 7am.
            // In this case - 6:30 and 7:30 should be set.
            Date currentShipDate = this.shippingDate;
            Date newShipDate = requestData.getShippingDate();

            long shiftTimeMillis = 0;
            if (currentShipDate != null) {
                shiftTimeMillis = newShipDate.getTime() - currentShipDate.getTime();
            }

            Date newProcessingStartDate = this.processingStartDate;
            if (this.processingStartDate != null && shiftTimeMillis != 0) {
                newProcessingStartDate = new Date(this.processingStartDate.getTime() + shiftTimeMillis);
            }

            Date newProcessingEndDate = this.processingEndDate;
            if (this.processingEndDate != null && shiftTimeMillis != 0) {
                newProcessingEndDate = new Date(this.processingEndDate.getTime() + shiftTimeMillis);
            }

            setShippingDates(newShipDate, newProcessingStartDate, newProcessingEndDate);
        }
        if (requestData.getDeliveryProviderId() != null) {
            setDeliveryProviderId(requestData.getDeliveryProviderId());
        }
        if (requestData.getDeliveryEmployeeId() != null) {
            setDeliveryEmployeeId(requestData.getDeliveryEmployeeId());
        }
        if (!TextUtils.isEmpty(requestData.getNotes())) {
            String existingNotes = getOrderNotes();
            String newNotes = "";
            if (existingNotes != null) {
                newNotes += existingNotes;
            }

            String shippingNotesFormat = LocalizationManager.getString(R.string.shipping_notes_header);
            if (shippingStatus.getId() != newShippingStatus.getId()) {
                shippingNotesFormat = LocalizationManager.getString(R.string.shipping_notes_with_status_format, shippingStatus, newShippingStatus);
            }
            newNotes += !TextUtils.isEmpty(newNotes) ? "\n" + shippingNotesFormat : shippingNotesFormat;

            newNotes += requestData.getNotes();
            setOrderNotes(newNotes);
        }
    }

    public DBOrder createRefundOrder() {
        DBOrder newOrder = DBOrder.createEmptyRestaurantOrder();
        newOrder.isReturn = true;
        newOrder.previousOrderId = this.id;
        newOrder.previousOrderMobileId = this.mobileId;
        newOrder.customReference = this.customReference;
        newOrder.orderSourceId = this.orderSourceId;

        DBCustomer currentCustomer = this.getCustomer();
        if (currentCustomer != null) {
            newOrder.setCustomer(currentCustomer);
        }

        DBOrderType orderType = this.getOrderType();
        if (orderType != null) {
            newOrder.setOrderType(orderType);
        }

        boolean refundAllOrder = true; // item quantities match current order
        double refundItemsDiscountSum = 0.0;

        for (DBOrderItem orderItem : this.getItems()) {
            DBOrderItem newItem = orderItem.createRefundOrderItem(newOrder);
            if (newItem == null) {
                refundAllOrder = false;
                continue;
            }

            if (orderItem.quantity != Math.abs(newItem.quantity)) {
                refundAllOrder = false;
            }

            newItem.additionalTaxes = orderItem.additionalTaxes;
            newItem.additionalTaxesValue = orderItem.additionalTaxesValue;

            try {
                newOrder.addItem(newItem);
            } catch (Exception e) {
                LogManager.log(e);
                continue;
            }

            refundItemsDiscountSum += orderItem.getDiscountAmount();
        }

        if (Double.compare(Math.abs(this.discount), Math.abs(refundItemsDiscountSum)) != 0) {
            newOrder.discount = this.discount;
        }

        List<DBTip> tips = new ArrayList<>();
        for (DBTip tip : this.getTips()) {
            DBTip newTip = new DBTip(newOrder, tip);
            tips.add(newTip);
        }
        if (!tips.isEmpty()) {
            newOrder.setTips(tips);
        }

        // Copy the LevelUp transaction to the refund order
        OrderCustomAttributes customAttributes = newOrder.getCustomAttributes();
        customAttributes.levelUpTransaction = this.getCustomAttributes().levelUpTransaction;

        newOrder.onOrderChanged();

        if (!refundAllOrder) {
            return newOrder;
        }

        // If order total and newOrder total are different, manually adjust total for newOrder
        double totalDiff = Money.add(newOrder.total, this.total);
        if (totalDiff != 0 && !newOrder.getItems().isEmpty()) {
            // Find the order item with the highest total
            // to apply the total diff between this order and newOrder
            DBOrderItem referenceItem = null;
            for (DBOrderItem item : newOrder.getItems()) {
                if (referenceItem != null && !(referenceItem.total < item.total)) {
                    continue;
                }
                referenceItem = item;
            }

            // Apply total diff to the reference item
            if (referenceItem != null) {
                referenceItem.total = Money.subtract(referenceItem.total, totalDiff);
            }

            // The refund total mirrors the total of this order
            newOrder.total = -this.total;
        }

        return newOrder;
    }

    public boolean isFinalizedOnThisDevice() {
        if (TextUtils.isEmpty(this.finalizedDeviceId)) {
            return false;
        }
        return this.finalizedDeviceId.equals(ICDevice.getDeviceId()) || this.finalizedDeviceId.equals(ICDevice.getMacAddress());
    }

    public static List<Class<? extends OrderChildObject>> getChildClasses() {
        return Arrays.asList(
                DBPayment.class,
                DBOrderTax.class,
                DBOrderItem.class,
                DBOrderEmailReceipt.class,
                DBOrderSmsReceipt.class,
                DBOrderDiscount.class,
                DBTip.class,
                DBOrderItemMenuModifier.class
        );
    }

    public double getReturnedBalanceAmount() {
        double returnedBalance = 0.0;
        for (DBOrder order : getReturns()) {
            returnedBalance = returnedBalance + order.balance;
        }
        returnedBalance *= -1;
        return Money.roundToCents(returnedBalance);
    }

    public boolean isDebtCovered() {
        return getReturnedBalanceAmount() >= balance;
    }

    public Map<DBProductService, Integer> getSpecialReceipts() {
        Map<DBProductService, Integer> result = new HashMap<>();
        int ticketsPrinted = 0;
        for (DBOrderItem item : getItems()) {
            List<TeeSheetCustomer> teeSheetCustomers = item.getCustomAttributes().teeSheetCustomersInfo;
            if (teeSheetCustomers != null) {
                ticketsPrinted += teeSheetCustomers.size();
            }
            List<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns = item.getCustomAttributes().ezTeeProCheckIns;
            if (ezTeeProCheckIns != null) {
                ticketsPrinted += ezTeeProCheckIns.size();
            }
            if (ticketsPrinted > 8) {
                // too many tee sheet tickets: no special receipts at all
                result.clear();
                return result;
            }
            DBProductService productService = item.getProductService();
            if (productService != null && !TextUtils.isEmpty(productService.specialReceiptText)) {
                Integer count = result.get(productService);
                if (count == null) {
                    count = 0;
                }
                result.put(productService, count + (int) item.quantity);
            }
        }

        return result;
    }

    public DBExternalMapping getExternalMapping(int connectionType) {
        return new Select()
                .from(DBExternalMapping.class)
                .where("entityId = ?", id)
                .and("entityType = ?", 14)
                .and("connectionType = ?", connectionType)
                .executeSingle();
    }
}
