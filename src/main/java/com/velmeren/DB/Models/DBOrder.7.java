package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.util.LongSparseArray;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.KeyValueHolder;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(id = "_id", name = "DBOrder")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    @Column
    public boolean isReturn;

    @Column
    public Integer orderTypeId;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public double discount;

    @Column
    public String shippingDetailsData;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    public boolean isAdditionalPayment = false;

    private void tryApplyAutomatedDiscounts() {
        LongSparseArray<KeyValueHolder<Boolean, DBOrderDiscount>> previousDiscounts = new LongSparseArray<>();
        for (DBOrderItem orderItem : getItems()) {
            DBOrderDiscount orderDiscount = orderItem.getAutomatedOrderDiscount();
            previousDiscounts.append(orderItem.mobileId, new KeyValueHolder<>(orderDiscount != null && !orderDiscount.isDeleted, orderDiscount));
        }

        if (!isDisableAutomatedDiscounts()) {
            List<DBDiscount> availableAutomatedDiscounts = DBDiscount.getAutomatedDiscounts();
            Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();

            for (DBDiscount discount : availableAutomatedDiscounts) {
                DBDiscount.AutomationSettingsBase automationSettings = discount.getAutomationSettings();

                if (automationSettings.type != DBDiscount.AutomationType.None) {
                    DBCustomer customer = getCustomer();
                    DiscountApplyDecision decisionForDiscount = customer != null && customer.isGuest
                            ? DiscountApplyDecision.Apply
                            : DiscountApplyDecision.Pending;

                    if (discountApplyDecisions.containsKey(discount.id)) {
                        decisionForDiscount = discountApplyDecisions.get(discount.id);
                    }

                    if (automationSettings.tryToApplyDiscount(this, decisionForDiscount)) {
                        if (automationSettings.type == DBDiscount.AutomationType.ProductBundle
                                && discount.getAmountType() == DBDiscount.AmountType.Percentage && discount.amount == 100) {
                            if (decisionForDiscount == null) {
                                decisionForDiscount = DiscountApplyDecision.Pending;
                            }
                            discountApplyDecisions.put(discount.id, decisionForDiscount);
                        }
                    } else {
                        for (DBOrderItem orderItem : getItems()) {
                            KeyValueHolder<Boolean, DBOrderDiscount> previousDiscount = previousDiscounts.get(orderItem.mobileId);

                            if (previousDiscount != null && previousDiscount.getKey() && previousDiscount.getValue() != null) {
                                DBDiscount storedDiscount = previousDiscount.getValue().getDiscount();
                                if (storedDiscount != null && storedDiscount.equals(discount)) {
                                    orderItem.setAutomatedOrderDiscount(null);
                                }
                            }
                        }
                        discountApplyDecisions.remove(discount.id);
                    }
                }
            }

            setDiscountApplyDecisions(discountApplyDecisions);
        }

        for (DBOrderItem orderItem : getItems()) {
            KeyValueHolder<Boolean, DBOrderDiscount> previousDiscount = previousDiscounts.get(orderItem.mobileId);
            if (previousDiscount != null && previousDiscount.getKey() && !orderItem.isAutomatedDiscountApplied()) {
                orderItem.setAutomatedOrderDiscount(null);
                orderItem.onDiscountAmountChanged();
            }
        }
    }

    private void applyCartRestrictions() {
        clearAppliedRestrictions();
        for (DBCartRestriction restriction : DBCartRestriction.getCartRestrictions()) {
            DBCartRestriction.RestrictionSettingsBase restrictionSettings = restriction.getRestrictionSettings();
            if (restrictionSettings.type != DBDiscount.AutomationType.None) {
                restrictionSettings.applyCartRestrictions(this);
            }
        }
    }

    public List<DBDiscount> getDecisionPendingDiscounts() {
        List<DBDiscount> availableDiscounts = new ArrayList<>();
        for (Map.Entry<Integer, DiscountApplyDecision> decisionEntry: getDiscountApplyDecisions().entrySet()) {
            Integer discountId = decisionEntry.getKey();
            if (decisionEntry.getValue() == DiscountApplyDecision.Pending) {
                DBDiscount discount = DBDiscount.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    availableDiscounts.add(discount);
                }
            }
        }
        return availableDiscounts;
    }

    public void setDiscountApplyDecision(int discountId, DiscountApplyDecision applyDecision) {
        Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();
        if (discountApplyDecisions.containsKey(discountId)) {
            discountApplyDecisions.put(discountId, applyDecision);
            setDiscountApplyDecisions(discountApplyDecisions);
            onAllItemsChanged();
            onOrderChanged();
        }
    }

    private void assignSalespersonToItemsIfNeeded() {
        if (!shouldApplySalespersonToAllItems() || getSalesperson() == null) {
            return;
        }

        for (DBOrderItem item : getItems()) {
            if (item.getSalesPerson() != null) {
                continue;
            }

            item.setSalesPerson(getSalesperson());
        }
    }

    public double getPaidTotal() {
        double total = ListHelper.sumDouble(getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment invoicePayment) {
                return Money.roundToCents(invoicePayment.paymentAmount + invoicePayment.overPaymentAmount);
            }
        });

        return Money.roundToCents(isReturn ? total * -1.0 : total);
    }

    /**
     *
     * @return The order total now minus paid money
     */
    public double getTotalToPay() {
        return Money.roundToCents(getChargeTotal() - getPaidTotal());
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem) throws Exception {
        return duplicateOrderItem(orderItem, 0);
    }

    public List<DBOrderItem> getEbtItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem dbOrderItem) {
                DBProductService productService=dbOrderItem.getProductService();
                return productService!=null && productService.ebtQualified;
            }
        });
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem, int orderPosition) throws Exception {
        DBOrderItem duplicatedItem = null;
        DBProductService productService = orderItem.getProductService();
        if (productService != null) {
            if (orderItem.menuId != null) {
                DBMenuProduct.MenuProductItem menuProductItem = DBMenuProduct.getMenuProductItem(orderItem.menuId, orderItem.productId);
                if (menuProductItem != null) {
                    productService = DBProductService.createFromMenuProductItem(menuProductItem);
                }
            }
            duplicatedItem = addProductService(productService, false, false);
            duplicatedItem.quantity = orderItem.quantity;
            duplicatedItem.price = orderItem.price;
            duplicatedItem.actionsRequired = orderItem.actionsRequired;
            duplicatedItem.customerGroupNumber = orderItem.customerGroupNumber;
            duplicatedItem.customerId = orderItem.customerId;
            duplicatedItem.customerMobileId = orderItem.customerMobileId;
            duplicatedItem.setAttributes(orderItem.getAttributes());
            duplicatedItem.setMenuModifiersItems(orderItem.getMenuModifiersItems());
            addItem(duplicatedItem, orderPosition);
            if (orderItem.isMeal) {
                List<DBOrderItem> sideItems = getMealSidesItems(orderItem.mealGroupNumber);
                int startOrderPosition = getItems().indexOf(duplicatedItem) + 1;

                for (DBOrderItem sideItem : sideItems) {
                    DBOrderItem duplicatedSideItem = duplicateOrderItem(sideItem, startOrderPosition);
                    if (duplicatedSideItem != null) {
                        duplicatedSideItem.mealGroupNumber = duplicatedItem.mealGroupNumber;
                        duplicatedSideItem.isMeal = false;
                    }
                }
            }
            duplicatedItem.onItemChanged();
            onOrderChanged();
        }

        return duplicatedItem;
    }

    private void recalculateTotal(boolean resetTaxes) {
        for (DBOrderItem orderItem : getItems()) {
            if (resetTaxes) {
                orderItem.resetTaxes();
            }
            orderItem.onItemChanged();
        }

        onOrderChanged();
    }

    public DBOrderType getOrderType() {
        return orderTypeId == null ? null : DBOrderType.findById(DBOrderType.class, orderTypeId);
    }

    public void setOrderType(DBOrderType orderType) {
        orderTypeId = orderType == null ? null : orderType.id;

        setShippingOption(Shipping.Type.fromOrderType(orderType));
        recalculateTotal(true);
    }

    public List<DBOrderItem> getMealSidesItems(final Integer mealGroupNumber) {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return Objects.equals(orderItem.mealGroupNumber, mealGroupNumber) && !orderItem.isMeal;
            }
        });
    }

    public boolean isShippingInfoSupported() {
        return !isFullRefund() && !isAdditionalPayment;
    }

    public boolean isPreparable() {
        return isShippingInfoSupported() && getShippingOption().isPreparable();
    }

    public boolean isFullRefund() {
        List<DBOrderItem> orderItems = getItems();
        if (orderItems.isEmpty()) {
            return false;
        }

        for (DBOrderItem orderItem : orderItems) {
            if (!orderItem.isRefund()) {
                return false;
            }
        }

        return true;
    }

    public boolean isRefundable() {
        for (DBOrderItem orderItem : getItems()) {
            boolean refundable = orderItem.isRefundable();
            if (refundable) {
                return true;
            }
        }

        return false;
    }

    public boolean isReturnableById(PaymentMethod onlineMethod) {
        boolean returnable = getPayments().size() == 1;
        if (returnable) {
            Integer providerId = onlineMethod.getMerchantProviderId();
            DBPayment payment = getPayments().get(0);

            PaymentMethod.Type paymentMethodType = payment.getPaymentType();
            returnable  = paymentMethodType != null && paymentMethodType.isIntegratedCard() && payment.paymentAmount > 0
                    && providerId != null && providerId != 0 && providerId.equals(payment.creditCardProviderId);
        }

        return returnable;
    }

    public List<OrderTotal> getOrderTotals() {
        List<OrderTotal> totals = new ArrayList<>();

        OrderTotal subtotal = new OrderTotal(OrderTotal.Type.SUBTOTAL);
        subtotal.mTitle = LocalizationManager.getString(R.string.receipt_subtotal);
        subtotal.mValue = getSubTotalExclTax();
        totals.add(subtotal);

        double discountAmount = getDiscount();
        boolean displayAutomatedDiscountsTotal = DBDiscount.getAutomatedDiscounts().size() > 0;
        if (discountAmount != 0 || displayAutomatedDiscountsTotal) {
            OrderTotal discount = new OrderTotal(OrderTotal.Type.DISCOUNT);
            discount.mTitle = LocalizationManager.getString(R.string.receipt_discount);
            discount.mValue = discountAmount;
            totals.add(discount);
        }

        OrderTotal tax = new OrderTotal(OrderTotal.Type.TAX);
        tax.mTitle = LocalizationManager.getString(R.string.receipt_tax);
        tax.mValue = Money.roundToCents(getTaxAmount());
        totals.add(tax);

        double tip = getTipAmount() + getPendingTipAmount();
        if (tip != 0) {
            OrderTotal orderTip = new OrderTotal(OrderTotal.Type.TIP);
            orderTip.mTitle = LocalizationManager.getString(R.string.receipt_tip);
            orderTip.mValue = tip;
            totals.add(orderTip);
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null && currentCompany.isCdpEnabled()) {
            OrderTotal cdp = new OrderTotal(OrderTotal.Type.CDP);
            cdp.mTitle = LocalizationManager.getString(R.string.receipt_cdp);
            cdp.mValue = getServiceFee() - getServiceDiscount();
            totals.add(cdp);
        }

        OrderTotal grandTotal = new OrderTotal(OrderTotal.Type.TOTAL);
        grandTotal.mTitle = LocalizationManager.getString(R.string.receipt_total);
        grandTotal.mValue = getCustomerTotal();
        totals.add(grandTotal);

        return totals;
    }

    public void validate() throws OrderInvalidException {
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        DBOrderType orderType = getOrderType();
        Shipping.Type shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        if (isAdditionalPayment && shippingOption.isPreparable()) {
            throwInvalidOrderException(OrderInvalidException.Type.InvalidOrderType, null);
            return;
        }

        int validationParams = getValidationParam();
        boolean beforeSave = (validationParams & Integer.MAX_VALUE) == Integer.MAX_VALUE;
        boolean beforePayment = (validationParams & 1) == 1;
        boolean validateEbt = (validationParams & 2) == 2;

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CompanyInfoMissing, null);
            return;
        }

        List<DBOrderItem> orderItems = getItems();
        boolean emptyCart = orderItems.isEmpty();
        boolean tipsOnlyTransaction = emptyCart && getTipAmount() != 0;
        double totalToPay = getTotalToPay();

        if (orderType == null && isRestaurant && (beforeSave || beforePayment)) {
            throwInvalidOrderException(OrderInvalidException.Type.OrderTypeMissing, null);
        }

        if (emptyCart && totalToPay == 0 && (beforeSave || beforePayment)) {
            throwInvalidOrderException(OrderInvalidException.Type.CartIsEmpty, null);
        }

        if (beforeSave && tipsOnlyTransaction && !DBTipSettings.currentTipSettings().allowTipOnlyTransaction) {
            throwInvalidOrderException(OrderInvalidException.Type.TipsOnlyNotAllowed, null);
        }

        Object actionObject = null;
        if (isRestaurant && (beforeSave || beforePayment)) {
            actionObject = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return orderItem.actionsRequired;
                }
            });

            for (DBOrderItem orderItem : orderItems) {
                if (!orderItem.actionsRequired && !orderItem.getItemSource().isSystem()) {
                    DBProductService productService = orderItem.getProductService();
                    if (productService == null) {
                        continue;
                    }

                    Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers = orderItem.getMenuModifiersItems();
                    List<DBMenuModifierSet.ModifierSetItem> requiredModifiers = productService.getRequiredModifiers(this);
                    for (DBMenuModifierSet.ModifierSetItem modifierSetItem : requiredModifiers) {
                        List<DBMenuModifier.ModifierItem> modifierItems = modifiers.get(modifierSetItem);
                        int modifierCount = modifierItems == null ? 0 : modifierItems.size();

                        orderItem.actionsRequired = modifierSetItem.getMinRequiredModifiers() > modifierCount;
                        if (orderItem.actionsRequired) {
                            ((List<DBOrderItem>)actionObject).add(orderItem);
                        }
                    }
                }
            }

            if (((List<DBOrderItem>)actionObject).isEmpty()) {
                actionObject = null;
            } else {
                throwInvalidOrderException(OrderInvalidException.Type.ItemsNeedAction, actionObject);
            }
        }

        if (beforeSave || beforePayment) {
            applyCartRestrictions();
            Map<DBCartRestriction, List<DBOrderItem>> appliedRestrictions = getAppliedRestrictions();
            if (!appliedRestrictions.isEmpty()) {
                List<String> descriptions = new ArrayList<>();
                for (Map.Entry<DBCartRestriction, List<DBOrderItem>> appliedItem : appliedRestrictions.entrySet()) {
                    descriptions.add(appliedItem.getKey().getDescription(appliedItem.getValue()));
                }
                String description = ListHelper.join(descriptions, "\n\n");
                description = String.format(LocalizationManager.getString(R.string.cart_restriction), description);
                throw new OrderInvalidException(OrderInvalidException.Type.RestrictionsApplied, description, actionObject);
            }
        }

        if (currentCompany.isSalesPersonRequired && beforeSave) {
            for (DBOrderItem orderItem : orderItems) {
                if (orderItem.getSalesPerson() == null && !orderItem.getItemSource().isSystem()) {
                    throwInvalidOrderException(OrderInvalidException.Type.SalesPersonMissing, orderItem);
                    actionObject = orderItem;
                }
            }
        }

        if (currentCompany.isOrderProcessingEnabled() && !isRestaurant && !isFullRefund() && beforeSave) {
            boolean isPreparableOrder = shippingOption.isPreparable();
            boolean hasShippingDetails = getCustomAttributes().confirmedShippingMethodId != null && !TextUtils.isEmpty(shippingDetailsData) && shippingInfo.validate(shippingOption);

            if (isPreparableOrder && !hasShippingDetails) {
                throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissing, shippingOption);
            }

            boolean orderHasDeliveryItems = false;
            boolean orderHasShippingItems = false;
            boolean orderHasPickupItems = false;
            for (DBOrderItem orderItem : orderItems) {
                if (orderItem.getItemSource().isSystem()) {
                    if (!orderHasPickupItems) {
                        orderHasPickupItems = orderItem.getItemSource().shouldSkipOrderTypeValidation();
                    }
                    continue;
                }
                Shipping.Type optionForItem = orderItem.getShippingOption();

                orderHasDeliveryItems |= optionForItem == Shipping.Type.Deliver;
                orderHasShippingItems |= optionForItem == Shipping.Type.Ship;

                if (optionForItem == Shipping.Type.Ship && orderHasDeliveryItems
                        || optionForItem == Shipping.Type.Deliver && orderHasShippingItems) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionsAreMixed, orderItem);
                }

                if (orderItem.hasConflictingShippingOption()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ConflictedShippingMethods, orderItem);
                }

                if (optionForItem == shippingOption) {
                    orderHasPickupItems = true;
                }
            }

            if (!orderHasPickupItems && !tipsOnlyTransaction) {
                throwInvalidOrderException(OrderInvalidException.Type.NoItemsForShippingMethod, shippingOption);
            }
        }

        boolean shouldRequireCustomer = currentCompany.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean hasValidCustomer = DBCustomer.isValidCustomer(getCustomer());
        if (orderType != null && !isFullRefund() && beforeSave) {
            if (!hasValidCustomer && orderType.requireCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, actionObject);
            }

            if (shippingOption.isPreparable()) {
                if (shippingInfo.date == null || (shippingOption.isShippable() && !shippingInfo.hasFullAddress())) {
                    throwInvalidOrderException(OrderInvalidException.Type.OrderTypeInfoMissing, actionObject);
                }
            }
        }

        if (!shouldRequireCustomer && beforeSave) {
            if (currentCompany.isCustomerRequired && !hasValidCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, actionObject);
            }

            if (customerId == null && customerMobileId == null) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerIdMissing, actionObject);
            }
        }

        if (beforeSave) {
            for (DBOrderItem orderItem : orderItems) {
                if ((orderItem.isPrepaidPackage() || orderItem.isMembership) && !hasValidCustomer) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, actionObject);
                }

                if (orderItem.getShippingOption() == Shipping.Type.RequireAtCheckout) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionMissing, orderItem);
                    actionObject = orderItem;
                }

                DBGiftCard giftCard = orderItem.getGiftCard();
                if (giftCard != null) {
                    if (!currentCompany.isGiftCardProcessingEnabled()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardProviderMissing, actionObject);
                    }

                    if (giftCard.amount == 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardBalanceInvalid, orderItem);
                    }

                    if (!giftCard.isValidated()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardNotValidated, orderItem);
                    }
                }

                DBProductService productService = orderItem.getProductService();
                if (orderItem.quantity > 0 && orderItem.getShippingOption() == Shipping.Type.StorePickup && productService != null) {
                    if (!productService.allowNegativeInventory && orderItem.getStock() <= 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.OutOfStockItems, orderItem);
                        actionObject = orderItem;
                    }
                }

                int legalAge = getMaxAgeRestriction();
                if (isAgeVerificationRequired(legalAge)) {
                    throwInvalidOrderException(OrderInvalidException.Type.AgeVerificationRequired, legalAge);
                }
            }
        }

        if ((beforeSave || validateEbt) && !validateEbtRestrictions()) {
            throwInvalidOrderException(OrderInvalidException.Type.EbtRestrictions, actionObject);
        }
    }

    private void throwInvalidOrderException(OrderInvalidException.Type type, Object data) throws OrderInvalidException {
        String message = type.toString();

        if (type == OrderInvalidException.Type.OutOfStockItems && data instanceof DBOrderItem) {
            message = String.format(message, ((DBOrderItem)data).name);
        }

        throw new OrderInvalidException(type, message, data);
    }
}
