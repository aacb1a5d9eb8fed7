package com.velmeren.DB.Models;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public Long cashRegisterMobileId;

    @Column
    public Long customerMobileId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public Integer cashRegisterId;

    @Column
    public Integer customerId;

    @Column
    public Integer orderTypeId;

    @Column
    public Integer previousOrderId;

    @Column
    public Integer companyId;

    @Column
    public Integer marketingLogId;

    @Column
    public Integer creditCardTokenId;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    @Column
    public double discount;

    @Column
    public boolean isTaxExempt = false;

    private DBCustomer mCustomer;
    private DBCreditCardToken mCreditCardToken;
    private DBOrder mReturnOrder;
    private List<DBPayment> mPayments;

    //region Void Order

    public List<DBOrderItem> voidOrder(final DBVoidReason reason, DBEmployee employee) {
        // prepare items that have been sent to kitchen
        List<DBOrderItem> sentItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return !item.isDeleted && item.isSentToKitchen();
            }
        });

        getItems().addAll(getVoidedItems());

        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                if (getOrderType() == null) {
                    DBOrderType defaultOrderType = DBOrderType.getDefaultOrderType();

                    if (defaultOrderType == null) {
                        defaultOrderType = DBOrderType.getFirstAvailable();
                    }

                    if (defaultOrderType != null) {
                        orderTypeId = defaultOrderType.id;
                    }
                }

                for (DBOrderItem item : getItems()) {
                    item.setOrder(DBOrder.this);
                    item.voidItem();
                }

                markAsDeleted();
                clearOrderLevelDiscounts();
            }
        });

        finalizeAndSave();
        DBVoidReport.createForOrder(this, reason, employee);

        return sentItems;
    }

    //endregion

    //region Manage order items

    private int getNextMealGroupNumber() {
        int max = 0;
        if (getItems().size() > 0) {
            max = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.mealGroupNumber == null ? 0 : item.mealGroupNumber;
                }
            });
        }

        return max + 1;
    }

    public DBOrderItem addProductService(DBProductService service, boolean addToOrder) throws Exception {
        DBCompany company = DBCompany.currentCompany();
        boolean groupItems = company != null && company.shouldGroupOrderItems();

        return addProductService(service, groupItems, addToOrder);
    }

    public DBOrderItem addProductService(DBProductService service, boolean groupItems, boolean addToOrder) throws Exception {
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add product/service %s because no changes allowed in the order now", service);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        } else {
            DBOrderItem item = null;

            if (groupItems && productCanBeGrouped(service)) {
                item = getOrderItemWithProductServiceId(
                        service.id,
                        service.menuProduct != null ? service.menuProduct.menuId : null);
            }

            if (item == null || item.predefinedSubtotal != null || item.kitProductItemId != null || item.mealGroupNumber != null || item.isSentToKitchen()) {
                item = new DBOrderItem(this);
                item.setProductService(service);

                item.onItemChanged();

                if (item.isMeal) {
                    item.mealGroupNumber = getNextMealGroupNumber();
                }

                applyPreDefinedPriceIfNeeded(item, service);
                applyItemSourceInfo(item, service);
                setPreSelectedModifiersIfNeeded(item, service);

                if (addToOrder) {
                    addItem(item);
                } else {
                    applyAdditionalItemSetup(item);
                }
            } else {
                item.quantity++;

                item.onItemChanged();

                LogManager.log("Item: %s quantity increased in order %s", item, this);

                onOrderChanged();
            }

            return item;
        }
    }

    private void applyAdditionalItemSetup(DBOrderItem item) {
        applyItemTaxSettings(item);
        applyItemSalesPerson(item);
        applyItemDefaultShippingOption(item);
    }

    private void applyItemSalesPerson(DBOrderItem item) {
        if (shouldApplySalespersonToAllItems() && item.getSalesPerson() == null) {
            item.setSalesPerson(getSalesperson());
        }
    }

    private void applyItemTaxSettings(DBOrderItem item) {
        item.resetTaxes();
        if (isTaxExempt()) {
            item.setTaxExempt(isTaxExempt());
        }
    }

    private void applyItemDefaultShippingOption(DBOrderItem item) {
        if (item.shippingOptionId != null) {
            return; // already assigned
        }

        if (DBCompany.getCurrentBusinessType().isRestaurant() || !item.canBeProcessed()) {
            return; // not applied for restaurants or items that cannot be processed
        }

        List<Shipping.Type> applicableShippingTypes = item.getApplicableShippingTypes();

        if (applicableShippingTypes.isEmpty()) {
            return; // no shipping options available
        }

        if (applicableShippingTypes.size() == 1) {
            item.setShippingOption(applicableShippingTypes.get(0)); // single option, and it must be applied
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout) {
            item.setShippingOption(Shipping.Type.RequireAtCheckout); // explicitly assigned always
            return;
        }

        item.setShippingOption(getShippingOption()); // otherwise - copy from the order (it may have previously assigned shipping options)
    }

    private void applyItemSourceInfo(DBOrderItem item, DBProductService service) {
        if (service.itemSource != null) {
            item.itemSource = service.itemSource;
            item.adId = service.adId;
            service.clearItemSourceInfo();
        }
    }

    private static boolean productCanBeGrouped(DBProductService service) {
        if (!service.isGroupingEnabled()) {
            return false; // grouping is disabled
        }

        // Item cannot be grouped in any of these cases:
        return service.predefinedPrice == null && service.matrixCombination == null && service.kitProductItem == null
                && !service.isService
                && !service.isGiftCard
                && !service.isMeal
                && !service.enableSerialNumber
                && !service.isMeasurable()
                && !service.hasRequiredAttributes()
                && !service.hasRequiredModifiers(null)
                && !service.hasAttributes()
                && Double.compare(service.price, 0.0) != 0;
    }

    private void setPreSelectedModifiersIfNeeded(DBOrderItem item, DBProductService service) {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> preSelectedModifiersItems = service.getPreSelectedModifiers();
        if (preSelectedModifiersItems.size() > 0) {
            item.setMenuModifiersItems(preSelectedModifiersItems);
        }
    }

    private void applyPreDefinedPriceIfNeeded(DBOrderItem item, DBProductService service) {
        if (service.predefinedPrice != null && service.price != 0) {
            item.quantity = Money.roundDecimalQuantity(service.predefinedPrice / service.price);
            item.predefinedSubtotal = service.predefinedPrice;
            item.setTareWeight(null);
            service.predefinedPrice = null;
        }
    }

    private DBOrderItem getOrderItemWithProductServiceId(Integer productServiceId, Integer menuId) {
        for (DBOrderItem item : getItems()) {
            if (item.isPrepaidPackage() || item.isPrepaidPackageRedemption() || item.isRefund()) {
                continue; // packages and return items are always treated as different/separate line
            }

            if (item.productId.equals(productServiceId) && (menuId == null || menuId.equals(item.menuId))) {
                return item;
            }
        }

        return null;
    }

    //endregion

    //region Properties

    public Number getOrderId() {
        return this.id != null ? this.id : this.mobileId;
    }

    public String getDisplayOrderId() {
        return String.format("#%s", getOrderId());
    }

    public DBCompany getCompany() {
        return new Select()
                .from(DBCompany.class)
                .where("id = ?", this.companyId)
                .executeSingle();
    }

    public void reloadCustomerData() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) { // fall back to the guest customer
                setCustomer(guestCustomer);
            }
            return;
        }

        if (customer.isGuest) {//ignore guest
            return;
        }

        customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customer.id, customer.mobileId);

        //customer deleted
        if (customer == null) {
            return;
        }

        setCustomer(customer, false);
    }

    public void setCustomer(DBCustomer customer) {
        setCustomer(customer, true);
    }

    private void setCustomer(DBCustomer customer, boolean notifyChanges) {
        boolean customerChanged = (customerMobileId == null || !customerMobileId.equals(customer.mobileId));

        if (notifyChanges && customerChanged) {
            setDiscountApplyDecisions(new HashMap<>());
        }

        DBCustomer previousCustomer = this.mCustomer;
        this.mCustomer = customer;

        customerId = customer.id;
        customerMobileId = customer.mobileId;

        LogManager.log("%s is set for order: %s", customer.toString(), super.toString());

        if (customerChanged) {
            // we need to clear all customer's related data only if customer is changed
            setCustomerInfo(null);
            marketingLogId = null;
            removeAppliedPromotions(null);
            setCreditCardToken(null);
            setUseRewards(false);
            setQrCodeScanned(false);
            setIsMemberPriceEligible(customer.hasActiveMembership());
            setAstroRewardsRequested(false);

            notifyChanges = notifyChanges | removeAstroRewards();
            notifyChanges = notifyChanges | applyCustomerGroupDiscountIfNeeded(customer, previousCustomer);
        }

        if (notifyChanges) {
            onOrderChanged();
        }
    }

    private boolean applyCustomerGroupDiscountIfNeeded(DBCustomer customer, DBCustomer previousCustomer) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();

        DBGroup previousGroup = previousCustomer == null ? null : previousCustomer.getGroup();
        boolean previousGroupDiscountRemoved = false;

        if (previousGroup != null && !TextUtils.isEmpty(previousGroup.discountCode)) {

            DBDiscount previousDiscount = ListHelper.firstOrDefault(appliedDiscounts,
                    new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount appliedDiscount) {
                            return Objects.equals(appliedDiscount.couponCode, previousGroup.discountCode);
                        }
                    });

            if (previousDiscount != null) {
                appliedDiscounts.remove(previousDiscount);
                previousGroupDiscountRemoved = true;
            }
        }

        DBGroup group = customer.getGroup();
        if (group != null && !TextUtils.isEmpty(group.discountCode)) {
            return addAndApplyDiscounts(Collections.singletonList(group.discountCode), appliedDiscounts, false, false) | previousGroupDiscountRemoved;
        } else if (previousGroupDiscountRemoved) {
            applyDiscounts(appliedDiscounts, false);
        }

        return previousGroupDiscountRemoved;
    }

    public void removeAppliedPromotions(final String couponCode) {
        final List<String> scannedPromotions = getScannedPromotions();
        if (scannedPromotions.isEmpty()) {
            return;
        }

        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        List<DBDiscount> discountsToRemove = new ArrayList<>();
        for (final String promotionCode : scannedPromotions) {
            discountsToRemove.addAll(ListHelper.filter(appliedDiscounts,
                    new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount discount) {
                            return discount != null && promotionCode.equals(discount.couponCode)
                                    && (TextUtils.isEmpty(couponCode) || promotionCode.equals(couponCode));
                        }
                    }));
        }
        appliedDiscounts.removeAll(discountsToRemove);

        setScannedPromotions(null);
        applyDiscounts(appliedDiscounts);
    }

    private boolean removeAstroRewards() {
        boolean rewardRemoved = false;
        for (DBOrderItem item : new ArrayList<>(getItems())) {
            if (item.isAstroReward()) {
                rewardRemoved = true;
                removeItem(item);
            }
        }
        return rewardRemoved;
    }

    public void setCustomer(final int groupNumber, final DBCustomer customer) {
        if (groupNumber == 0) {
            setCustomer(customer);
        }
        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant && !getItems().isEmpty()) {
            List<DBOrderItem> items = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {

                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.customerGroupNumber.intValue() == groupNumber;
                }
            });

            DBOrderItem customerItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return Objects.equals(item.customerMobileId, customer.mobileId);
                }
            });

            for (DBOrderItem item : items) {
                item.setCustomer(customer);

                if (customerItem != null)
                    item.customerGroupNumber = customerItem.customerGroupNumber;
            }
        }

        pruneCustomerGroups();

        onOrderChanged();
    }

    public void pruneCustomerGroups() {
        if (getItems().isEmpty()) {
            return;
        }

        boolean items_has_only_one_group = true;
        for (DBOrderItem item : getItems()) {
            if (!Objects.equals(item.customerGroupNumber, getItems().get(0).customerGroupNumber)) {
                items_has_only_one_group = false;
                break;
            }
        }

        if (items_has_only_one_group) {
            for (DBOrderItem item : getItems()) {
                item.customerGroupNumber = 0;
            }
        }
    }

    public DBCustomer getCustomer() {
        if (this.mCustomer == null) {
            this.mCustomer = DBCustomer.findByIdOrMobileId(DBCustomer.class, this.customerId, this.customerMobileId);
        }

        return this.mCustomer;
    }

    public DBCreditCardToken getCreditCardToken() {
        if (this.mCreditCardToken == null && this.creditCardTokenId != null) {
            this.mCreditCardToken = findById(DBCreditCardToken.class, this.creditCardTokenId);
        }

        return this.mCreditCardToken;
    }

    public void setCreditCardToken(DBCreditCardToken creditCardToken) {
        this.creditCardTokenId = (creditCardToken == null ? null : creditCardToken.id);
        this.mCreditCardToken = creditCardToken;
    }

    public String getCustomerRewardsNumber() {
        String rewardsNumber = null;
        DBCustomer customer = getCustomer();
        OrderCustomerInfo customerInfo = getCustomerInfo();
        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            rewardsNumber = customerInfo.cellPhone;
        } else if (DBCustomer.isValidCustomer(customer)) {
            rewardsNumber = customer.cellPhone;
        }
        return rewardsNumber != null ? rewardsNumber : "";
    }

    private void setCashRegister(DBCashRegister cashRegister) {
        if (cashRegister != null) {
            this.cashRegisterId = cashRegister.id;
            this.cashRegisterMobileId = cashRegister.mobileId;
        }
    }

    public void setPayments(List<DBPayment> payments) {
        for (DBPayment payment : payments) {
            payment.setOrder(this);
        }

        mPayments = payments;

        assignTipsFromPayments(getPaymentsWithTips());
    }

    public void removePayment(final DBPayment payment) {
        getPayments().remove(payment);
        payment.isDeleted = true;

        if (payment.getId() != null) {
            if (payment.getPaymentType().isIntegratedCard()) {
                payment.saveWithoutRelations();
            } else {
                payment.deleteWithRelations();
            }
        }

        final List<DBTip> paymentTips = new ArrayList<>();
        for (DBTip tip : getTips()) {
            if (!payment.mobileId.equals(tip.paymentMobileId)) {
                paymentTips.add(tip);
            }
        }

        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                setTips(paymentTips);
                removePaymentDiscount(payment);
            }
        });

        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            forceOrderChanges(
                    new Runnable() {
                        @Override
                        public void run() {
                            for (DBOrderItem item : getEbtItems()) {
                                item.setTaxExempt(isTaxExempt());
                                item.recalculateTotal(true);
                            }
                            onOrderChanged();
                        }
                    }
            );
        }

        if (isCdpEnabled() && payment.getPaymentType().isCdpEligible()) {
            forceOrderChanges(
                    new Runnable() {
                        @Override
                        public void run() {
                            onOrderChanged();
                        }
                    }
            );
        }

        LogManager.log("Payment: %s removed from order %s", payment, this);
    }

    public void forceOrderChanges(Runnable runnable) {
        forceOrderChanges(runnable, true);
    }

    public void forceOrderChanges(Runnable runnable, boolean notifyChangesAtEnd) {
        boolean changesAllowedBefore = isChangesAllowed();

        setChangesAllowed(true);
        runnable.run();
        setChangesAllowed(changesAllowedBefore);

        if (notifyChangesAtEnd) {
            broadcastEvent("ORDER_UPDATED");
        }
    }

    public List<DBOrder> getReturns() {
        String mobileIdPart = "previousOrderMobileId = ?";
        String idPart = id != null ? "previousOrderId = " + id.toString() + " OR " : "";

        List<DBOrder> result = new Select()
                .from(DBOrder.class)
                .where(idPart + mobileIdPart, mobileId)
                .execute();

        return result == null ? new ArrayList<DBOrder>() : result;
    }

    public DBOrder getReturnedOrder() {
        if (this.previousOrderId == null && this.previousOrderMobileId == null) {
            return null;
        }

        if (this.mReturnOrder != null) {
            return this.mReturnOrder;
        }

        From query = new Select().from(DBOrder.class);
        if (this.previousOrderId != null) {
            query.where("id == ?", this.previousOrderId);
        } else {
            query.where("mobileId == ?", this.previousOrderMobileId);
        }

        this.mReturnOrder = (DBOrder) query.executeSingle();

        return this.mReturnOrder;
    }

    public List<DBPayment> getPayments() {
        if (mPayments != null)
            return mPayments;
        mPayments = new ArrayList<>();

        String selection = getOrderSelection() + " AND isDeleted = " + 0 + " AND isVoid = " + 0;

        List<DBPayment> payments = new Select().from(DBPayment.class).where(selection).execute();

        for (DBPayment payment : payments) {
            PaymentMethod.Type paymentMethod = payment.getPaymentType();
            if (Integer.valueOf(30).equals(payment.creditCardProviderId)
                    && (paymentMethod == PaymentMethod.Type.GiftCard || paymentMethod == PaymentMethod.Type.OutsidePayment || paymentMethod == PaymentMethod.Type.RewardPoints)
                    ) {
                payment.removeFromCache();
                mPayments.add((DBPayment) SyncableEntity.findByMobileId(DBLevelUpPayment.class, payment.mobileId));
            } else if (payment.getCustomAttributes().devicePaymentMethodId == 9) {
                payment.removeFromCache();
                mPayments.add((DBPayment) SyncableEntity.findByMobileId(DBAccountPayment.class, payment.mobileId));
            } else {
                mPayments.add(payment);
            }
        }
        return mPayments;
    }

    private List<DBPayment> getIntegratedCardPayments() {
        return ListHelper.filter(
                getPayments(),
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return payment.getPaymentType().isIntegratedCard();
                    }
                }
        );
    }

    public List<DBPayment> getPaymentsWithCreditCardSlips() {
        return ListHelper.filter(
                getPayments(),
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return payment.getPaymentType().isIntegratedCard() &&
                                !payment.getCreditCardReceiptHtml(ReceiptSettings.ReceiptType.MERCHANT_COPY).isEmpty();
                    }
                }
        );
    }

    public List<DBPayment> getPaymentsWithTips() {
        return ListHelper.filter(
                getPayments(),
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return payment.getTipAmount() > 0;
                    }
                }
        );
    }

    public DBPayment getPaymentWithSignature() {
        for (DBPayment payment : getPayments()) {
            if (!TextUtils.isEmpty(payment.signature)) {
                return payment;
            }
        }
        return null;
    }

    //endregion
}
