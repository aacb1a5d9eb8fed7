package com.velmeren.DB.Models;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    public static final String MAP_REPRESENTATION_ITEMS = "items";
    public static final String MAP_REPRESENTATION_CUSTOMER = "customer";
    public static final String MAP_REPRESENTATION_TAXES = "orderTaxes";
    public static final String MAP_REPRESENTATION_PAYMENTS = "payments";
    public static final String MAP_REPRESENTATION_TIPS = "orderTips";
    public static final String MAP_REPRESENTATION_CREDIT_CARD_TOKEN = "creditCardToken";
    public static final String CURRENT_TRANSACTION_ID = "CURRENT_TRANSACTION_ID";

    public static final String ORDER_UPDATED = "ORDER_UPDATED";
    public static final String ORDER_DELETED = "ORDER_DELETED";
    public static final String ORDER_DID_SAVE = "ORDER_DID_SAVE";
    public static final String ORDER_KEY = "ORDER_KEY";
    public static final String SEARCHED_ORDER_DETAILS_DID_SYNC = "SEARCHED_ORDER_DETAILS_DID_SYNC";
    public static final String SHIPPING_INFO_CHANGED = "SHIPPING_INFO_CHANGED";

    private static boolean sIsKitchenDisplay = Settings.isAppConfig("kitchenDisplay");

    @Column public String temporaryOrderId;
    @Column public double subtotalExclTax = 0;
    @Column public double subtotalInclTax = 0;
    @Column public double tax = 0;
    @Column public double taxes = 0;
    @Column public double tips = 0;
    @Column public double total = 0;
    @Column public boolean isTaxExempt = false;
    @Column public double discount;
    @Column public boolean isDiscountsAutomationDisabled = false;
    @Column public double frwdBalance;
    @Column public double remainingBalance;
    @Column public double balance = 0;
    @Column public double earnedRewardPoints;
    @Column public double rewardPoints;
    @Column public boolean isSplit = false;
	@Column public boolean isReturn;
	@Column public boolean hasOfflinePayments;
	@Column public Date nextPaymentDate;
	@Column public Double latitude;
	@Column public Double longitude;

    @Column public Integer cashRegisterId;
    @Column public Long cashRegisterMobileId;
	@Column public String finalizedRegisterName;
	@Column public String finalizedDeviceId;
	@Column public String finalizedDeviceName;

	@Column public boolean isMemberPriceEligible = false;

    @Column public Long customerMobileId;
    @Column public Integer customerId;

    @Column public Integer orderTypeId;
    @Column public Integer orderSourceId;
	@Column public Date lastPutOnHoldDate;

	@Column public String partyName;
	@Column public int partySize;

    @Column public boolean shouldApplySalespersonToAllItems;
    @Column public Integer salesPersonId;
    @Column public Integer assignedSalesPersonId;
	@Column public String firstSalesPersonName;

    @Column public Integer companyId;
    @Column public Integer shippingOptionId;
    @Column public Integer shippingStatusId;
    @Column public Integer deliveryEmployeeId;
    @Column public Integer deliveryProviderId;
	@Column public String externalDeliveryProvider;
	@Column public String shippingDetailsData;
	@Column public Date shippingDate;

    @Column public Date processingStartDate;
    @Column public Date processingEndDate;
    @Column public Date finalizedDate;
    @Column public Date createdOn;

    @Column public boolean isPaymentsSplitted;
	@Column public Integer paymentsSplitNumber;
	@Column public boolean isTipAdjusted;
	@Column public Integer checkSplitCount;
	@Column public Boolean isPaymentsSplitFinished;

	@Column public Boolean changesAllowed;
    @Column public boolean isOnHold;

	@Column public Integer previousOrderId;
	@Column public Long previousOrderMobileId;

	@Column public Integer kioskDeviceId;

    @Column public String deviceId;
	@Column public String deviceName;
    @Column public String version;

	@Column public String registerName;
	@Column(name = "tableNumber") public String customReference;

    @Column public String currencyCode;

    @Column public Integer marketingLogId;

	@Column public String customAttributes;

	@Column public Integer creditCardTokenId;

	@Column public String transactionErrors;

    public static final int VALIDATE_PARAM_DEFAULT = Integer.MAX_VALUE;
    /**
     * Validation flag for on-hold checks.
     */
    public static final int VALIDATE_PARAM_ON_HOLD = 0x1;
    /**
     * Validation flag for EBT restriction checks.
     */
    public static final int VALIDATE_PARAM_EBT_RESTRICTION = 0x2;
    private int mCurrentOrderValidationParam = VALIDATE_PARAM_DEFAULT;
    private OrderCustomAttributes mCustomAttributesCache;
	public boolean isAdditionalPayment = false;
	public boolean isDisabled = false;

    public void removeVirtualPaymentsIfNeeded() {
        if (isReturn) {
            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    payment.markAsDeleted();
                }
            }
        }
    }

    public boolean isCdpEnabled() {
        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return false;
        }

        return company.isCdpEnabled() && cdpEnabled && getDiscountedSubTotal() > 0;
    }

    @Column public boolean cdpEnabled = true;
    public void setCdpEnabled(boolean enabled) {
        if (enabled == cdpEnabled) {
            return;
        }

        cdpEnabled = enabled;
        onOrderChanged();
    }

    @Column public Double taxRate;

    private DBEmployee mDeliveryEmployee;
    private DBEmployee mSalesperson;
    private DBCustomer mCustomer;
    private List<DBTip> mTips;
    private List<DBOrderItem> mVoidedItems;
    private DBCreditCardToken mCreditCardToken;
    private List<DBOrderItem> mItems;
    private List<DBOrderTax> mOrderTaxes;
    private DBOrder mReturnOrder;
    private DBOrder mPreviousOrder;
    private List<DBOrderItem> mAccountReceivableItems;
    private List<DBPayment> mPayments;
    private List<DBPayment> mWebPaymentsToVoidOnRefund;

	private List<DBBooking> mAppointmentsToCheckout;

    private boolean mTaxCalculated;
    private Map<DBCartRestriction, List<DBOrderItem>> mAppliedRestrictions = new HashMap<>();
    private static final String CUSTOM_REFERENCE_COLUMN_NAME = "tableNumber";
	private boolean mIsDiscountsCleared = false;
	private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();
	private List<DBDiscount> mPendingDiscounts;

    // Pending discounts are cached in memory and persisted as ids in the custom attributes
    private List<DBDiscount> getPendingDiscounts() {
        if (mPendingDiscounts != null && !mPendingDiscounts.isEmpty()) {
            return mPendingDiscounts;
        }

        List<Integer> pendingDiscountIds = getCustomAttributes().pendingDiscounts;
        if (pendingDiscountIds != null && !pendingDiscountIds.isEmpty()) {
            mPendingDiscounts = new ArrayList<>();
            for (Integer discountId : pendingDiscountIds) {
                if (discountId == null) {
                    continue;
                }

                DBDiscount discount = SyncableEntity.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    mPendingDiscounts.add(discount);
                }
            }
            return mPendingDiscounts;
        }

        return new ArrayList<>();
    }

    private void addPendingDiscount(DBDiscount discount) {
        List<DBDiscount> pendingDiscounts = getPendingDiscounts();
        pendingDiscounts.add(discount);
        setPendingDiscounts(pendingDiscounts);
    }

    private void setPendingDiscounts(List<DBDiscount> pendingDiscounts) {
        mPendingDiscounts = pendingDiscounts;
        List<Integer> pendingDiscountIds = pendingDiscounts != null && !pendingDiscounts.isEmpty()
                ? ListHelper.select(pendingDiscounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount discount) {
                return discount.id;
            }
        }) : null;
        getCustomAttributes().pendingDiscounts = pendingDiscountIds;
    }

	public void applyRestriction(DBCartRestriction restriction, List<DBOrderItem> items) {
        mAppliedRestrictions.put(restriction, items);
        for (DBOrderItem orderItem : items) {
            orderItem.applyRestriction(restriction);
        }
    }

    public Map<DBCartRestriction, List<DBOrderItem>> getAppliedRestrictions() {
        return mAppliedRestrictions;
    }

    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
        for (DBOrderItem orderItem : getItems()) {
            orderItem.clearAppliedRestrictions();
        }
    }

    public boolean addAndApplyDiscounts(List<String> couponCodes, boolean allowDuplicates) {
        return addAndApplyDiscounts(couponCodes, getAppliedDiscounts(), allowDuplicates, true);
    }

    public boolean addAndApplyDiscounts(List<String> couponCodes, List<DBDiscount> discounts, boolean allowDuplicates, boolean notifyOrderChanged) {
        if (couponCodes.isEmpty()) {
            return false;
        }

        boolean added = false;
        for (String couponCode : couponCodes) {
            final DBDiscount discount = DBDiscount.findByCouponCode(couponCode);
            if (discount == null) {
                continue;
            }

            if (!allowDuplicates && ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount appliedDiscount) {
                    return Objects.equals(appliedDiscount.id, discount.id);
                }
            }) != null) {
                continue;
            }

            discounts.add(discount);
            added = true;
        }

        applyDiscounts(discounts, notifyOrderChanged);
        return added;
    }

    public void applyDiscounts(List<DBDiscount> discounts) {
        applyDiscounts(discounts, true);
    }

    public void applyDiscounts(List<DBDiscount> discounts, boolean notifyOrderChanged) {
        setPendingDiscounts(null);

        if (discounts.isEmpty()) {
            clearOrderLevelDiscounts();
        } else {
            mDiscountsToApply.addAll(discounts);
        }

        if (notifyOrderChanged) {
            onOrderChanged();
        }
    }

    public void addToAppliedDiscounts(DBDiscount discount) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        appliedDiscounts.add(discount);
        applyDiscounts(appliedDiscounts);
    }

    public void removePaymentDiscount(final DBPayment payment) {
        removeDiscountsWithPredicate(new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                return Objects.equals(discount.paymentMobileId, payment.mobileId);
            }
        });
    }

    private void removeDiscountsWithPredicate(ListHelper.ItemDelegate<DBDiscount, Boolean> predicate) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        DBDiscount discount = ListHelper.firstOrDefault(appliedDiscounts, predicate);
        if (discount == null) {
            return;
        }

        appliedDiscounts.remove(discount);
        applyDiscounts(appliedDiscounts);
    }

    public List<DBDiscount> getDiscountsToApply() {
        return mDiscountsToApply;
    }

    private void clearOrderLevelDiscounts() {
        mIsDiscountsCleared = true;
        mDiscountsToApply.clear();

        for (DBOrderItem orderItem : getItems()) {
            orderItem.clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
        }
    }

    public int getValidationParam() {
        return mCurrentOrderValidationParam;
    }

    public void setValidationParam(int validationParam) {
        mCurrentOrderValidationParam = validationParam;
    }

    // Clears the given flag bits
    public void excludeFromValidationParam(int param) {
        mCurrentOrderValidationParam = ~param & mCurrentOrderValidationParam;
    }

    // Sets the given flag bits
    public void addToValidationParam(int param) {
        mCurrentOrderValidationParam = param | mCurrentOrderValidationParam;
    }

	private boolean mIsRainCheckRefund;
	private boolean mIsHstRebateEligible = false;

    public boolean isRainCheckRefund() {
        return mIsRainCheckRefund;
    }

    public void setIsRainCheckRefund(boolean isRainCheckRefund) {
        mIsRainCheckRefund = isRainCheckRefund;
    }

    public boolean isHstRebateEligible() {
        return mIsHstRebateEligible;
    }

    public void setHstRebateEligible(boolean isHstRebateEligible) {
        mIsHstRebateEligible = isHstRebateEligible;
    }

	public boolean isEligibleForTips() {
		DBCompany company = DBCompany.currentCompany();

		boolean allowTips = company != null && company.tipsEnabled;
		boolean tipsAdjusted = getTipAmount() > 0 || !getPaymentsWithTips().isEmpty();

		return allowTips && !tipsAdjusted && !isPaymentsSplitted && !isAdditionalPayment && getTotalToPay() > 0 && getTipEligibleSubTotal() > 0;
	}

    public BillInfo createBillInfo(final int billNumber) {
        final BillInfo billInfo = new BillInfo(billNumber);

        List<DBOrderItem> billItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.splitBillNumber == null || Objects.equals(orderItem.splitBillNumber, billNumber);
            }
        });

        for (DBOrderItem orderItem : billItems) {
            orderItem.recalculateTotal(true);
        }

        billInfo.orderItems = billItems;
        billInfo.tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });
        billInfo.payments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                return payment.splitBillNumber == null || Objects.equals(payment.splitBillNumber, billNumber);
            }
        });

        billInfo.orderTaxes = generateItemsTaxes(billInfo.orderItems, null);

        billInfo.tipsAmount = sumTips(billInfo.tips);

        DBOrder billTempOrder = new DBOrder();
        billTempOrder.customAttributes = customAttributes;
        billTempOrder.mItems = billInfo.orderItems;
        billTempOrder.mTips = billInfo.tips;
        billTempOrder.mPayments = billInfo.payments;
        billTempOrder.mOrderTaxes = billInfo.orderTaxes;
        billTempOrder.tips = billInfo.tipsAmount;
        billTempOrder.prepareTotals();

        int splitCount = getCheckSplitCount();
        if (splitCount == 1) {
            billInfo.chargeTotal = billTempOrder.getChargeTotal();
        } else {
            double billTotal = billTempOrder.calculateTotal(false);
            billTotal += billTempOrder.getServiceFee();
            billTotal -= billTempOrder.getServiceDiscount();
            billTotal = Money.roundToCents(billTotal);

            // Divide the bill total by the payment split count
            if (isPaymentsSplitted) {
                billTotal = Money.roundToCents(billTotal / (double)getPaymentSplitNumber());
            }

            double splitAmount = Money.roundToEven(billTotal, splitCount, (billNumber == 0));
            billInfo.chargeTotal = Money.add(splitAmount, billInfo.tipsAmount);
        }

        billInfo.billTempOrder = billTempOrder;

        return billInfo;
    }

	public DBOrder() {
		DBCompany currentCompany = DBCompany.currentCompany();

		this.temporaryOrderId = UUID.randomUUID().toString();
		this.companyId = UserSession.getInstance().getCurrentCompanyId();
		this.salesPersonId = UserSession.getInstance().getCurrentUserId();
		this.createdOn = sIsKitchenDisplay ? null : DateUtil.sqlNow();
		this.changesAllowed = true;
		this.isOnHold = false;
		this.deviceId = ICDevice.getDeviceId();
        this.deviceName = ICDevice.getDeviceName();
		this.version = LocalizationManager.getAppVersion();
		this.registerName = ICDevice.getUserDefinedName();

		if (currentCompany != null) {
			DBCurrency currency = currentCompany.getCurrency();
			if (currency != null) {
				this.currencyCode = currency.currencyCode;
			}

			this.shippingOptionId = currentCompany.getDefaultShippingMethod().id;
		}
	}

    //region Order Custom Attributes
    public OrderCustomAttributes getCustomAttributes() {
        if(mCustomAttributesCache == null) {
            mCustomAttributesCache = OrderCustomAttributes.fromJson(customAttributes);
        }

        return mCustomAttributesCache;
    }

    public void reloadCustomAttributes() {
        mCustomAttributesCache = null;
    }
    //endregion

    //region Transaction Attempts
    public int getTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        Integer attempt = transactionAttempts != null ? transactionAttempts.get(paymentMethod.getId()) : null;
        return attempt != null ? attempt : 0;
    }

    public int incrementTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts == null) {
            transactionAttempts = new HashMap<>();
            getCustomAttributes().transactionAttempts = transactionAttempts;
        }

        Integer id = paymentMethod.getId();
        Integer currentAttempt = transactionAttempts.get(id);
        currentAttempt = currentAttempt == null ? 0 : currentAttempt;

        int newAttempt = currentAttempt + 1;
        transactionAttempts.put(id, newAttempt);

        return newAttempt;
    }
    //endregion

    public double getOrderPackageItemsQuantity(final Integer orderPackageItemId, final Long itemId) {
        return ListHelper.sumDouble(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                if (item.isPrepaidPackageRedemption() &&
                        orderPackageItemId.equals(item.orderPackageItemId) &&
                        !item.mobileId.equals(itemId)) {
                    return item.redemptionQuantity;
                } else return 0.0;
            }
        });
    }

    public boolean hasPrepaidPackages() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isPrepaidPackage();
            }
        }).size() > 0;
    }
    public boolean isUnfulfilled() {
        return isUnfulfilled(shippingOptionId, shippingStatusId);
    }
    public boolean isOnline() {
        return isOnline(orderSourceId);
    }
    public static boolean isUnfulfilled(Integer shippingOption, Integer shippingStatus) {
        int noShipping = Shipping.Type.None.id;
        List<Integer> completedShippingStatuses = Arrays.asList(
                Shipping.Status.ShippingNotRequired.getId(),
                Shipping.Status.Shipped.getId(),
                Shipping.Status.Delivered.getId(),
                Shipping.Status.Canceled.getId(),
                Shipping.Status.Undeliverable.getId()
        );
        return shippingOption != null &&
                shippingOption > noShipping &&
                shippingStatus != null &&
                !completedShippingStatuses.contains(shippingStatus);
    }

    public static boolean isOnline(Integer orderSourceId) {
        return orderSourceId != null && OrderSource.fromId(orderSourceId).isOnline();
    }

    public boolean containsDiscountsWithLimitations() {
        return ListHelper.firstOrDefault(getActiveOrderDiscounts(), new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount item) {
                DBDiscount discount = item.getDiscount();
                return discount != null && discount.getLimitationType() != DBDiscount.LimitationType.Unlimited;
            }
        }) != null;
    }

	public boolean anyDataForHistoricalBasedDiscounts(boolean strict) {
		DBCustomer customer = getCustomer();
		if (!DBCustomer.isValidCustomer(customer)) {
			return false;
		}

		List<DBOrderItem> orderItems = getItems();
		List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts();

		for (DBDiscount discount : discounts) {
			if (discount.getAutomationSettings().type == DBDiscount.AutomationType.ProductBundle) {
				final List<DBDiscountAppliedToProductService> appliedProducts = discount.getAppliedProducts();

				if (strict) {
					DBOrderItem orderItem = ListHelper.firstOrDefault(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
						@Override
						public Boolean getItem(final DBOrderItem orderItem) {
							return ListHelper.firstOrDefault(appliedProducts, new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, Boolean>() {
								@Override
								public Boolean getItem(DBDiscountAppliedToProductService discountAppliedToProductService) {
									return discountAppliedToProductService.productId.equals(orderItem.productId);
								}
							}) != null;
						}
					});

					if (orderItem != null) {
						return true;
					}
				} else if (!appliedProducts.isEmpty()) {
					return true;
				}
			}
		}

		return false;
	}

	public static class BillInfo {
		public final int billNumber;

		public List<DBOrderItem> orderItems;
		public List<DBTip> tips;
		public List<DBPayment> payments;
		public List<DBOrderTax> orderTaxes;
		public double tipsAmount;

		public double chargeTotal;
		public DBOrder billTempOrder;

		public BillInfo(int billNumber) {
			this.billNumber = billNumber;
		}
	}
}
