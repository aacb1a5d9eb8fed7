/*
 * Holds the catalogue of payment methods the register and self-ordering screens can offer. Each
 * method is a PaymentMethod instance, usually an anonymous subclass, that decides per order
 * whether it is available and which fragment collects its details. Static initialisers fill four
 * lists (register, self-checkout, customer-preferred and suggested), and ALL_METHODS joins them
 * for id lookups. The static getters filter a list by calling isAvailable(order) on each entry.
 * Several isAvailable overrides also write mDescription or cache a token or earlier payment, so
 * getDescription, getName and maxPaymentAmountForOrder show the result of the last isAvailable
 * call on that shared static instance.
 */
package com.velmeren.Configuration;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethods.AccountPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.BuiltInRewardsPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.IntegratedGiftCardPaymentMethod;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ChequePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.CreditLoanPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.CustomMethodPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.EMoneyPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.EbtPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.GiftCardPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.LevelUpPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.LinkedCreditCardRefundFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ManualEntryPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.MembershipPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.OutsidePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PreselectedTokenPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RezExpertPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SquarePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.StoreCreditPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SwipePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TippablePaymentMethodFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TokenPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingGiftCardPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingHouseAccountPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingPinPadFragment;
import com.velmeren.UI.Shared.FontCache;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The static lists hold one long-lived instance per method, shared by every caller. Any per-order
 * state set in isAvailable is overwritten by the next order checked. Only custom methods are
 * created fresh, once per call to getMethodsAvailableForRegister.
 */
public class PaymentMethod {
    /**
     * These ids identify a PaymentMethod entry, not a Type. Most differ from the matching Type id:
     * for example, CREDITCARD_ID is 4 while Type.CreditCard is 5, and OUTSIDEPAYMENT_ID is 3 while
     * Type.OutsidePayment is 4. Only Cash, CheckMoneyOrder and RewardPoints share their number,
     * because their Type entries use these constants.
     */
    public static final int CASH_ID = 1;
    public static final int CHECKMONEYORDER_ID = 2;
    public static final int OUTSIDEPAYMENT_ID = 3;
    public static final int CREDITCARD_ID = 4;
    public static final int CREDITCARD_SQUARE_ID = 5;
    public static final int CREDITCARD_MANUAL_ENTRY_ID = 6;
    public static final int CREDITCARD_TOKEN_ID = 10;
    public static final int PAYLATER_ID = 11;
    public static final int STORECREDIT_ID = 12;
    public static final int REWARDPOINTS_ID = 13;
    public static final int REWARDPOINTS_SYNERGY_ID = 14;
    public static final int MEMBERSHIP_ID = 15;
    public static final int DIRECTPAY_ID = 16;
    public static final int PURE_PRIVILEGE_ID = 17;
    public static final int CHARGE_TO_ROOM_ID = 18;
    public static final int EBT_ID = 19;
    public static final int CREDIT_LOAN_ID = 20;
    public static final int REWARDPOINTS_LEVELUP_ID = 21;

    /**
     * The gift card ids sit out of numeric order, with the external variant at 22. Each id must
     * stay unique across ALL_METHODS, because getPaymentMethodWithId returns the first match.
     */
    public static final int GIFTCARD_EXTERNAL_ID = 22;
    public static final int GIFTCARD_ID = 7;
    public static final int GIFTCARD_TERMINAL_ID = 8;
    public static final int GIFTCARD_ACCOUNT_ID = 9;

    /**
     * Every custom method built in appendCustomMethodsToList shares this id. Individual custom
     * methods are told apart by customId, which holds the DBCustomPaymentMethod id.
     */
    public static final int CUSTOM_METHOD_ID = 1000;

    /**
     * Each list uses its own range: 100s for self-checkout, 200s for customer-preferred and 300
     * for suggested. This keeps those entries from colliding with register ids in
     * getPaymentMethodWithId.
     */
    public static final int SELFCHECKOUT_CREDITCARD_ID = 100;
    public static final int SELFCHECKOUT_GIFTCARD_ACCOUNT_ID = 101;
    public static final int SELFCHECKOUT_GIFTCARD_ID = 102;
    public static final int SELFCHECKOUT_GIFTCARD_TERMINAL_ID = 103;

    public static final int CUSTOMER_PREFERRED_REWARDPOINTS_ID = 200;
    public static final int CUSTOMER_PREFERRED_CREDITCARD_TOKEN_ID = 201;

    public static final int SUGGESTED_CREDITCARD_LINKED = 300;

    /**
     * This is the payment category behind one or more methods. Its id, not the method id, is the
     * value used for paymentMethodId in DBPaymentSettings queries and for comparing stored
     * payments.
     */
    public enum Type {
        Cash(CASH_ID),
        CheckMoneyOrder(CHECKMONEYORDER_ID),
        StoreCredit(3),
        OutsidePayment(4),
        CreditCard(5),
        PayLater(6),
        DirectPay(7),
        GiftCard(8),
        PurePrivilege(9),
        Membership(10),
        PinPadSwipe(11),
        PinPadManual(12),
        RewardPoints(REWARDPOINTS_ID),
        ChargeToRoom(14),
        Custom(15),
        ECommerce(16),
        Ebt(17),
        CreditLoan(18);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * This is a linear scan over values(). It returns null for an id no constant carries, so
         * callers must handle null.
         */
        public static Type getById(int id) {
            for (Type type : Type.values()) {
                if (type.id == id) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Only the card categories that run through a pin pad or card processor count as signature
         * based. Cash, gift cards and every other category return false.
         */
        public boolean isSignatureBased() {
            return this == PinPadSwipe || this == PinPadManual || this == CreditCard;
        }

        /**
         * Arrays.asList returns a fixed-size list. tipAdjustableTypes therefore copies it into an
         * ArrayList before adding PayLater.
         */
        public static List<Type> integratedCardTypes() {
            return Arrays.asList(CreditCard, Ebt);
        }

        /**
         * The result is CreditCard, Ebt and PayLater. A new list is built on every call, so
         * callers may modify it freely.
         */
        public static List<Type> tipAdjustableTypes() {
            List<Type> types = new ArrayList<>(integratedCardTypes());
            types.add(PayLater);
            return types;
        }

        public boolean isTipAdjustable() {
            return tipAdjustableTypes().contains(this);
        }

        public boolean isIntegratedCard() {
            return integratedCardTypes().contains(this);
        }

        public boolean isCard() {
            return isIntegratedCard() || this == OutsidePayment;
        }

        /**
         * Every non-card category is eligible, and among cards only Ebt is. For example, Cash
         * gives true and CreditCard gives false. OutsidePayment counts as a card through isCard,
         * so it gives false, while Ebt is a card but is explicitly allowed.
         */
        public boolean isCdpEligible() {
            return !isCard() || this == Ebt;
        }
    }

    /**
     * This is set only through setCustomId, for methods built from DBCustomPaymentMethod records.
     * For built-in methods it stays null.
     */
    private Integer customId;
    public Type type;
    public final Integer imageResourceId;
    public Integer iconResourceId;
    /**
     * When this is null, getFragmentClass falls back to the tip-prompt check. A null result there
     * means the payment needs no extra page.
     */
    private Class<? extends PaymentMethodPageFragment> fragmentClass;
    private final int mNameResId;
    private final boolean mIsRefundSupported;
    private int mId;
    /**
     * isAvailable overrides write this field as a side effect. getDescription shows it in place of
     * the display name when it is non-empty.
     */
    protected String mDescription;

    private static final List<PaymentMethod> REGISTER_METHODS = new ArrayList<>();

    static {
        // Cash has no fragment, so whether it opens a page depends only on the tip-prompt settings
        // in getFragmentClass.
        addItem(REGISTER_METHODS, new PaymentMethod(CASH_ID, Type.Cash, null, R.string.payment_method_Cash, R.string.ic_monetization_on, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();

                // With Cdp enabled, the description shows the amount after this type's estimated
                // service discount. For example, a total to pay of 100.00 with an estimated
                // discount of 3.50 shows "Cash: 96.50" in formatted currency. The description is
                // updated before the availability result is known, so it is set even when cash
                // turns out unavailable.
                if (order.isCdpEnabled()) {
                    mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(order.getTotalToPay() - order.getEstimatedServiceDiscount(type)));
                } else {
                    mDescription = null;
                }

                // The company flag is tested before the base rules. Because && short-circuits,
                // super.isAvailable runs only when cash is enabled.
                return company != null && company.cashEnabled && super.isAvailable(order);
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(CHECKMONEYORDER_ID, Type.CheckMoneyOrder, ChequePaymentFragment.class, R.string.payment_method_CheckMoneyOrder, R.string.ic_checkbook, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();

                if (order.isCdpEnabled()) {
                    mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(order.getTotalToPay() - order.getEstimatedServiceDiscount(type)));
                } else {
                    mDescription = null;
                }

                return super.isAvailable(order) && company != null && company.checkEnabled;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(OUTSIDEPAYMENT_ID, Type.OutsidePayment, OutsidePaymentFragment.class, R.string.payment_method_OutsidePayment, R.string.ic_launch, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.outsidePaymentEnabled;
            }
        });

        // This is the main card entry. Its page depends on the company's processing setup, and its
        // installment and renewal rules differ from the manual and token card entries.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_ID, Type.CreditCard, SwipePaymentFragment.class, R.string.payment_method_CreditCard, R.string.ic_credit_card, true) {
            @Override
            public Class<? extends PaymentMethodPageFragment> getFragmentClass() {
                DBCompany company = DBCompany.currentCompany();

                if (company == null) {
                    return super.getFragmentClass();
                }

                // A supported pin pad service takes priority over the Emoney merchant type. Any
                // other setup keeps the swipe fragment given to the constructor.
                if (company.isPinPadServiceSupported()) {
                    return PinPadPaymentFragment.class;
                } else if (company.getMerchantType() == DBCompany.MerchantType.Emoney) {
                    return EMoneyPaymentFragment.class;
                }

                return super.getFragmentClass();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();

                if (company == null) {
                    return false;
                }

                // Credit card processing must be enabled, plus either swipe processing or a pin
                // pad service. Either one is enough to offer this entry.
                return super.isAvailable(order) && company.isCreditCardProcessingEnabled() &&
                        (company.isSwipeCreditCardProcessingEnabled() || company.isPinPadServiceSupported());
            }

            @Override
            public boolean isAvailableForInstallments() {
                DBCompany company = DBCompany.currentCompany();
                // Installments are tied to the PayPal credit card provider. The manual entry
                // checks getMerchantType for PayPal instead.
                return company != null && company.getCreditCardProvider() == DBCompany.MerchantType.PayPal;
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // Memberships with renewal are allowed here only when token processing is enabled,
                // presumably so the card can be charged again later.
                return company != null && company.isTokenCreditCardProcessingEnabled();
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_SQUARE_ID, Type.CreditCard, SquarePaymentFragment.class, R.string.payment_method_CreditCard, R.string.ic_square_inc, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            // The Square label replaces the generic credit card name only while regular credit
            // card processing is also enabled. This keeps the two card entries apart in the list.
            @Override
            public String getDisplayName() {
                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.isCreditCardProcessingEnabled()) {
                    return LocalizationManager.getString(R.string.payment_method_Square);
                }

                return super.getDisplayName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isSquarePaymentEnabled();
            }

            // Pinning the provider to Square makes getSelectionByProvider look up Square-specific
            // payment settings, whatever the company's main merchant type is.
            @Override
            public Integer getMerchantProviderId() {
                return DBCompany.MerchantType.Square.getProviderId();
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_MANUAL_ENTRY_ID, Type.CreditCard, ManualEntryPaymentFragment.class, R.string.payment_method_CreditCardManual, R.string.ic_credit_card, true) {
            @Override
            public String getName() {
                return LocalizationManager.getString(R.string.payment_method_CreditCardManual);
            }

            // The constructor passes refundSupported true, but this override ignores that field.
            // Refund support follows the company's manual-refund flag instead.
            @Override
            public boolean isRefundSupported() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isManualCreditCardProcessingForRefundsEnabled();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isManualCreditCardProcessingEnabled();
            }

            @Override
            public boolean isAvailableForInstallments() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.getMerchantType() == DBCompany.MerchantType.PayPal;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(GIFTCARD_EXTERNAL_ID, Type.GiftCard, null, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null &&
                        company.getGiftCardProvider()  == DBCompany.GiftCardProvider.External;
            }

            // Records a gift card payment with type "external" as default transaction JSON.
            // Presumably this is because no fragment collects card details for this entry.
            @Override
            public String createDefaultTransactionData() {
                DBPayment.GiftCardPaymentInfo paymentInfo = new DBPayment.GiftCardPaymentInfo();
                paymentInfo.type = "external";
                return JsonParser.toJson(paymentInfo);
            }
        });

        addItem(REGISTER_METHODS, new IntegratedGiftCardPaymentMethod(GIFTCARD_ID, GiftCardPaymentFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();

                // This entry and the terminal one below depend on isTerminalDriven in opposite
                // ways. That way at most one integrated gift card entry shows on the register at a
                // time.
                return super.isAvailable(order) && company != null &&
                        company.isIntegratedGiftCardProcessingEnabled() && !isTerminalDriven();
            }
        });

        addItem(REGISTER_METHODS, new IntegratedGiftCardPaymentMethod(GIFTCARD_TERMINAL_ID, PinPadPaymentFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && isTerminalDriven();
            }
        });

        addItem(REGISTER_METHODS, new AccountPaymentMethod());

        // This entry requires a synced customer, presumably because the stored card tokens belong
        // to that customer record.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_TOKEN_ID, Type.CreditCard, TokenPaymentFragment.class, R.string.payment_method_CreditCardToken, R.string.ic_credit_card_clock_outline, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isRefundSupported() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isTokenCreditCardProcessingForRefundsEnabled();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                DBCustomer customer = order.getCustomer();
                return super.isAvailable(order) && DBCustomer.isValidSyncedCustomer(customer)
                        && company != null && company.isTokenCreditCardProcessingEnabled();
            }

            @Override
            public boolean isAvailableForInstallments() {
                // Token payments are always allowed when an order's payments are split into
                // installments.
                return true;
            }
        });

        // Refunds are unsupported, so the base isAvailable hides Pay Later on every return order.
        addItem(REGISTER_METHODS, new PaymentMethod(PAYLATER_ID, Type.PayLater, null, R.string.payment_method_PayLater, R.string.ic_event, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                DBCustomer customer = order.getCustomer();
                // Because && short-circuits, customer.isPayLaterEnabled is read only after
                // isValidCustomer(customer) has returned true. Split orders and orders containing
                // house account items exclude Pay Later.
                return company != null && DBCustomer.isValidCustomer(customer) && super.isAvailable(order) &&
                        company.payLaterEnabled && customer.isPayLaterEnabled && !order.isSplit  && !order.hasHouseAccountItems();
            }

            @Override
            public boolean isCancelable(DBOrder order) {
                return !order.isReturn;
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // Orders with no membership items always pass this check. Orders with membership
                // items pass only when the company allows selling memberships on Pay Later.
                return company != null && (!order.anyMembershipItems() || company.allowSellMembershipsUsingPayLater);
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(STORECREDIT_ID, Type.StoreCredit, StoreCreditPaymentFragment.class, R.string.payment_method_StoreCredit, R.string.ic_store, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                // Store credit needs a synced customer. This check runs first and returns before
                // the company is looked up.
                if (!DBCustomer.isValidSyncedCustomer(order.getCustomer())) {
                    return false;
                }

                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.storeCreditEnabled;
            }
        });

        addItem(REGISTER_METHODS, new BuiltInRewardsPaymentMethod(REWARDPOINTS_ID));

        addItem(REGISTER_METHODS, new PaymentMethod(REWARDPOINTS_SYNERGY_ID, Type.RewardPoints, SynergyPaymentFragment.class, R.string.payment_method_RewardPoints, R.string.ic_stars, false) {
            @Override
            public String getName() {
                // The displayed name is the current loyalty program's name, not the resource
                // string. Because super.getDisplayName() calls this getName, the description below
                // shows the program name too.
                return DBLoyaltyProgram.getCurrentProgramName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                // Only one reward points payment is allowed per order. Once one exists, this entry
                // disappears.
                if (!DBLoyaltyProgram.isSynergy()) {
                    return false;
                } else if (order.hasRewardPointsPayments()) {
                    return false;
                }

                boolean available = !order.isAdditionalPayment && super.isAvailable(order);
                DBOrder.OrderCustomerInfo info = order.getCustomerInfo();
                // A description is set only when the method is available and the customer has a
                // valid reward, for example "Program: 5.00". In every other case it is cleared, so
                // getDescription falls back to the name.
                mDescription = available && info != null && info.hasValidReward() ? String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(info.rewardAmount.doubleValue())) : null;

                return available;
            }

            // Whether a redemption counts as a discount depends on the current program's
            // redemption type, not on the payment passed in. With no current program, it returns
            // false.
            @Override
            public boolean shouldApplyAsDiscount(DBPayment payment) {
                DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
                return program != null && program.getRedemptionType() == DBLoyaltyProgram.RedemptionType.Discount;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(MEMBERSHIP_ID, Type.Membership, MembershipPaymentFragment.class, R.string.payment_method_Membership, R.string.ic_card_membership, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();

                // maxPaymentAmountForOrder is evaluated before the active-membership lookup. An
                // order with nothing left to pay by membership skips that query.
                return super.isAvailable(order) && company != null && company.membershipPayEnabled &&
                        DBCustomer.isValidSyncedCustomer(order.getCustomer()) && maxPaymentAmountForOrder(order) > 0 &&
                        !DBMembershipInfo.getActiveForCustomer(order.getCustomer(), DBMembershipInfo.ProductType.Membership).isEmpty();
            }

            // Caps the membership payment at the total of items that allow paying by membership,
            // minus membership payments already made. For example, with items of 30 (eligible) and
            // 20 (not eligible) and an order total of 50, the cap is 30. If 10 was already paid by
            // membership, the result is 20. The result never drops below 0.
            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                List<DBOrderItem> allItems = order.getItems();
                int membershipItemsCount = 0;

                double membershipItemsTotal = 0.0;
                for (DBOrderItem item : allItems) {
                    DBProductService productService = item.getProductService();
                    if (productService != null && productService.enablePayingByMembership) {
                        membershipItemsCount++;
                        membershipItemsTotal = Money.add(membershipItemsTotal, item.getTotal());
                    }
                }

                // A zero or negative eligible total, including an order with no eligible items,
                // returns 0. isAvailable then hides this method.
                if (membershipItemsTotal <= 0) {
                    return 0;
                }

                double orderTotal = order.getTotal(false);
                // The order total is used instead when every item is eligible, or when eligible
                // items add up to more than the order total. For example, with all items eligible
                // and an order-level discount bringing 60 down to 54, the cap is 54.
                double maxAmount = membershipItemsTotal > orderTotal || membershipItemsCount == allItems.size() ?
                        orderTotal : membershipItemsTotal;

                // Only payments whose Type is Membership count here. Payments by other methods
                // don't reduce the membership allowance.
                double membershipPaymentsTotal = ListHelper.sumDouble(order.getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment payment) {
                        return payment.getPaymentType() == Type.Membership ? payment.paymentAmount : 0.0;
                    }
                });

                return Math.max(Money.subtract(maxAmount, membershipPaymentsTotal), 0);
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(DIRECTPAY_ID, Type.DirectPay, null, R.string.payment_method_DirectPay, R.string.ic_card_travel, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.directPayEnabled;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(PURE_PRIVILEGE_ID, Type.PurePrivilege, null, R.string.payment_method_PurePrivilege, R.string.ic_favorite, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.purePrivilegeEnabled;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(CHARGE_TO_ROOM_ID, Type.ChargeToRoom, RezExpertPaymentFragment.class, R.string.payment_method_charge_to_room, R.string.ic_room_service, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isChargeToRoomEnabled();
            }
        });

        // EBT runs only on a PAX merchant with a supported pin pad service and the company's EBT
        // flag. It then needs the order's EBT restrictions to pass and a non-zero applicable
        // amount.
        addItem(REGISTER_METHODS, new PaymentMethod(EBT_ID, Type.Ebt, EbtPaymentFragment.class, R.string.payment_method_ebt, R.string.ic_credit_card, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                boolean available = super.isAvailable(order) && company != null &&
                        company.isPinPadServiceSupported() && company.getMerchantType() == DBCompany.MerchantType.PAX &&
                        company.ebtEnabled;

                double applicableAmount = 0;
                if (available) {
                    available = order.validateEbtRestrictions();

                    if (available) {
                        applicableAmount = getApplicableAmount(order);
                        available = applicableAmount != 0;
                    }
                }

                // The description is written even when EBT is unavailable, in which case it shows
                // a zero amount.
                mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(applicableAmount));

                return available;
            }

            // Takes the smaller of the amount to pay and the unpaid EBT-qualified item total. For
            // example, with 50 to pay, 40 of qualified items and 15 already paid by EBT, the
            // result is min(50, 25), which is 25. Absolute values are used, so return orders with
            // negative totals are measured by magnitude.
            @Override
            public double getApplicableAmount(DBOrder order) {
                double total = Math.abs(order.getTotalToPay());

                double ebtQualifiedItemsTotal = 0;
                for (DBOrderItem orderItem : order.getItems()) {
                    DBProductService product = orderItem.getProductService();
                    if (product != null && product.ebtQualified) {
                        ebtQualifiedItemsTotal = Money.add(ebtQualifiedItemsTotal, Math.abs(orderItem.total));
                    }
                }

                double ebtPaymentsTotal = 0;
                for (DBPayment payment : order.getPayments()) {
                    if (payment.getPaymentType() == Type.Ebt) {
                        ebtPaymentsTotal = Money.add(ebtPaymentsTotal, Math.abs(payment.paymentAmount));
                    }
                }

                return Math.min(total, Money.subtract(ebtQualifiedItemsTotal, ebtPaymentsTotal));
            }

            // The same value serves as the payment cap. Entering more than the qualified remainder
            // is therefore bounded by getApplicableAmount.
            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                return getApplicableAmount(order);
            }

            // EBT payments always count toward the order total, even though shouldApplyAsDiscount
            // stays false.
            @Override
            public boolean affectsOrderTotal(DBPayment payment) {
                return true;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(CREDIT_LOAN_ID, Type.CreditLoan, CreditLoanPaymentFragment.class, R.string.payment_method_credit_loan, R.string.ic_account_balance, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                // Availability depends only on the current credit loan program: it must exist, not
                // be deleted and have a real provider. No company flag is checked.
                DBCreditLoanProgram program = DBCreditLoanProgram.currentCreditLoanProgram();
                return super.isAvailable(order) && program != null && !program.isDeleted &&
                        program.getProvider() != DBCreditLoanProgram.Provider.None;
            }

            // Once made, credit loan payments can never be cancelled from the order.
            @Override
            public boolean isCancelable(DBOrder order) {
                return false;
            }
        });

        // This is the only built-in entry using the seven-argument constructor. Its
        // imageResourceId carries a drawable logo alongside the icon.
        addItem(REGISTER_METHODS, new PaymentMethod(REWARDPOINTS_LEVELUP_ID, Type.RewardPoints, LevelUpPaymentFragment.class, R.string.level_up, R.string.ic_account_balance, R.drawable.levelup_logo, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.levelUpEnabled;
            }

            @Override
            public boolean shouldApplyAsDiscount(DBPayment payment) {
                // A payment is treated as a discount when its stored paymentMethodId equals the
                // RewardPoints Type id (13), compared by value.
                return Objects.equals(payment.paymentMethodId, Type.RewardPoints.getId());
            }

            @Override
            public boolean isCancelable(DBOrder order) {
                return !order.isLevelUpReturn();
            }
        });
    }

    private static final List<PaymentMethod> SELFCHECKOUT_METHODS = new ArrayList<>();

    static {
        // Self-checkout entries don't call super.isAvailable, except the integrated gift card one.
        // The base rules for returns, rain checks, installments and renewals therefore aren't
        // applied to them.
        addItem(SELFCHECKOUT_METHODS, new PaymentMethod(SELFCHECKOUT_CREDITCARD_ID, Type.CreditCard, SelfOrderingPinPadFragment.class, R.string.payment_method_CreditCard, R.string.ic_credit_card, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBSelfCheckout settings = DBSelfCheckout.currentSelfCheckout();
                DBCompany company = DBCompany.currentCompany();

                return company != null && company.isPinPadServiceSupported() && settings != null && settings.enableCreditCard;
            }
        });

        addItem(SELFCHECKOUT_METHODS, new PaymentMethod(SELFCHECKOUT_GIFTCARD_ACCOUNT_ID, Type.GiftCard, SelfOrderingHouseAccountPaymentFragment.class, R.string.payment_method_GiftCard_HouseAccount, R.string.icon_gift, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBSelfCheckout settings = DBSelfCheckout.currentSelfCheckout();
                return settings != null && settings.enableGiftCard;
            }
        });

        addItem(SELFCHECKOUT_METHODS, new IntegratedGiftCardPaymentMethod(SELFCHECKOUT_GIFTCARD_ID, SelfOrderingGiftCardPaymentFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();

                return super.isAvailable(order) && company != null &&
                        company.isIntegratedGiftCardProcessingEnabled() && !isTerminalDriven();
            }
        });

        // The terminal gift card entry depends only on isTerminalDriven. It applies neither the
        // base order rules nor any self-checkout setting.
        addItem(SELFCHECKOUT_METHODS, new IntegratedGiftCardPaymentMethod(SELFCHECKOUT_GIFTCARD_TERMINAL_ID, SelfOrderingPinPadFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return isTerminalDriven();
            }
        });
    }

    private static final List<PaymentMethod> CUSTOMER_PREFERRED_METHODS = new ArrayList<>();

    static {
        // Builds on the register rewards method but also requires a scanned QR code and the
        // order's useRewards flag.
        addItem(CUSTOMER_PREFERRED_METHODS, new BuiltInRewardsPaymentMethod(CUSTOMER_PREFERRED_REWARDPOINTS_ID) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && order.isQrCodeScanned() && order.useRewards();
            }
        });

        // Caches the order's preselected card token in isAvailable. getName can show the card type
        // and masked number only after isAvailable has run for that order.
        addItem(CUSTOMER_PREFERRED_METHODS, new PaymentMethod(CUSTOMER_PREFERRED_CREDITCARD_TOKEN_ID, Type.CreditCard, PreselectedTokenPaymentFragment.class, R.string.payment_method_CreditCardToken, R.string.ic_credit_card_clock_outline, true) {
            private DBCreditCardToken mCreditCardToken;

            @Override
            public String getName() {
                if (mCreditCardToken == null) {
                    return super.getName();
                }

                // For example, a token with cardType "Visa" and maskedCard "****1111" gives the
                // name "Visa ****1111".
                return mCreditCardToken.cardType + " " + mCreditCardToken.maskedCard;
            }

            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isRefundSupported() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isTokenCreditCardProcessingForRefundsEnabled();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                // The token is stored before the other checks, so it stays cached even when
                // super.isAvailable or the QR check fails.
                mCreditCardToken = order.getCreditCardToken();
                return super.isAvailable(order) && order.isQrCodeScanned() && mCreditCardToken != null;
            }

            @Override
            public boolean isAvailableForInstallments() {
                return true;
            }
        });
    }

    private static final List<PaymentMethod> SUGGESTED_METHODS = new ArrayList<>();

    static {
        // Offers a refund back to the card used on the original order. It is looked up from the
        // previous order's largest PAID credit card payment.
        addItem(SUGGESTED_METHODS, new PaymentMethod(SUGGESTED_CREDITCARD_LINKED, Type.CreditCard, LinkedCreditCardRefundFragment.class, R.string.payment_method_CreditCard, R.string.ic_credit_card, true) {
            private DBPayment mPreviousPayment = null;

            @Override
            public String getName() {
                // The masked number is split on ":" and its first two parts are joined with a
                // space. For example, "Visa:****1111" gives "Visa ****1111". Fewer than two parts
                // falls back to the resource name.
                if (mPreviousPayment != null && !TextUtils.isEmpty(mPreviousPayment.maskedCardNumber)) {
                    String[] parts = TextUtils.split(mPreviousPayment.maskedCardNumber, ":");
                    if (parts.length < 2) {
                        return super.getName();
                    }

                    return parts[0] + " " + parts[1];
                }

                return super.getName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                // Only return orders can be refunded to a linked card.
                if (!order.isReturn) {
                    return false;
                }

                if (DBCompany.currentCompany() == null) {
                    return false;
                }

                // The looked-up payment is cached even if later checks fail. getName and
                // maxPaymentAmountForOrder then reflect it until the next isAvailable call.
                mPreviousPayment = order.getPreviousOrderPaymentWithMaxAmount(
                        Type.CreditCard, null, DBPayment.PaymentStatus.PAID);
                if (mPreviousPayment == null) {
                    return false;
                }

                DBCompany.MerchantType merchantType =
                        DBCompany.MerchantType.fromId(mPreviousPayment.creditCardProviderId);
                // The refund is offered only when the original payment's merchant supports linked
                // refunds.
                if (!merchantType.isLinkedRefundSupported()) {
                    return false;
                }

                boolean available = super.isAvailable(order) && mPreviousPayment != null;

                if (available) {
                    // The description puts the name and the refundable amount on two lines.
                    mDescription = String.format("%s\n%s", super.getDisplayName(), Money.formatCurrency(maxPaymentAmountForOrder(order)));
                }

                return available;
            }

            // The refund can't exceed the original payment or the amount owed on the return. For
            // example, with a previous payment of 80 and a total to pay of -50, the result is 50.
            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                if (mPreviousPayment == null) {
                    return 0;
                }

                return Math.min(Math.abs(mPreviousPayment.paymentAmount), Math.abs(order.getTotalToPay()));
            }
        });

        // The suggested account method is offered only when the regular account method is
        // available and some order item has a booking with both a deposit order id and a deposit
        // amount set.
        addItem(SUGGESTED_METHODS, new AccountPaymentMethod() {
            @Override
            public boolean isAvailable(DBOrder order) {
                boolean available = super.isAvailable(order);

                if (!available) {
                    return available;
                }

                available = false;
                List<DBOrderItem> items = order.getItems();

                // Scanning stops at the first item whose bookings contain such a deposit. One
                // match is enough.
                for (DBOrderItem item : items) {
                    DBBooking booking = ListHelper.firstOrDefault(item.getBookings(), new ListHelper.ItemDelegate<DBBooking, Boolean>() {
                        @Override
                        public Boolean getItem(DBBooking item) {
                            return item.depositOrderId != null && item.depositAmount != null;
                        }
                    });

                    if (booking != null) {
                        available = true;
                        break;
                    }
                }

                return available;
            }
        });
    }

    /**
     * This field is declared after the four lists, and Java runs static initialisers in textual
     * order. The lists are therefore already filled when this block copies them. Moving it above
     * them would leave it empty.
     */
    private static final List<PaymentMethod> ALL_METHODS = new ArrayList<>();

    static {
        ALL_METHODS.addAll(REGISTER_METHODS);
        ALL_METHODS.addAll(SELFCHECKOUT_METHODS);
        ALL_METHODS.addAll(CUSTOMER_PREFERRED_METHODS);
        ALL_METHODS.addAll(SUGGESTED_METHODS);
    }

    private static void addItem(List<PaymentMethod> list, PaymentMethod item) {
        list.add(item);
    }

    /**
     * A fixed fragment always wins. Otherwise the tippable page is used only when company tips are
     * on and this type's payment settings ask for a tip prompt. A null result means no extra page.
     */
    public Class<? extends PaymentMethodPageFragment> getFragmentClass() {
        if (fragmentClass != null) {
            return fragmentClass;
        }

        DBCompany company = DBCompany.currentCompany();
        boolean tipsEnabled = company != null && company.tipsEnabled;
        DBPaymentSettings settings = getPaymentSettings();
        boolean tipPromptNeeded = settings != null && settings.isTipPromptNeeded();

        return tipsEnabled && tipPromptNeeded ? TippablePaymentMethodFragment.class : null;
    }

    /**
     * Finds settings rows for this Type id that match the current provider or have no provider.
     * providerId DESC puts a provider-specific row first, because SQLite sorts NULL lowest.
     * executeSingle then takes that row over the generic one.
     */
    public DBPaymentSettings getPaymentSettings() {
        return new Select()
                .from(DBPaymentSettings.class)
                .where("paymentMethodId = ?", type.getId())
                .and(getSelectionByProvider()).orderBy("providerId DESC")
                .executeSingle();
    }

    /**
     * Returns a raw SQL condition. For CreditCard, a null getMerchantProviderId formats as
     * "providerId = null", which SQL never treats as true, so only the generic rows match.
     */
    private String getSelectionByProvider() {
        if (DBCompany.currentCompany() == null) {
            return "providerId is null";
        }

        switch (type) {
            case GiftCard:
                return String.format("(providerId = %s OR %s)", getGiftCardTypeId(), "providerId is null");
            case CreditCard:
                return String.format("(providerId = %s OR %s)", getMerchantProviderId(), "providerId is null");

            default:
                return "providerId is null";
        }
    }

    /**
     * Compares the fragment field directly, not getFragmentClass(). The ordinal of DBGiftCard.Type
     * is used as the provider id, so reordering that enum changes which settings rows match.
     */
    private int getGiftCardTypeId() {
        if (fragmentClass == HouseAccountPaymentFragment.class) {
            return DBGiftCard.Type.HouseAccount.ordinal();
        }

        return DBGiftCard.Type.GiftCard.ordinal();
    }

    @Override
    public String toString() {
        // The format is name@id, for example "Cash@1".
        return String.format("%s@%s", getName(), getId());
    }

    public int getId() {
        return mId;
    }

    /**
     * This constructor leaves the method with no fragment and no icon, and supports refunds.
     */
    public PaymentMethod(int id, Type type, int nameResId) {
        this(id, type, null, nameResId, null, true);
    }

    /**
     * This constructor sets no image resource.
     */
    public PaymentMethod(int id, Type type, Class<? extends PaymentMethodPageFragment> fragmentClass, int nameResId, Integer iconResId, boolean refundSupported) {
        this(id, type, fragmentClass, nameResId, iconResId, null, refundSupported);
    }

    public PaymentMethod(int id, Type type, Class<? extends PaymentMethodPageFragment> fragmentClass, int nameResId, Integer iconResId, Integer imageResId, boolean refundSupported) {
        this.type = type;
        this.fragmentClass = fragmentClass;
        this.mNameResId = nameResId;
        this.iconResourceId = iconResId;
        this.imageResourceId = imageResId;
        this.mIsRefundSupported = refundSupported;
        this.mId = id;
    }

    public int getNameResId() {
        return mNameResId;
    }

    public FontCache.TypeFaceName getIconFontName() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }

    /**
     * Falls back to the display name when isAvailable has left mDescription null or empty.
     */
    public String getDescription() {
        return TextUtils.isEmpty(mDescription) ? getDisplayName() : mDescription;
    }

    public String getName() {
        return LocalizationManager.getString(getNameResId());
    }

    /**
     * This hook is separate from getName so overrides can change only the on-screen label.
     * Descriptions call super.getDisplayName(), which still dispatches to an overridden getName.
     */
    public String getDisplayName() {
        return getName();
    }

    public boolean isRefundSupported() {
        return mIsRefundSupported;
    }

    /**
     * Any fragment means extra setup, except the tippable page. That page counts only when the
     * order is eligible for tips. For example, cash that gets the tippable page on an order not
     * eligible for tips needs no setup.
     */
    public boolean isAdditionalSetupNeeded(DBOrder order) {
        Class<? extends PaymentMethodPageFragment> fragmentClass = getFragmentClass();
        return fragmentClass != null && (!fragmentClass.equals(TippablePaymentMethodFragment.class) || order != null && order.isEligibleForTips());
    }

    /**
     * Only CreditCard and Ebt resolve a provider. An Unknown merchant type falls back to Square
     * when Square payments are enabled, and to null otherwise.
     */
    public Integer getMerchantProviderId() {
        if (!type.isIntegratedCard()) {
            return null;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return null;
        }

        Integer providerId = company.getMerchantType().getProviderId();
        if (DBCompany.MerchantType.fromId(providerId) == DBCompany.MerchantType.Unknown) {
            return company.isSquarePaymentEnabled() ? DBCompany.MerchantType.Square.getProviderId() : null;
        }

        return providerId;
    }

    public Integer getCustomId() {
        return customId;
    }

    private void setCustomId(Integer customId) {
        this.customId = customId;
    }

    /**
     * These are the order-wide rules every built-in method checks through super. Refundability
     * applies only on returns, rain-check refunds exclude all of these methods, split payments
     * need installment support, and membership renewal items need renewal support. For example, a
     * return order hides any method constructed with refundSupported false unless it overrides
     * isRefundSupported.
     */
    public boolean isAvailable(DBOrder order) {
        boolean paymentMethodRefundable = !order.isReturn || isRefundSupported();
        boolean regularPayment = !order.isRainCheckRefund();
        boolean paymentMethodAvailableForInstallments = !order.isPaymentsSplitted || isAvailableForInstallments();
        boolean paymentMethodAvailableForMembershipWithRenewal = !order.anyMembershipWithRenewItems() || isAvailableForMembershipWithRenewal(order);

        return paymentMethodRefundable && regularPayment && paymentMethodAvailableForInstallments && paymentMethodAvailableForMembershipWithRenewal;
    }

    public String createDefaultTransactionData() {
        return null;
    }

    public boolean isAvailableForInstallments() {
        return false;
    }

    public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
        return false;
    }

    public boolean isCancelable(DBOrder order) {
        return true;
    }

    /**
     * By default, the whole amount still owed on the order applies. EBT narrows this to qualified
     * items.
     */
    public double getApplicableAmount(DBOrder order) {
        return order.getTotalToPay();
    }

    /**
     * Positive infinity means there is no method-specific cap on the payment amount.
     */
    public double maxPaymentAmountForOrder(DBOrder order) {
        return Double.POSITIVE_INFINITY;
    }

    /**
     * By default, only payments applied as discounts change the order total.
     */
    public boolean affectsOrderTotal(DBPayment payment) {
        return shouldApplyAsDiscount(payment);
    }

    public boolean shouldApplyAsDiscount(DBPayment payment) {
        return false;
    }

    /**
     * A null order gives a new empty list. Custom methods are appended after the built-in ones, so
     * their order follows DBCustomPaymentMethod.getCurrentList.
     */
    public static List<PaymentMethod> getMethodsAvailableForRegister(DBOrder order) {
        if (order == null) {
            return new ArrayList<>();
        }

        List<PaymentMethod> paymentMethods = getPaymentMethods(order, REGISTER_METHODS);
        appendCustomMethodsToList(paymentMethods, order);
        return paymentMethods;
    }

    public static List<PaymentMethod> getMethodsAvailableForSelfCheckout(DBOrder order) {
        if (order == null) {
            return new ArrayList<>();
        }

        return getPaymentMethods(order, SELFCHECKOUT_METHODS);
    }

    public static List<PaymentMethod> getCustomerPreferredMethods(DBOrder order) {
        if (order == null) {
            return new ArrayList<>();
        }

        return getPaymentMethods(order, CUSTOMER_PREFERRED_METHODS);
    }

    public static List<PaymentMethod> getSuggestedMethods(DBOrder order) {
        if (order == null) {
            return new ArrayList<>();
        }

        return getPaymentMethods(order, SUGGESTED_METHODS);
    }

    /**
     * Cash and check are the only methods returned, and only while Cdp is enabled. Running
     * isAvailable here also refreshes their discounted descriptions.
     */
    public static List<PaymentMethod> getDiscountedPaymentMethods(DBOrder order) {
        if (order == null || !order.isCdpEnabled()) {
            return new ArrayList<>();
        }

        final List<Integer> discountedPaymentMethodIds = Arrays.asList(CASH_ID, CHECKMONEYORDER_ID);

        return ListHelper.filter(getPaymentMethods(order, REGISTER_METHODS), new ListHelper.ItemDelegate<PaymentMethod, Boolean>() {
            @Override
            public Boolean getItem(PaymentMethod paymentMethod) {
                return discountedPaymentMethodIds.contains(paymentMethod.getId());
            }
        });
    }

    /**
     * Keeps the source list's order. Calling isAvailable has side effects, writing descriptions
     * and cached tokens and payments on the shared instances.
     */
    private static List<PaymentMethod> getPaymentMethods(DBOrder order, List<PaymentMethod> methods) {
        List<PaymentMethod> paymentMethods = new ArrayList<>();

        for (PaymentMethod method : methods ) {
            if (method.isAvailable(order)) {
                paymentMethods.add(method);
            }
        }

        return paymentMethods;
    }

    /**
     * Builds a fresh PaymentMethod for each custom record on every call. All of them share
     * CUSTOM_METHOD_ID and are distinguished by customId.
     */
    private static void appendCustomMethodsToList(List<PaymentMethod> list, DBOrder order) {
        final List<DBCustomPaymentMethod> customPaymentMethods = DBCustomPaymentMethod.getCurrentList();
        for (final DBCustomPaymentMethod customPayment : customPaymentMethods) {
            PaymentMethod customMethod = new PaymentMethod(CUSTOM_METHOD_ID, Type.Custom,
                    CustomMethodPaymentFragment.class, R.string.payment_method_Custom, R.string.ic_account_balance_wallet,
                    customPayment.allowRefund) {
                @Override
                public String getName() {
                    return customPayment.name;
                }

                // The base rules are not used. A rain-check refund needs this record to be the
                // company's rain-check method. A return needs allowRefund and a sale needs
                // allowSale. For example, an active method with allowSale only is offered on sales
                // but hidden on returns. Orders with membership renewal items always exclude
                // custom methods.
                @Override
                public boolean isAvailable(DBOrder order) {
                    boolean isTemporarilyAvailable = customPayment.isActive;

                    if (order.isRainCheckRefund()) {
                        DBCompany company = DBCompany.currentCompany();
                        isTemporarilyAvailable &= company != null && customPayment.id.equals(company.raincheckCustomPaymentMethodId);
                    }

                    return isTemporarilyAvailable &&
                            (order.isReturn && customPayment.allowRefund || !order.isReturn && customPayment.allowSale) &&
                            !order.anyMembershipWithRenewItems();
                }

                // Extra setup is driven by the record's signature, gift card and auth code flags,
                // not by whether a fragment exists.
                @Override
                public boolean isAdditionalSetupNeeded(DBOrder order) {
                    return customPayment.requireSignature || customPayment.isGiftCardBased || customPayment.requireAuthCode;
                }
            };

            // customId is set before the availability check, so it is present on every method
            // added to the list.
            customMethod.setCustomId(customPayment.id);
            if (customMethod.isAvailable(order)) {
                list.add(customMethod);
            }
        }
    }

    /**
     * Searches only register methods and returns the first one with a matching Type. For
     * CreditCard, that is the entry with CREDITCARD_ID, which comes before the Square, manual and
     * token entries.
     */
    public static PaymentMethod getPaymentMethodWithType(final Type type) {
        if (type == null) {
            return null;
        }

        return ListHelper.firstOrDefault(REGISTER_METHODS, new ListHelper.ItemDelegate<PaymentMethod, Boolean>() {
            @Override
            public Boolean getItem(PaymentMethod paymentMethod) {
                return paymentMethod.type == type;
            }
        });
    }

    /**
     * Searches all four lists in order, so when two entries share an id the one from the earlier
     * list wins. Custom methods are never added to ALL_METHODS, so they can't be found here.
     */
    public static PaymentMethod getPaymentMethodWithId(final int id) {
        return ListHelper.firstOrDefault(ALL_METHODS, new ListHelper.ItemDelegate<PaymentMethod, Boolean>() {
            @Override
            public Boolean getItem(PaymentMethod item) {
                return item.getId() == id;
            }
        });
    }
}
