package com.velmeren.DB.Models;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column
    public Integer orderSourceId;

    @Column
    public boolean isReturn;

    @Column(name = "previousOrderId")
    public Integer previousOrderId;

    @Column(name = "previousOrderMobileId")
    public Long previousOrderMobileId;

    @Column
    public String customAttributes;

    @Column
    public boolean hasOfflinePayments;

    @Column
    public Integer companyId;

    @Column
    public boolean isOnHold;

    @Column
    public Date createdOn;

    @Column
    public Integer salesPersonId;

    @Column
    public Date lastPutOnHoldDate;

    @Column
    public double subtotalExclTax = 0.0;

    @Column
    public double discount;

    @Column
    public double tax = 0.0;

    @Column
    public double taxes = 0.0;

    @Column
    public double tips = 0.0;

    @Column
    public double total = 0.0;

    @Column
    public double balance = 0.0;

    @Column
    public Integer kioskDeviceId;

    @Column
    public double earnedRewardPoints;

    @Column
    public boolean isPaymentsSplitted;

    public boolean isAdditionalPayment = false;

    @Column
    public Date nextPaymentDate;

    // Set when the order is finalized: the date and the device that finalized it.
    @Column
    public Date finalizedDate;
    @Column(name = "finalizedDeviceId")
    public String finalizedDeviceId;
    @Column(name = "finalizedDeviceName")
    public String finalizedDeviceName;
    @Column(name = "finalizedRegisterName")
    public String finalizedRegisterName;

    private OrderCustomAttributes mCustomAttributesCache;

    public void prepareTotals() {
        LogManager.log("Start prepare totals: %s", this);
        LogManager.log("Order totals BEFORE: total:%s, subtotal:%s, discount:%s, tax:%s, tip:%s",
            this.total, this.subtotalExclTax, this.discount, this.getPreparedTaxTotal(), this.tips);

        this.subtotalExclTax = this.getSubTotalExclTax();
        this.discount = this.getDiscount();
        this.total = this.calculateTotal(true);

        LogManager.log("Order totals AFTER: total:%s, subtotal:%s, discount:%s, tax:%s, taxes:%s tip:%s",
            this.total, this.subtotalExclTax, this.discount, this.tax, this.taxes, this.tips);
        LogManager.log("End prepare totals: %s", this);
    }

    private double calculateTotal(boolean includeTips) {
        this.setPreparedTaxTotal(this.getTaxAmount());
        return this.getTotal(includeTips);
    }

    public double getTotal(boolean includeTips) {
        return Money.roundToCents(subtotalExclTax - discount + tax + taxes + (includeTips ? tips : 0));
    }

    public void setKioskDeviceId(Integer kioskDeviceId) {
        this.kioskDeviceId = kioskDeviceId;
    }

    public boolean isComplete() {
        return isFinalized() || (getTotalToPay() == 0 && !getPayments().isEmpty() && !hasUnprocessedGiftCards());
    }

    public boolean isFinalized() {
        return finalizedDate != null || SyncableEntity.isValidEntityId(id);
    }

    private void saveNewCustomerInfoIfNeeded() {
        if (!DBCustomer.isValidCustomer(getCustomer()) && (getCustomerInfo() == null)) {
            List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
            List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
            List<DBPayment> ccPayments = getIntegratedCardPayments();

            if (!emailReceipts.isEmpty() || !smsReceipts.isEmpty() || !ccPayments.isEmpty()) {
                OrderCustomerInfo customerInfo = new OrderCustomerInfo();
                boolean shouldSaveNewCustomer = false;
                if (!emailReceipts.isEmpty()) {
                    customerInfo.email = getOrderEmailReceipts().get(0).toEmail;
                    shouldSaveNewCustomer = true;
                }
                if (!smsReceipts.isEmpty()) {
                    customerInfo.cellPhone = getOrderSmsReceipts().get(0).phoneNumber;
                    shouldSaveNewCustomer = true;
                }
                if (ccPayments.size() == 1) {
                    String cardholderName = ccPayments.get(0).getPaymentTransactionInfo().mCardHolderName;

                    if (!TextUtils.isEmpty(cardholderName)) {
                        // Card holder names come as "LAST/FIRST"
                        String[] parts = cardholderName.split("/");
                        if (parts.length > 1) {
                            customerInfo.firstName = parts[1];
                            customerInfo.lastName = parts[0];
                        } else {
                            customerInfo.firstName = cardholderName;
                        }

                        shouldSaveNewCustomer = true;
                    }
                }
                if (shouldSaveNewCustomer) {
                    setCustomerInfo(customerInfo);
                }
            }
        }
    }

    public void finalizeAndSave() {
        if(!finalizeOrder()){
            return;
        }

        this.setOnHold(false, false);
        this.setCashRegister(DBCashRegister.getActiveCashRegister());

        List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            if (payment.paymentAmount > 0 && payment.paymentStatusId == DBPayment.PaymentStatus.REFUNDED.id) {
                payment.paymentAmount = Money.roundToCents(payment.paymentAmount * -1);
            }
        }

        createdOn = payments.isEmpty() ? finalizedDate : payments.get(0).createdOn;

        saveWithRelations();
    }

    private boolean finalizeOrder() {
        setChangesAllowed(false);

        if (isFinalized()) {
            LogManager.log("WARNING: Attempting to finalize order that has already been finalized!");
            LogManager.log("Order details: %s", getDebugDescription());
            return false;
        }

        saveNewCustomerInfoIfNeeded();

        finalizedDate = DateUtil.sqlNow();
        finalizedDeviceId = ICDevice.getDeviceId();
        finalizedDeviceName = ICDevice.getDeviceName();
        finalizedRegisterName = ICDevice.getUserDefinedName();

        if (orderSourceId == null) {
            orderSourceId = OrderSource.AndroidPos.getId();
        }

        if (isOnHold()) {
            setOnHoldDate(finalizedDate);
            lastPutOnHoldDate = null;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        DBCompany.PayLaterBehavior payLaterBehavior =
            (currentCompany == null ? DBCompany.PayLaterBehavior.AddToOriginalTicket : DBCompany.PayLaterBehavior.fromId(currentCompany.payLaterBehavior));

        DBOrder parentOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);

        double paidAmount = 0;

        assignTipsFromPayments(getPaymentsWithTips());

        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                paidAmount = Money.add(paidAmount, payment.paymentAmount);
            }
        }

        if (isAdditionalPayment && payLaterBehavior == DBCompany.PayLaterBehavior.AddToOriginalTicket) {
            if (parentOrder != null) {
                List<DBPayment> parentPayments = new ArrayList<>();
                for (DBPayment payment : getPayments()) {
                    if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                        payment.setAccountReceivable(true);
                        payment.setOrder(parentOrder);
                        payment.markAsInserted();

                        parentPayments.add(payment);
                    }
                }

                getPayments().clear();

                parentOrder.getPayments().addAll(parentPayments);

                deleteWithRelations();

                removeFromCacheWithRelations();

                LogManager.log("Order finalized: %s", parentOrder);
            }
        } else {
            markAsInserted();

            getCustomAttributes().accountReceivable = balance > 0;
            salesPersonId = UserSession.getInstance().getCurrentUserId();

            List<DBOrderItem> prepaidPackageItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.isPrepaidPackageRedemption();
                }
            });


            if (prepaidPackageItems.size() > 0) {
                for (DBOrderItem prepaidPackageItem : prepaidPackageItems) {
                    DBOrderPackageItem orderPackageItem = prepaidPackageItem.getOrderPackageItem();
                    if (orderPackageItem != null) {
                        orderPackageItem.quantity = Money.subtract(orderPackageItem.quantity, prepaidPackageItem.redemptionQuantity);
                        orderPackageItem.saveWithoutRelations();
                    }
                }
            }

            if (isPaymentsSplitted) {
                Calendar calendar = Calendar.getInstance();
                if (currentCompany != null && currentCompany.getMerchantType() == DBCompany.MerchantType.PayPal) {
                    calendar.add(Calendar.MINUTE, 10);
                } else {
                    calendar.add(Calendar.MONTH, 1);
                }
                nextPaymentDate = new Date(calendar.getTimeInMillis());
            }

            if (!isAdditionalPayment) {
                earnedRewardPoints = getEstimatedRewardPoints();
            }

            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    if (!isAdditionalPayment) {
                        balance = Money.add(balance, payment.paymentAmount);
                    } else {
                        total = Money.subtract(total, payment.paymentAmount);
                        subtotalExclTax = total;
                    }

                    payment.deleteWithRelations();
                }

                if(isAdditionalPayment){
                    payment.originalOrderId = previousOrderId;
                    payment.originalOrderMobileId = previousOrderMobileId;
                }
            }

            for (DBOrderItem item : getItems()) {
                item.removeReservedDiscounts();
                item.actionsRequired = false;

                if (isAdditionalPayment) {
                    item.deleteWithRelations();
                } else {
                    item.price = item.getPriceWithAttributes();

                    if (!item.isReturn()) {
                        item.cost = item.getCostWithIngredients();
                    }

                    item.completeMembershipActivationIfNeeded();
                    item.reserveQuantityIfNeeded();
                }
            }

            for (DBOrderTax orderTax : getOrderTaxes()) {
                if (orderTax.isDeleted) {
                    orderTax.deleteWithRelations();
                }
            }

            for (DBPayment payment : getPayments()) {
                payment.setIsVoid(false);
            }

            generateCustomerSalesIfNeeded();

            updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

            hasOfflinePayments = hasOfflinePayments();

            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", this);
        }

        updateShippingInfo();

        if(null != parentOrder && isAdditionalPayment) {
            parentOrder.balance = Money.subtract(parentOrder.balance, paidAmount);
            parentOrder.markAsUpdated();
            parentOrder.saveWithRelations();
            parentOrder.removeFromCacheWithRelations();
        }

        return true;
    }

    private void generateCustomerSalesIfNeeded() {
        LogManager.log("Starting customer sales generation for order #%d", mobileId);

        DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            LogManager.log("Customer sales generation skipped: customer is null or guest");
            return;
        }

        final List<DBOrderItem> items = getItems();

        if (items.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no order items");
            return;
        }

        List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts(DBDiscount.AutomationType.ProductBundle);

        if (discounts.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no frequent feeder programs found");
            return;
        }

        for (DBDiscount discount : discounts) {
            StringBuilder log = new StringBuilder(String.format("Discount: %s. ", discount.couponCode));

            List<DBDiscountAppliedToProductService> products = discount.getAppliedProducts();

            if (products.isEmpty()) {
                log.append("No products - skipping");
                LogManager.log(log.toString());
                continue;
            }

            for (final DBDiscountAppliedToProductService product : products) {
                log.append(String.format("Product: %s, ", product.productSku));

                List<DBOrderItem> affectedItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return product.productId.equals(item.productId);
                    }
                });

                if (affectedItems.isEmpty()) {
                    log.append("no items - skipping. ");
                    continue;
                }

                log.append(String.format("items found: %s. ", affectedItems.size()));

                for (DBOrderItem affectedItem : affectedItems) {
                    DBCustomerSale existingSale = new Select()
                            .from(DBCustomerSale.class)
                            .where("orderItemMobileId = ?", affectedItem.mobileId)
                            .and("customerMobileId = ?", customer.mobileId)
                            .and("discountId = ?", discount.id)
                            .executeSingle();

                    if (existingSale != null) {
                        log.append(String.format("Item: %s - duplicate", affectedItem.mobileId));
                        continue;
                    }

                    DBCustomerSale sale = new DBCustomerSale();
                    sale.setOrder(this);
                    sale.setOrderItem(affectedItem);
                    sale.setCustomer(customer);

                    sale.productId = affectedItem.productId;
                    sale.sku = affectedItem.sku;
                    sale.quantity = affectedItem.quantity;
                    sale.companyId = this.companyId;
                    sale.discountId = discount.id;
                    sale.discountCode = discount.couponCode;
                    sale.saveWithRelations();

                    log.append(String.format("Item: %s - created", affectedItem.mobileId));
                }
            }

            LogManager.log(log.toString());
        }

        LogManager.log("Customer sales generation finished");
    }

    public static class DeliveryFeeInfo {
        public String sku;
        public String name;
        public double amount;
    }

    public void applyCreditCardToken(DBCreditCardToken creditCardToken) {
        for (DBOrderItem item : getItems()) {
            DBMembershipActivation membershipActivation = item.getMembershipActivation();
            if (membershipActivation != null && !isValidEntityId(membershipActivation.creditCardTokenMobileId) && !isValidEntityId(membershipActivation.creditCardTokenId)) {
                membershipActivation.creditCardTokenMobileId = creditCardToken.mobileId;
                membershipActivation.creditCardTokenId = creditCardToken.id;
            }
        }
    }

    public DBOrderItem getDeliveryFeeItem() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.itemSource == DBOrderItem.ItemSource.DeliveryFee.getValue();
            }
        });
    }

    public void applyDeliveryFee(DeliveryFeeInfo feeInfo) throws Exception {
        DBOrderItem orderItem = getDeliveryFeeItem();

        if (feeInfo != null && feeInfo.amount != 0) {
            if (orderItem == null) {
                DBProductService deliveryFeeProduct = DBProductService.findBySku(feeInfo.sku, null);
                if (deliveryFeeProduct == null) {
                    throw new Exception(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), feeInfo.sku));
                }

                orderItem = addProductService(deliveryFeeProduct, false, false);
                orderItem.name = feeInfo.name;
                orderItem.itemSource = DBOrderItem.ItemSource.DeliveryFee.getValue();
                orderItem.setMenuModifiersItems(new HashMap<>());
                addItem(orderItem, getItems().size(), false);
            }

            orderItem.price = feeInfo.amount;

            orderItem.onItemChanged();
            onOrderChanged();
        } else if (orderItem != null) {
            removeItem(orderItem);
        }
    }

    public boolean anyMembershipItems() {
        final List<DBOrderItem> items = getItems();

        for (DBOrderItem orderItem : items) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    public boolean anyMembershipWithRenewItems() {
        if (!anyMembershipItems()) {
            return false;
        }

        final List<DBOrderItem> items = getItems();

        for (DBOrderItem orderItem : items) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {

                boolean payedMultipleTermInFull = false;
                if (!productService.rmptChargeInFull && orderItem.getCustomAttributes().membershipTerm > 1) {
                    payedMultipleTermInFull = true;
                }

                boolean autoRenew = productService.rmptAutoRenew;

                if (payedMultipleTermInFull || autoRenew) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    private void broadcastEvent(String eventName) {
        Intent orderSavedEvent = new Intent(eventName);
        orderSavedEvent.putExtra("ORDER_KEY", this);
        BroadcastManager.sendBroadcast(orderSavedEvent);
    }

    @Override
    public boolean saveWithoutRelations() {
        if (mCustomAttributesCache != null) {
            customAttributes = mCustomAttributesCache.toJson();
        }
        reloadCustomAttributes();
        return super.saveWithoutRelations();
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        // The legacy "tableNumber" key is mapped to "customReference"
        if (json.has("tableNumber")) {
            try {
                json.putOpt("customReference", json.isNull("tableNumber") ? null : json.optString("tableNumber"));
                json.remove("tableNumber");
            } catch (JSONException ignored) {
            }
        }

        String prevCustomAttributes = customAttributes;

        super.mapPropertyValuesFromJSON(json);

        if (!Objects.equals(customAttributes, prevCustomAttributes)) {
            reloadCustomAttributes();
        }
    }

    @Override
    public boolean saveWithRelations() {
        ActiveAndroid.beginTransaction();

        try {
            getCustomAttributes().customerInfo = getCustomerInfo();

            generateOrderReferenceIfNeeded();

            super.saveWithRelations();

            final List<DBOrderItem> orderItems = getItems();

            int itemsCount = orderItems.size();
            if (itemsCount > 0) {
                LogManager.log("Saving items: %d", itemsCount);
            }

            for (DBOrderItem orderItem : orderItems) {
                orderItem.setOrder(this);
                orderItem.saveWithRelations();
            }

            List<DBPayment> payments = getPayments();
            int paymentsCount = payments.size();
            if (paymentsCount > 0) {
                LogManager.log("Saving payments: %d", paymentsCount);
            }

            for (DBPayment payment : payments) {
                payment.setOrder(this);
                payment.saveWithRelations();
            }

            List<DBTip> tips = getTips();
            int tipsCount = tips.size();
            if (tipsCount > 0) {
                LogManager.log("Saving tips: %d", tipsCount);
            }

            for (DBTip tip : tips) {
                tip.setOrder(this);
                tip.saveWithRelations();
            }

            List<DBOrderTax> taxes = getOrderTaxes();
            int taxesCount = taxes.size();
            if (taxesCount > 0) {
                LogManager.log("Saving order taxes: %d", taxesCount);
            }

            for (DBOrderTax orderTax : taxes) {
                orderTax.setOrder(this);
                orderTax.saveWithRelations();
            }

            LogManager.log("Updating CDP program discount...");
            updateCdpProgramDiscount();

            LogManager.log("Updating the first sales person name...");
            updateFirstSalesPersonName();

            LogManager.log("Processing the associated appointments...");
            checkoutAssociatedAppointments();

            LogManager.log("Broadcasting the order save event...");
            broadcastEvent("ORDER_DID_SAVE");

            LogManager.log("Marking the transaction as successful...");
            ActiveAndroid.setTransactionSuccessful();

            return true;
        } catch (Exception ex) {
            LogManager.log(ex, String.format("Order failed to save: %s", this));
            DeviceManager.recordException("Order failed to save");
            DeviceManager.recordAnalyticsEvent("db_order_save_failed", mobileId.toString());
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ICAlertDialog.error("Order failed to save!");
            }
        } finally {
            LogManager.log("Saving order %s...", this);
            ActiveAndroid.endTransaction();
            LogManager.log("%s saving transaction has been finished", this);
        }

        return true;
    }

    @Override
    public boolean deleteWithRelations() {
        ActiveAndroid.beginTransaction();

        try {
            markAsDeleted();

            for (DBPayment payment : getPayments()) {
                payment.deleteWithRelations();
            }

            for (DBOrderItem orderItem : getItems()) {
                orderItem.deleteWithRelations();
            }

            for (DBOrderTax orderTax : getOrderTaxes()) {
                orderTax.deleteWithRelations();
            }

            for (DBTip tip : getTips()) {
                tip.deleteWithRelations();
            }

            for (DBOrderEmailReceipt emailReceipt : getOrderEmailReceipts()) {
                emailReceipt.deleteWithRelations();
            }

            for (DBOrderSmsReceipt smsReceipt : getOrderSmsReceipts()) {
                smsReceipt.deleteWithRelations();
            }

            saveWithoutRelations();

            broadcastEvent("ORDER_DELETED");

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            LogManager.log(ex);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return true;
    }

}
