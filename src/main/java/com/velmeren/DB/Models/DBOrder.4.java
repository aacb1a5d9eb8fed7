package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column
    public boolean isPaymentsSplitted;
    @Column
    public Integer checkSplitCount;
    @Column
    public double subtotalExclTax = 0.00;
    @Column
    public double tax = 0.00;
    @Column
    public double taxes = 0.00;
    @Column
    public double tips = 0.00;
    @Column
    public double total = 0.00;
    @Column
    public double discount;
    @Column
    public Date processingEndDate;
    @Column
    public Date processingStartDate;
    @Column
    public Date shippingDate;
    @Column
    public String shippingDetailsData;
    @Column
    public Integer orderTypeId;
    @Column
    public boolean isMemberPriceEligible = false;
    @Column
    public Integer shippingOptionId;
    @Column
    public Integer deliveryEmployeeId;
    @Column
    public Integer deliveryProviderId;
    @Column
    public Integer assignedSalesPersonId;
    @Column
    public boolean shouldApplySalespersonToAllItems;

    private List<DBOrderTax> mOrderTaxes;
    private List<DBTip> mTips;
    private DBEmployee mDeliveryEmployee;
    private List<DBBooking> mAppointmentsToCheckout;
    private DBEmployee mSalesperson;
    private List<DBPayment> mPayments;
    private DBCreditCardToken mCreditCardToken;
    private List<DBPayment> mWebPaymentsToVoidOnRefund;

    public List<DBOrderItem> getSoldGiftCardItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.getGiftCard() != null;
            }
        });
    }

    public void reloadPayments() {
        mPayments = null;
        mWebPaymentsToVoidOnRefund = null;
    }

    public void reloadOrderTaxes() {
        mOrderTaxes = null;
    }

    public void reloadTips() {
        mTips = null;
        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public void reloadCreditCardToken() {
        mCreditCardToken = null;
    }

    public List<DBOrderTax> getOrderTaxes() {
        if (mOrderTaxes != null) {
            return mOrderTaxes;
        }

        String whereClause = (id != null ? "orderId = " + id.toString() + " OR " : "");
        mOrderTaxes = new Select()
                .from(DBOrderTax.class)
                .where(whereClause + "orderMobileId = ?", mobileId)
                .execute();

        if (mOrderTaxes == null) {
            mOrderTaxes = new ArrayList<>();
        }

        return mOrderTaxes;
    }

    public List<DBOrderEmailReceipt> getOrderEmailReceipts() {
        From query = new Select()
                .from(DBOrderEmailReceipt.class)
                .where("orderMobileId == ?", mobileId);
        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    public List<DBOrderSmsReceipt> getOrderSmsReceipts() {
        From query = new Select()
                .from(DBOrderSmsReceipt.class)
                .where("orderMobileId == ?", mobileId);
        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    public List<DBTip> getTips() {
        if (mTips == null) {
            mTips = new Select()
                    .from(DBTip.class)
                    .where(getOrderSelection())
                    .execute();
        }
        return mTips;
    }

    public boolean isMemberPriceEligible() {
        return this.isMemberPriceEligible;
    }

    public void setIsMemberPriceEligible(boolean isEligible) {
        if (this.isMemberPriceEligible == isEligible) {
            return;
        }
        this.isMemberPriceEligible = isEligible;
        for (DBOrderItem orderItem : getItems()) {
            orderItem.applyMemberPrice(this.isMemberPriceEligible);
        }
    }

    private void updateEmployeeTotalEntry(DBOrderItem orderItem, HashMap<DBEmployee, Double> totalByEmployee) {
        DBEmployee employee = orderItem.getSalesPerson();
        Double total = totalByEmployee.get(employee);
        if (total == null) {
            total = 0.0;
        }
        totalByEmployee.put(employee, Money.add(total, orderItem.getTipEligibleSubTotal()));
    }

    private HashMap<DBEmployee, Double> getTipEligibleSubTotalByEmployeeMap() {
        boolean isServiceJob = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;
        HashMap<DBEmployee, Double> serviceTotalByEmployee = new HashMap<>();
        HashMap<DBEmployee, Double> totalByEmployee = new HashMap<>();

        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getSalesPerson() == null || orderItem.isRefund()) {
                continue;
            }

            if (isServiceJob && orderItem.isService) {
                updateEmployeeTotalEntry(orderItem, serviceTotalByEmployee);
            }
            updateEmployeeTotalEntry(orderItem, totalByEmployee);
        }

        if (!serviceTotalByEmployee.isEmpty()) {
            return serviceTotalByEmployee;
        }

        if (!totalByEmployee.isEmpty()) {
            return totalByEmployee;
        }

        DBEmployee defaultSalesperson = getSalesperson() != null ? getSalesperson() : DBEmployee.getCurrentUser();
        if (defaultSalesperson != null) {
            totalByEmployee.put(defaultSalesperson, 0.0);
        }

        return totalByEmployee;
    }

    public void assignTipsFromPayments(List<DBPayment> payments) {
        if (payments.isEmpty()) {
            return;
        }

        List<DBTip> oldTips = getTips();
        List<DBTip> newTips = new ArrayList<>();

        for (DBTip tip : oldTips) {
            if (!ListHelper.containsLong(tip.paymentMobileId, payments, new ListHelper.ItemDelegate<DBPayment, Long>() {
                @Override
                public Long getItem(DBPayment payment) {
                    return payment.mobileId;
                }
            })) {
                newTips.add(tip);
            }
        }

        List<DBTip> tmpTips = new ArrayList<>();
        HashMap<DBEmployee, Double> totalByEmployee = getTipEligibleSubTotalByEmployeeMap();

        double totalAmount = 0.0;
        for (Double amount : totalByEmployee.values()) {
            totalAmount = Money.add(totalAmount, amount);
        }

        for (final DBPayment payment : payments) {
            double paymentTip = payment.getTipAmount();
            if (paymentTip == 0.0) {
                continue;
            }

            List<DBTip> paymentTips = ListHelper.filter(oldTips, new ListHelper.ItemDelegate<DBTip, Boolean>() {
                @Override
                public Boolean getItem(DBTip item) {
                    return payment.mobileId.equals(item.paymentMobileId);
                }
            });
            if (!paymentTips.isEmpty()) {
                newTips.addAll(paymentTips);
                continue;
            }

            DBTip biggestTip = null;
            boolean useProportionalSplit = totalByEmployee.size() > 1;
            boolean useSplitEqually = ListHelper.firstOrDefault(new ArrayList<>(totalByEmployee.values()), new ListHelper.ItemDelegate<Double, Boolean>() {
                @Override
                public Boolean getItem(Double value) {
                    // any employee with a zero subtotal makes the tip split equally
                    return value == 0.0;
                }
            }) != null;

            double amountLeft = 0.0;
            for (Map.Entry<DBEmployee, Double> employeeEntry : totalByEmployee.entrySet()) {
                DBEmployee employee = employeeEntry.getKey();
                Double subTotal = employeeEntry.getValue();
                double amount = Money.roundToCents(paymentTip);

                if (useSplitEqually) {
                    amount = Money.roundToCents(paymentTip / totalByEmployee.size());
                } else if (useProportionalSplit && totalAmount > 0) {
                    amount = Money.roundToCents(subTotal / totalAmount * paymentTip);
                }

                DBTip newTip = new DBTip(this, employee, amount);
                newTip.paymentMobileId = payment.mobileId;
                newTip.splitBillNumber = payment.splitBillNumber;

                tmpTips.add(newTip);
                amountLeft = Money.add(amountLeft, amount);

                if (biggestTip == null || biggestTip.amount < amount) {
                    biggestTip = newTip;
                }
            }

            amountLeft = Money.subtract(paymentTip, amountLeft);
            if (amountLeft != 0 && biggestTip != null) {
                biggestTip.amount = Money.add(biggestTip.amount, amountLeft);
            }
        }

        tmpTips.addAll(newTips);

        setTips(tmpTips);
    }

    public void setTips(List<DBTip> tips) {
        if (mTips != null) {
            for (DBTip oldTip : mTips) {
                if (!tips.contains(oldTip)) {
                    oldTip.deleteWithRelations();
                }
            }
        }
        mTips = tips;
        setPreparedTipTotal(getTipAmount());

        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public boolean hasItemsWithMixedShippingOptions() {
        Set<Shipping.Type> shippingTypes = new HashSet<>();
        for (final DBOrderItem orderItem : getItems()) {

            if (orderItem.canBeProcessed()) {
                shippingTypes.add(orderItem.getShippingOption());
            }

            if (shippingTypes.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasHouseAccountItems() {
        boolean result = false;

        for (DBOrderItem orderItem : getItems()) {
            if (DBGiftCard.isPrepaidAccount(orderItem.getGiftCard())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasRecurringItems() {
        boolean result = false;
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean hasUnprocessedGiftCards() {
        for (DBOrderItem orderItem : getItems()) {
            DBGiftCard giftCard = orderItem.getGiftCard();
            if (giftCard == null || giftCard.isProcessed()) { continue; }
            return true;
        }
        return false;
    }

    public void updateShippingOption(Shipping.Type optionType) {
        DBCompany company = DBCompany.currentCompany();
        if (getItems().isEmpty() || company == null || !company.isOrderProcessingEnabled() || company.getBusinessType().isRestaurant()) {
            return;
        }

        OrderCustomAttributes orderAttr = getCustomAttributes();
        if (orderAttr.confirmedShippingMethodId != null) {
            return;
        }

        if (optionType == null) {
            int maxShippingId = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem orderItem) {
                    return orderItem.shippingOptionId;
                }
            });

            optionType = Shipping.Type.withId(maxShippingId);
        }

        setShippingOption(optionType);
    }

    public Shipping.Type getShippingOption() {
        if (isFinalized() || isSynced() || orderTypeId == null) {
            return Shipping.Type.withId(shippingOptionId);
        }

        DBOrderType orderType = getOrderType();
        return orderType != null ? Shipping.Type.fromOrderType(orderType) : Shipping.Type.None;
    }

    public void setShippingOption(Shipping.Type shippingOption) {
        if (!Objects.equals(shippingOptionId, shippingOption.id)) {
            setShippingDates(null, null, null);
        }

        shippingOptionId = shippingOption.id;
    }

    public void setShippingOption(Shipping.Type shippingOption, boolean allItems) {
        setShippingOption(shippingOption);
        if (allItems) {
            for (DBOrderItem orderItem : getItems()) {
                if (orderItem.getApplicableShippingTypes().contains(shippingOption)) {
                    orderItem.setShippingOption(shippingOption);
                }
            }
        }
    }

    public void setShippingDates(Date shippingDate, Date startDate, Date endDate) {
        Shipping.Info info = getShippingInfo();
        this.shippingDate = shippingDate;
        this.processingStartDate = startDate != null ? startDate : shippingDate;
        this.processingEndDate = endDate != null ? endDate : shippingDate;
        info.date = this.shippingDate;
        info.processingStartDate = this.processingStartDate;
        info.processingEndDate = this.processingEndDate;

        setShippingInfo(info);

        for (DBOrderItem orderItem : getItems()) {
            orderItem.setShippingDate(shippingDate);
        }
    }

    public Shipping.Info getShippingInfo() {
        if (TextUtils.isEmpty(shippingDetailsData) && !isFinalized() && !isSynced()) {
            return new Shipping.Info(getCustomer(), shippingDate, processingStartDate, processingEndDate);
        }

        return new Shipping.Info(shippingDetailsData, shippingDate, processingStartDate, processingEndDate);
    }

    public void setShippingInfo(Shipping.Info shippingInfo) {
        if (shippingInfo != null && JsonParser.isEmptyJson(shippingInfo.toString())) {
            shippingInfo = null;
        }
        if (shippingInfo == null) {
            this.shippingDetailsData = null;
            this.processingStartDate = null;
            this.processingEndDate = null;
            this.shippingDate = null;
            for (DBOrderItem orderItem : getItems()) {
                orderItem.setShippingDate(null);
            }
        } else {
            this.shippingDetailsData = shippingInfo.toString();
            if (shippingInfo.processingStartDate != null) {
                this.processingStartDate = new Date(shippingInfo.processingStartDate.getTime());
            } else {
                this.processingStartDate = null;
            }
            if (shippingInfo.processingEndDate != null) {
                this.processingEndDate = new Date(shippingInfo.processingEndDate.getTime());
            } else {
                this.processingEndDate = null;
            }
            if (shippingInfo.date != null) {
                this.shippingDate = new Date(shippingInfo.date.getTime());
            } else {
                this.shippingDate = null;
            }
            for (DBOrderItem orderItem : getItems()) {
                if (shippingInfo.date != null) {
                    if (orderItem.shippingDate == null) {
                        orderItem.setShippingDate(new Date(shippingInfo.date.getTime()));
                    }
                } else {
                    orderItem.setShippingDate(null);
                }
            }
        }
    }

    public boolean shouldApplySalespersonToAllItems() {
        return this.shouldApplySalespersonToAllItems;
    }

    public int getCheckSplitCount() {
        if (checkSplitCount == null || checkSplitCount <= 0) {
            return 1;
        }
        return checkSplitCount;
    }

    public void setCheckSplitCount(int count) {
        this.checkSplitCount = count;
    }

    public DBEmployee getDefaultSalesperson() {
        DBCustomer customer = getCustomer();
        DBEmployee customSalesperson = shouldApplySalespersonToAllItems() ? getSalesperson() : null;

        return customSalesperson == null && customer != null ? customer.getPreferredServiceProvider(): customSalesperson;
    }

    public DBEmployee getSalesperson() {
        if (mSalesperson != null) {
            return mSalesperson;
        }

        if (assignedSalesPersonId != null) {
            mSalesperson = new Select().from(DBEmployee.class).where("id = ?", assignedSalesPersonId).executeSingle();
        }

        return mSalesperson;
    }

    public void setSalesperson(final DBEmployee employee, boolean applyToAllItems) {
        this.shouldApplySalespersonToAllItems = applyToAllItems;
        this.setSalesperson(applyToAllItems ? employee : null);
    }

    public void setSalesperson(final DBEmployee employee) {
        this.mSalesperson = employee;
        this.assignedSalesPersonId = employee != null ? employee.id : null;
        this.assignSalespersonToItemsIfNeeded();
    }

    public void assignSalesPerson(DBEmployee employee, boolean includeCustomAssignment) {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldAutoAssignSalesPerson() && (!this.shouldApplySalespersonToAllItems() || includeCustomAssignment)) {
            this.setSalesperson(employee, true);
        }
    }

    public Shipping.DeliveryProvider getDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(deliveryProviderId);
    }

    public void setDeliveryProvider(Shipping.DeliveryProvider provider) {
        setDeliveryProviderId(provider == null ? null : provider.getId());
    }

    public void setDeliveryProviderId(Integer providerId) {
        deliveryProviderId = providerId;
    }

    public DBEmployee getDeliveryEmployee() {
        if (mDeliveryEmployee != null) { return mDeliveryEmployee; }
        if (deliveryEmployeeId != null) { mDeliveryEmployee = DBEmployee.findById(DBEmployee.class, deliveryEmployeeId); }

        return mDeliveryEmployee;
    }

    public void setDeliveryEmployee(DBEmployee employee) {
        setDeliveryEmployeeId(employee == null ? null : employee.id);
        mDeliveryEmployee = employee;
    }

    public void setDeliveryEmployeeId(Integer employeeId) {
        mDeliveryEmployee = null;
        deliveryEmployeeId = employeeId;
    }

    private List<DBBooking> getAppointmentsToCheckout() {
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new Select()
                    .from(DBBooking.class)
                    .where("isDeleted = 0")
                    .and("orderMId = ?", mobileId)
                    .execute();
        }
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new ArrayList<>();
        }
        return mAppointmentsToCheckout;
    }

    public void setAppointmentsToCheckout(List<DBBooking> appointments) {
        mAppointmentsToCheckout = appointments;
    }

    private double getPreparedTaxTotal() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.useAvalaraTax
                ? tax
                : taxes;
    }

    private void setPreparedTaxTotal(Double value) {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.useAvalaraTax) {
            this.taxes = 0;
            this.tax = value;
        } else {
            this.tax = 0;
            this.taxes = value;
        }
    }

    private void setPreparedTipTotal(double tips) {
        if (this.tips == tips) {
            return;
        }
        this.tips = tips;
        this.total = Money.roundToCents(subtotalExclTax - discount + getPreparedTaxTotal() + this.tips);
    }

    public double getSubTotalExclTax() {
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            amount = Money.add(amount, orderItem.getSubTotal());
        }
        return Money.roundToCents(amount);
    }

    public double getDiscountedSubTotal() {
        return Money.subtract(getSubTotalExclTax(), getDiscount());
    }

    public double getTipEligibleSubTotal() {
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            amount = Money.add(amount, orderItem.getTipEligibleSubTotal());
        }
        return Money.roundToCents(amount);
    }

    public double getAmountPayableByLoyalty() {
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.isPayableByLoyalty()) {
                amount = Money.add(amount, Math.max(orderItem.getDiscountedSubtotal(), 0.0));
            }
        }
        return Money.roundToCents(amount);
    }

    public double getLoyaltyEligibleTotal() {
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.isLoyaltyEligible()) {
                amount = Money.add(amount, Math.max(orderItem.getDiscountedSubtotal(), 0.0));
            }
        }
        return Money.roundToCents(amount);
    }

    public double getDiscount() {
        double discount = 0;
        for (DBOrderItem orderItem : getItems()) {
            discount = Money.add(discount, orderItem.getDiscountAmount());
        }
        return Money.roundToCents(discount);
    }

    public double getTaxAmount() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.useAvalaraTax) {
            double tax = 0;
            for (DBOrderItem orderItem : getItems()) {
                tax += orderItem.getTaxAmount();
            }
            return Money.roundToCents(tax);
        }

        return Money.roundToCents(ListHelper.sumDouble(getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Double>() {
            @Override
            public Double getItem(DBOrderTax item) {
                return item.isDeleted ? 0.0 : item.amount;
            }
        }));
    }

    public double getPendingTipAmount() {
        if (getTipAmount() != 0) { return 0; }
        return ListHelper.sumDouble(getPaymentsWithTips(), new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment item) {
                return item.getTipAmount();
            }
        });
    }

    public double getTipAmount() {
        return sumTips(getTips());
    }

    public static double sumTips(List<DBTip> tips) {
        double tipAmount = 0.0;
        for (DBTip tip : tips) {
            tipAmount = Money.add(tipAmount, tip.amount);
        }
        return Money.roundToCents(tipAmount);
    }

    public double getTotal() {
        return total;
    }

    public double getCustomerTotal() {
        return Money.roundToCents(getTotal() + getPendingTipAmount() + getServiceFee() - getServiceDiscount());
    }

    public double getChargeTotal() {
        double amount = getCustomerTotal();
        return isPaymentsSplitted
                ? Money.roundToCents(amount / getPaymentSplitNumber())
                : amount;
    }

}
