/*
 * Holds one synced company row, mapped to the DBCompany table through ActiveAndroid, together with
 * the enums that turn its stored integer and string codes into typed values. Most feature checks
 * read columns directly, while a second group of preferences lives in Settings under the string
 * keys declared at the top and is not stored in any column. Card-processing checks all start from
 * the encrypted merchant id: it is decrypted, split on a colon into a provider code and merchant
 * data, and then mapped to a MerchantType. The static helpers reach the active company through
 * currentCompany(), which caches the row in a static field until clearCurrentCompanyCache() is
 * called.
 */
package com.velmeren.DB.Models;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.Module;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask.WebPaymentType;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.EMoneyPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.EpxPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.PaxPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.TeliumPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBCompany", id = "_id")
public class DBCompany extends SyncableEntity {

    private static final String DEFAULT_MODULE_TYPE_ID                  = "DEFAULT_APP_ID";
    private static final String EMONEY_TERMINAL_ID                      = "EMONEY_TERMINAL_ID";
    private static final String REGISTER_LAYOUT_PERCENTAGE              = "REGISTER_LAYOUT_PERCENTAGE";
    public static final String LOCK_OUT_AFTER_EVERY_SALE                = "LOCK_OUT_AFTER_EVERY_SALE";
    public static final String AUTO_ASSIGN_SALES_PERSON                 = "AUTO_ASSIGN_SALES_PERSON";
    public static final String ORDER_REFERENCE_PROMPT_ENABLED           = "ORDER_REFERENCE_PROMPT_ENABLED";
    public static final String DAILY_ORDER_START_COUNT                  = "DAILY_ORDER_START_COUNT";
    private static final String FORCE_ITEM_UNGROUPING                   = "FORCE_ITEM_UNGROUPING";
    private static final String GROUP_DISCOUNTS                         = "GROUP_DISCOUNTS";
    private static final String DEFAULT_CHARGE_BUTTON_ACTION            = "DEFAULT_CHARGE_BUTTON_ACTION";
    private static final String SCALE_ENABLED                           = "SCALE_ENABLED";
    private static final String CHECK_PRINT_ENABLED                     = "CHECK_PRINT_ENABLED";
    private static final String AUTO_GENERATE_GC_CODE                   = "AUTO_GENERATE_GC_CODE";

    /**
     * Shared by every static helper; it stays set across company changes until
     * clearCurrentCompanyCache() resets it, so a stale row is returned if that call is skipped.
     */
    private static DBCompany sCurrentCompanyCache = null;

    public static void clearCurrentCompanyCache() {
        sCurrentCompanyCache = null;
    }

    public static final Integer DEFAULT_TIME_SLOT_TIME = 15;
    public static final Integer DEFAULT_TIME_SLOT_DIVIDERS = 1;

    /**
     * Only the BuiltIn provider maps to WebPaymentType.GiftCard, so auto-generation applies only
     * to that provider; the stored preference defaults to true.
     */
    public static boolean shouldAutoGenerateGCCode() {
        DBCompany company = currentCompany();
        if (company == null || company.getGiftCardWebPaymentType() != WebPaymentType.GiftCard) {
            return false;
        }
        return Settings.getBool(AUTO_GENERATE_GC_CODE, true);
    }

    public static void setShouldAutoGenerateGCCode(boolean value) {
        Settings.putBool(AUTO_GENERATE_GC_CODE, value);
    }

    /**
     * Ids match businessCategoryId values; isFoodBusiness covers the legacy Food type and both
     * restaurant types.
     */
    public enum BusinessType {
        Retail(1),
        Food(28),
        Service(29),
        Timeshare(30),
        FullServiceRestaurant(31),
        QuickServiceRestaurant(32);

        private int mTypeId;

        BusinessType(int typeId) {
            this.mTypeId = typeId;
        }

        public int getTypeId() {
            return this.mTypeId;
        }

        public boolean isFoodBusiness() {
            return isRestaurant() || isLegacyFoodBusiness();
        }

        public boolean isLegacyFoodBusiness() {
            return this.equals(Food);
        }

        public boolean isRestaurant() {
            return this.equals(FullServiceRestaurant) || this.equals(QuickServiceRestaurant);
        }

        /**
         * A null or unmatched id falls back to Retail, so a company with no category behaves as
         * retail.
         */
        public static BusinessType fromId(Integer typeId) {
            for (BusinessType businessType : values()) {
                if (typeId != null && typeId.equals(businessType.getTypeId())) {
                    return businessType;
                }
            }
            return Retail;
        }
    }

    public enum GiftCardProvider {
        None(0, null),
        BuiltIn(1, WebPaymentType.GiftCard),
        Givex(2, WebPaymentType.Givex),
        External(3, null),
        Valutec(4, WebPaymentType.Valutec),
        Synergy(5, WebPaymentType.SynergyGiftCard),
        PAX(6, null),
        SVS(7, WebPaymentType.SVS),
        LevelUp(30, null);

        private int mId;
        private WebPaymentType mWebPaymentType;

        GiftCardProvider(int providerId, WebPaymentType webPaymentType) {
            mId = providerId;
            mWebPaymentType = webPaymentType;
        }

        public int getId() { return mId; }
        public WebPaymentType getWebPaymentType() { return mWebPaymentType; }

        /**
         * A null or unknown id yields BuiltIn, not None, so a company with no provider column set
         * still counts as having gift card processing enabled.
         */
        public static GiftCardProvider fromId(Integer providerId) {
            for (GiftCardProvider provider : values()) {
                if (providerId != null && providerId.equals(provider.getId())) {
                    return provider;
                }
            }
            return BuiltIn;
        }

        /**
         * Refunds are allowed for the one terminal-based provider and for BuiltIn; every other
         * provider, None included, reports false.
         */
        public boolean isRefundSupported() {
            return isTerminalBased() || this == BuiltIn;
        }

        public boolean isCodeValidationSupported() {
            return this != SVS  && this != External && !isTerminalBased();
        }

        public boolean isTerminalBased() {
            return this == PAX;
        }

        /**
         * Evaluates true for every provider except None, BuiltIn and External; the terminal-based
         * provider is covered by the second clause as well.
         */
        public boolean isTerminalProcessingConfigurable() {
            return isTerminalBased() || (this != None && this != BuiltIn && this != External);
        }
    }

    /**
     * Each constant pairs the uppercase code found before the colon in the decrypted merchant id
     * with a display name; a few also name the settings page shown for their pin pad.
     */
    public enum MerchantType {
        Unknown("Unknown", "Unknown"),
        MercuryPay("MP", "MercuryPay"),
        AuthorizeNet("AN", "Authorize.NET"),
        MerchantWarehouse("MW", "MerchantWarehouse"),
        ElementPayment("EP", "Element Payment"),
        TGatePayment("TG", "TGatePayment"),
        NMIPaymentGateway("NM", ""),
        IpCommerce("IPC", "IPCommerce"),
        Moneris("MR", "Moneris"),
        ESelectPlus("ESP", "ESelectPlus"),
        Verifone("VF", "Verifone"),
        Braintree("BT", "Braintree"),
        EpnPayments("EPN", "EPN Payments"),
        PayPal("PP", "PayPal"),
        WorldPay("WP", "WorldPay"),
        PayPalHere("PPH", "PayPal Here"),
        Velocity("VC", "Velocity"),
        CreditCall("CC", "Creditcall"),
        RoamPay("RP", "Ingenico"),
        PAX("PX", "PAX", PaxPinPadSettingsFragment.class),
        EPX("EPX", "EPX", EpxPinPadSettingsFragment.class),
        EVO("EVO", "EVO"),
        Square("SQ", "Square"),
        Emoney("ET", "Emoney", EMoneyPinPadSettingsFragment.class),
        TriPos("TP", "triPOS"),
        AurusPay("AP", "AurusPay"),
        CardConnect("CN", "CardConnect"),
        ForteGateway("FG", "Forte Gateway"),
        Telium("TLM", "Ingenico Telium", TeliumPinPadSettingsFragment.class),
        Tsys("TSYS", "TSYS"),
        LevelUp("LU", "LevelUp"),
        SquareEcommerce("SQE", "Square"),
        SquareTerminal("SQT", "Square"),
        UsaEpay("UEP", "USA ePay");

        private String mProviderCode;
        private String mProviderName;
        private Class<? extends SettingsSubPageFragment> mSettingsFragmentClass;

        MerchantType(String providerCode, String providerName) {
            mProviderCode = providerCode;
            mProviderName = providerName;
        }

        MerchantType(String providerCode, String providerName, Class<? extends SettingsSubPageFragment> settingsFragmentClass) {
            this(providerCode, providerName);
            mSettingsFragmentClass = settingsFragmentClass;
        }

        public String getProviderCode() {
            return mProviderCode;
        }

        public String getProviderName() {
            return mProviderName;
        }

        public Class<? extends SettingsSubPageFragment> getSettingsFragmentClass() {
            return mSettingsFragmentClass;
        }

        /**
         * The id is the declaration ordinal, so inserting or reordering constants changes the id
         * that every stored value maps to.
         */
        public Integer getProviderId() {
            return this.ordinal();
        }

        /**
         * The input is uppercased before comparing, so "ab" and "AB" match the same code; null,
         * empty or unknown input yields Unknown.
         */
        public static MerchantType fromString(String providerString) {
            if (TextUtils.isEmpty(providerString)) {
                return Unknown;
            }

            for (MerchantType merchantType : values()) {
                if (merchantType.getProviderCode().equals(providerString.toUpperCase())) {
                    return merchantType;
                }
            }

            return Unknown;
        }

        public static MerchantType fromId(Integer providerId) {
            if (providerId == null) {
                return Unknown;
            }

            for (MerchantType merchantType : values()) {
                if (providerId.equals(merchantType.getProviderId())) {
                    return merchantType;
                }
            }

            return Unknown;
        }

        // Set of supported merchant types
        public boolean isCurrentlySupported() {
            return Arrays.asList(IpCommerce, Velocity, Verifone, Moneris, ESelectPlus, PayPal, PAX, Square, Emoney, Telium, Tsys, SquareEcommerce).contains(this);
        }

        public boolean isPinPadSupported() {
            return Arrays.asList(PAX, Square, Telium).contains(this);
        }

        public boolean hasPinPadNetworkSettings() {
            return Arrays.asList(PAX, EPX, Telium, MerchantType.Emoney).contains(this);
        }

        public boolean isManualEntryOnDeviceSupported() { return Arrays.asList(PAX).contains(this); }

        public boolean isManualEntrySupported() {
            return Arrays.asList(IpCommerce, Velocity, Verifone, ESelectPlus, PayPal).contains(this);
        }

        public boolean isSwipeSupported() {
            return Arrays.asList(IpCommerce, Velocity, Verifone, PayPal, Emoney).contains(this);
        }

        public boolean isTokenSupported() {
            return Arrays.asList(Emoney, Tsys).contains(this);
        }

        public boolean isManualEntryRefundSupported() {
            return Arrays.asList(PayPal, Tsys).contains(this);
        }

        public boolean isLinkedRefundSupported() {
            return Arrays.asList(Tsys, SquareEcommerce, UsaEpay).contains(this);
        }

        public boolean isTokenRefundSupported() {
            return isTokenSupported();
        }


    }

    public enum PayLaterBehavior {
        AddToOriginalTicket(0),
        AddToNewTicket(1);

        private int mId;

        PayLaterBehavior(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static PayLaterBehavior fromId(Integer id) {
            for (PayLaterBehavior value : values()) {
                if (id != null && id.equals(value.getId())) {
                    return value;
                }
            }
            return AddToOriginalTicket;
        }
    }

    /**
     * Each constant holds the id of a parent company; toString gives the lowercase constant name.
     */
    public enum Chain {
        OTHER(0),
        RUNZA(102999),
        PIGTAILS(101987),
        PETPLANET(101818),
        BJO(93847),
        PROIMAGE(94094),
        GATEWAY(102557),
        REALDEALS(101731),
        AYW(96670),
        IMC(100261),
        MENCHIES(101618),
        ELS(102557),
        BAC(103739);

        private Integer mParentId;

        Chain(int parentId) {
            mParentId = parentId;
        }

        public Integer getParentId() {
            return mParentId;
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }

        /**
         * Uses the parent company id when one is set, otherwise the company's own id, and returns
         * the first constant in declaration order whose id matches, or OTHER.
         */
        public static Chain forCompany(DBCompany company) {
            if (company == null) {
                return OTHER;
            }

            Integer parentCompanyId = company.parentCompanyId != null ? company.parentCompanyId : company.id;
            for (Chain value : values()) {
                if (value.getParentId().equals(parentCompanyId)) {
                    return value;
                }
            }

            return OTHER;
        }

        public enum CaseStudyLocation {
            RUNZA_33RD(101171),
            PGT_DR_PHIL(101988),
            PP_VERNON_SQ(102149);

            public static List<CaseStudyLocation> ALL = Arrays.asList(CaseStudyLocation.values());

            private Integer mCompanyId;

            public Integer getCompanyId() {
                return mCompanyId;
            }

            CaseStudyLocation(int companyId) {
                mCompanyId = companyId;
            }

            @Override
            public String toString() {
                return super.toString().toLowerCase();
            }

            /**
             * Returns null rather than a default when no location matches, including for a null
             * id.
             */
            public static CaseStudyLocation fromId(Integer id) {
                for (CaseStudyLocation value : values()) {
                    if (value.getCompanyId().equals(id)) {
                        return value;
                    }
                }
                return null;
            }
        }
    }

    @Column
    public boolean enableSimpleMembership;

    @Column
    public boolean enableSimpleDiscount;

    @Column
    public boolean membershipPayEnabled;

    @Column
    @Deprecated
    public boolean giftCardPayEnabled;

    @Column
    @Deprecated
    public boolean externalGiftCardEnabled;

    @Column
    @Deprecated
    public boolean customPaymentMethodEnabled;

    @Column
    public boolean isGolfFeaturesEnabled;

    @Column
    public boolean loyaltyProgramEnabled;

    @Column
    public boolean levelUpEnabled = false;

    @Column
    public String by;

    @Column
    public boolean houseAccountEnabled;

    @Column
    public boolean storeCreditEnabled;

    @Column
    public boolean outsidePaymentEnabled;

    @Column
    public boolean ebtEnabled;

    @Column
    public boolean nbcEnabled;

    @Column
    public boolean enableKiosk;

    @Column
    public boolean enableLookBook;

    @Column
    public boolean enableSelfCheckout;

    @Column
    public boolean enableScale;

    @Column
    public String sqAccessToken;

    @Column
    public String sqLocationId;

    @Column
    public Date sqAccessTokenExpireOn;

    /**
     * Requires both the token and the location id, and is also true when card processing is
     * enabled through some other merchant type; it turns false only when that same merchant type
     * is the active card processor.
     */
    public boolean isSquarePaymentEnabled() {
        return !TextUtils.isEmpty(sqAccessToken) && !TextUtils.isEmpty(sqLocationId)
                && (!isCreditCardProcessingEnabled() || getMerchantType() != MerchantType.Square);
    }

    @Column
    public boolean isImageChanged;

    @Column
    public boolean isSalesPersonRequired;

    @Column
    public boolean requireOtherContact;

    @Column
    public boolean enableAppointmentConfirmation;

    @Column
    public boolean isShowDiscountInDdl;

    @Column
    public boolean bookingEnabled;

    @Column
    public boolean registerEnabled;

    @Column
    public Integer timeSlotDividers = DEFAULT_TIME_SLOT_DIVIDERS;

    @Column
    public boolean cashEnabled;

    @Column
    public boolean showOnlyBusinessHour;

    @Column
    public boolean checkEnabled;

    @Column
    public boolean cdpEnabled;

    @Column
    public String doingBusinessAs;

    @Column
    public String phone;

    @Column
    public String receiptText;

    @Column
    public String adminEmail;

    @Column
    public String name;

    @Column
    public String address;

    @Column
    public String city;

    @Column
    public String zip;

    @Column
    public String receiptAddress;

    @Column
    public Integer stateProvinceId;

    @Column
    public Integer countryId;

    @Column
    public Integer businessCategoryId;

    @Column
    public boolean isCustomerRequired;

    @Column
    public String timeZone;

    @Column
    public String imageUrl;

    @Column
    public String receiptImageUrl;

    /**
     * The dedicated receipt image wins; an empty receiptImageUrl falls back to the general company
     * image.
     */
    public String getReceiptLogoUrl() {
        return !TextUtils.isEmpty(receiptImageUrl) ? receiptImageUrl : imageUrl;
    }

    /**
     * Volley's ImageLoader must be called on the main thread, and getBitmap() is non-null only
     * when the image is already cached; otherwise this returns null while the request continues,
     * so a later call may find it.
     */
    public Bitmap getReceiptLogo() {
        if (!TextUtils.isEmpty(getReceiptLogoUrl())) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
            return imageLoader.get(getReceiptLogoUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Do nothing
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Do nothing
                }
            }).getBitmap();
        }
        return null;
    }

    @Column
    public boolean inventorySearchActive;

    @Column
    public boolean enableStorePickup;

    @Column
    public boolean enableOnlineOrdering;

    @Column
    public boolean enableShipping;

    @Column
    public boolean enableDelivery;

    @Column
    public Integer deliveryEmployeeAssignMethodId;

    @Column
    public Integer deliveryPerEmployee;

    @Column
    public Integer thirdPartyDeliveryProvider;

    @Column
    public Integer payLaterBehavior;

    @Column
    public boolean payLaterEnabled;

    @Column
    public boolean autoBalancePayLaterTransactions;

    @Column
    public Integer creditCardProvider;

    @Column
    public Integer giftCardProvider;

    @Column
    public boolean enableSelfDelivery;

    @Column
    public boolean isRaincheckEnabled;

    @Column
    public Integer raincheckCustomPaymentMethodId;

    @Column
    public Long raincheckStartingNumber;

    @Column
    public boolean isInstallmentsAllowed;

    @Column
    public String numberOfInstallments;

    @Column
    public String countriesToShip;             // comma separated id list

    @Column
    public boolean enableHstRebate;

    @Column
    public Integer hstRebateTaxCategory;

    @Column
    public Double hstRebateLimit;

    @Column
    public Date createdDate;

    @Column
    public Date modifiedDate;

    @Column
    public boolean addToStockOnRefund;

    @Column
    public boolean enableTaskGoal;

    @Column
    public Integer providerId;

    @Column
    public String businessInfo;

    @Column
    public boolean enableMembership;

    @Column
    public boolean enableKitPrepaidPackage;

    @Column
    public boolean tipsEnabled;

    @Column
    public Integer displayOrder;

    @Column
    @Deprecated
    public boolean valutecGiftCardEnabled;

    @Column
    public boolean isReseller;

    @Column
    public Integer resellerId;

    @Column
    public Integer parentCompanyId;

    @Column
    public boolean enableWalkIn;

    @Column
    public boolean allowSellMembershipsUsingPayLater = false;

    @Column
    public boolean allowRenewMembershipsUsingPayLater = false;

    @Column
    public boolean isEZTeeProCustomerSyncEnabled = false;

    @Column
    public boolean allowDiscountStacking = true;

    @Column
    public boolean hasDeliveryZones = false;

    @Column
    public boolean enableAstroIntegration = false;

    @Column
    public String astroConfiguration;

    @Column
    public String partnerLogoUrl;

    @Column
    public String partnerIconUrl;

    @Column
    public String partnerName;



    @Column
    public boolean purePrivilegeEnabled;

    @Column
    public boolean calculateTaxForFreeItems = false;

    @Column
    public Integer currencyId;

    @Column
    public Double latitude;

    @Column
    public Double longitude;

    @Column
    public String encryptedCreditCardMerchantId;

    @Column
    @Deprecated
    public boolean useGivexGiftCards;

    @Column
    public boolean useAvalaraTax;

    @Column
    public boolean enableCheckPrint;

    @Column
    public boolean enableCreditCardTokenization;

    @Column
    public boolean enableCreditCardSignature;

    @Column
    public boolean isLockedOut;

    public static boolean canReceiveCheckInNotifications() {
        return !Settings.isAppConfig("delivery");
    }

    @Column
    public boolean directPayEnabled;

    public static boolean isLocationSwitchAllowed() {
        if (Settings.isDisplayAppConfig()) {
            return false;
        }

        return DBEmployee.hasPermissionForCurrentUser(370);
    }

    /**
     * The looked-up row is cached on first success; a null result is not cached and is queried
     * again, and a later change to stateProvinceId is not reflected once cached. getCountry and
     * getCurrency follow the same pattern.
     */
    public DBStateProvince getState() {
        if (stateProvinceId == null) {
            return null;
        }

        if (mState == null) {
            mState = new Select()
                    .from(DBStateProvince.class)
                    .where("id == ?", stateProvinceId)
                    .executeSingle();
        }

        return mState;
    }

    public DBCountry getCountry() {
        if (countryId == null) {
            return null;
        }

        if (mCountry == null) {
            mCountry = new Select()
                    .from(DBCountry.class)
                    .where("id == ?", countryId)
                    .executeSingle();
        }

        return mCountry;
    }

    public Chain getChain() {
        return Chain.forCompany(this);
    }

    /**
     * Both a non-zero providerId and non-empty businessInfo are needed; a providerId of 0 counts
     * as unset.
     */
    public boolean isChargeToRoomEnabled() {
        String chargeToRoomBusinessInfo = getChargeToRoomBusinessInfo();
        return providerId != null && providerId != 0 && !TextUtils.isEmpty(chargeToRoomBusinessInfo);
    }

    public boolean isShippingEnabled() {
        return enableShipping || enableDelivery;
    }

    public boolean isOrderProcessingEnabled() {
        return enableStorePickup || isShippingEnabled();
    }

    /**
     * True either from the company flag or whenever a current loyalty program row exists, even
     * with the flag off.
     */
    public boolean isLoyaltyProgramEnabled() {
        return loyaltyProgramEnabled || DBLoyaltyProgram.currentProgram() != null;
    }

    public boolean isGiftCardProcessingEnabled() {
        return getGiftCardProvider() != GiftCardProvider.None;
    }

    public boolean isIntegratedGiftCardProcessingEnabled() {
        return isGiftCardProcessingEnabled() && getGiftCardProvider() != GiftCardProvider.External;
    }

    public boolean isHstRebateEnabled() {
        return enableHstRebate && getBusinessType().isRestaurant();
    }

    public boolean isTipAdjustEnabled() {
        return Settings.getBool("TIP_ADJUST_ENABLED");
    }

    public void setTipAdjustEnabled(boolean enabled) {
        Settings.putBool("TIP_ADJUST_ENABLED", enabled);
    }

    public boolean isAutoApplyCustomerPreferredPaymentTypesEnabled() {
        return Settings.getBool("AUTO_APPLY_CUSTOMER_PREFERRED_PAYMENT_TYPES", true);
    }

    public void setAutoApplyCustomerPreferredPaymentTypesEnabled(boolean enabled) {
        Settings.putBool("AUTO_APPLY_CUSTOMER_PREFERRED_PAYMENT_TYPES", enabled);
    }

    public DBCurrency getCurrency() {
        if (currencyId == null) {
            return null;
        }

        if (mCurrency == null) {
            mCurrency = new Select()
                    .from(DBCurrency.class)
                    .where("id == ?", currencyId)
                    .executeSingle();
        }

        return mCurrency;
    }

    public GiftCardProvider getGiftCardProvider() {
        return GiftCardProvider.fromId(giftCardProvider);
    }

    /**
     * The enum is resolved once and cached, so changing businessCategoryId on the same instance
     * afterwards does not change the result.
     */
    public BusinessType getBusinessType() {
        if (mBusinessType == null) {
            mBusinessType = BusinessType.fromId(businessCategoryId);
        }

        return mBusinessType;
    }

    public Shipping.Type getDefaultShippingMethod() {
        return Shipping.Type.withId(defaultShippingMethod);
    }

    public Shipping.DeliveryProvider getThirdPartyDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(thirdPartyDeliveryProvider);
    }

    public boolean isSmsReceiptsEnabled() {
        return getCountry() != null && getCountry().isUsaOrCanada();
    }

    /**
     * Each call decrypts anew; nothing is cached, and a failed or empty decryption becomes an
     * empty string, which callers treat as an invalid id.
     */
    public String getCreditCardMerchantId() {
        Settings.isDebug();

        String decryptedMerchantId = CryptographyManager.aes256DecryptFromBase64(encryptedCreditCardMerchantId, "YOUR_MERCHANT_ID_DECRYPTION_KEY");

        return decryptedMerchantId != null ? decryptedMerchantId : "";
    }

    public String getCreditCardPasswordToken() {
        return creditCardPassword;
    }

    /**
     * The provider code is the text before the first colon; for a decrypted value "ab:123" the
     * code "AB" matches no constant and the result is Unknown.
     */
    public MerchantType getMerchantType() {
        if (!isMerchantIdValid()) {
            return MerchantType.Unknown;
        }

        String merchantId = getCreditCardMerchantId();
        String providerString = merchantId.split(":")[0];

        return MerchantType.fromString(providerString);
    }

    /**
     * Returns only the second colon-separated token: "AB:x:y" gives "x", and the rest is dropped.
     */
    public String getMerchantData() {
        if (!isMerchantIdValid()) {
            return "";
        }

        String merchantId = getCreditCardMerchantId();
        return merchantId.split(":")[1];
    }

    /**
     * Starts from the merchant type, but when the terminal-based type's merchant data names a
     * processor that maps to its own MerchantType, that type is reported instead; all other types
     * pass through unchanged.
     */
    public MerchantType getCreditCardProvider() {
        MerchantType mtype = getMerchantType();
        if (mtype == MerchantType.PAX) {
            PaxPaymentDevice.PaymentProcessor processor = PaxPaymentDevice.PaymentProcessor.fromString(getMerchantData());
            if (processor == PaxPaymentDevice.PaymentProcessor.Tsys) {
                return MerchantType.Tsys;
            }
        }
        return mtype;
    }

    /**
     * Returns null when the provider does not support tokens, so callers must check for null.
     */
    public MerchantType getCreditCardTokenProvider() {
        MerchantType mtype = getCreditCardProvider();
        if (mtype.isTokenSupported()) {
            return mtype;
        }
        return null;
    }

    /**
     * A merchant id counts as valid once splitting on ":" yields at least two tokens; an empty
     * string splits into one token and fails.
     */
    private boolean isMerchantIdValid() {
        String merchantId = getCreditCardMerchantId();
        String[] tokens = merchantId.split(":");
        return tokens.length > 1;
    }

    public boolean isPinPadServiceSupported() {
       return isCreditCardProcessingEnabled() && getMerchantType().isPinPadSupported();
    }

    /**
     * Both parts decrypt the merchant id again, so one call performs several decryptions.
     */
    public boolean isCreditCardProcessingEnabled() {
        return isMerchantIdValid() && getMerchantType().isCurrentlySupported();
    }

    public boolean isSwipeCreditCardProcessingEnabled() {
        // The non-short-circuit & evaluates both sides every time, even when the first is already
        // false.
        return getMerchantType().isSwipeSupported() & isCreditCardProcessingEnabled();
    }

    public boolean isManualCreditCardProcessingEnabled() {
        MerchantType merchantType = getMerchantType();
        return isCreditCardProcessingEnabled() &
                merchantType.isManualEntrySupported() &
                !merchantType.isManualEntryOnDeviceSupported();
    }

    public boolean isManualCreditCardProcessingForRefundsEnabled() {
        return isManualCreditCardProcessingEnabled() && getMerchantType().isManualEntryRefundSupported();
    }

    /**
     * Does not check isCreditCardProcessingEnabled; only token support of the resolved provider
     * and the company's tokenization flag decide it.
     */
    public boolean isTokenCreditCardProcessingEnabled() {
        return getCreditCardProvider().isTokenSupported() & enableCreditCardTokenization;
    }

    public boolean isTokenCreditCardProcessingForRefundsEnabled() {
        return isTokenCreditCardProcessingEnabled() && getCreditCardProvider().isTokenRefundSupported();
    }

    /**
     * For "Blue Sky Cafe" the first letters of the first two words give "BS"; a single word such
     * as "Acme" gives its first two letters uppercased, "AC". Letters taken from words are not
     * uppercased, so "blue sky" gives "bs".
     */
    public String getInitials() {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String[] parts = name.split(" ");
        String namePart = name.substring(0, Math.min(2, name.length())).toUpperCase();

        if (parts.length < 2) {
            return namePart;
        }

        String initials = "";

        // An empty word, from doubled or leading spaces, makes the method fall back to the first
        // two characters of the whole name.
        for (int i = 0; i < 2; i++) {
            String part = parts[i];
            if (part.length() < 1) {
                return namePart;
            } else {
                initials += part.substring(0, 1);
            }
        }

        return initials;
    }

    /**
     * Needs the company flag, a current partner with its own flag, and a non-restaurant business
     * type; starter receipts and external identification depend on this.
     */
    public boolean isGolfEnabled() {
        DBPartner partner = DBPartner.currentPartner();
        return isGolfFeaturesEnabled && partner != null && partner.isGolfFeaturesEnabled && !getBusinessType().isRestaurant();
    }

    public boolean isSelfOrderingEnabled() {
        return Settings.getBool("ENABLE_SELF_ORDERING");
    }

    public void setSelfOrderingEnabled(boolean enabled) {
        Settings.putBool("ENABLE_SELF_ORDERING", enabled);
    }

    public boolean isSignOutEnabled() {
        return DBEmployee.getCurrentUser() != null && enablePinCode;
    }

    public boolean shouldLockOutAfterEverySale() {
        // When nothing is stored, full-service restaurants default to locking out and all other
        // types do not.
        return Settings.getBool(LOCK_OUT_AFTER_EVERY_SALE, getBusinessType() == BusinessType.FullServiceRestaurant);
    }

    public void setLockOutAfterEverySale(boolean value) {
        Settings.putBool(LOCK_OUT_AFTER_EVERY_SALE, value);
    }

    public boolean shouldAutoAssignSalesPerson() {
        // The default follows shouldLockOutAfterEverySale, so with neither preference stored,
        // full-service restaurants auto-assign.
        return Settings.getBool(AUTO_ASSIGN_SALES_PERSON, shouldLockOutAfterEverySale());
    }

    public void setAutoAssignSalesPerson(boolean value) {
        Settings.putBool(AUTO_ASSIGN_SALES_PERSON, value);
    }

    public boolean isCheckPrintEnabled() {
        // The stored preference matters only for the legacy Food type; all other types always
        // report false.
        return getBusinessType() == BusinessType.Food && Settings.getBool(CHECK_PRINT_ENABLED);
    }

    public void setCheckPrintEnabled(boolean value) {
        Settings.putBool(CHECK_PRINT_ENABLED, value);
    }

    public String getEMoneyTerminalId() {
        // The stored terminal id is returned only while the matching merchant type is active;
        // otherwise "" is returned without reading the setting.
        return getMerchantType() == MerchantType.Emoney ? Settings.getString(EMONEY_TERMINAL_ID, "") : "";
    }

    public void setEMoneyTerminalId(String value) {
        Settings.putString(EMONEY_TERMINAL_ID, TextUtils.isEmpty(value) ? "" : value);
    }

    public static boolean canReceiveOnlineOrders() {
        DBCompany company = currentCompany();
        return company != null
                && company.enableOnlineOrdering
                && Settings.getBool("RECEIVE_ONLINE_ORDERS");
    }

    public int getDailyOrderStartCount() {
        return Settings.getInt(DAILY_ORDER_START_COUNT, 0);
    }

    public void setDailyOrderStartCount(int value) {
        Settings.putInt(DAILY_ORDER_START_COUNT, value);
    }

    public boolean isOrderReferencePromptEnabled() {
        return Settings.getBool(ORDER_REFERENCE_PROMPT_ENABLED);
    }

    public void setOrderReferencePromptEnabled(boolean value) {
        Settings.putBool(ORDER_REFERENCE_PROMPT_ENABLED, value);
    }

    public boolean isScaleEnabled() {
        return Settings.getBool(SCALE_ENABLED);
    }

    public void setScaleEnabled(boolean value) {
        Settings.putBool(SCALE_ENABLED, value);
    }

    public int getRegisterLayoutSetting() {
        return Settings.getInt(REGISTER_LAYOUT_PERCENTAGE, 50);
    }

    public void setRegisterLayoutSetting(int value) {
        Settings.putInt(REGISTER_LAYOUT_PERCENTAGE, value);
    }

    public ChargeButtonAction getDefaultChargeButtonAction() {
        // The stored action id is read with Charge's id as default, and unknown ids also map back
        // to Charge.
        return ChargeButtonAction.fromId(Settings.getInt(DEFAULT_CHARGE_BUTTON_ACTION, ChargeButtonAction.Charge.getActionId()));
    }

    /**
     * Full-service restaurants always get Charge, as do calls with no current company; other types
     * use the stored default.
     */
    public static ChargeButtonAction getChargeButtonAction() {
        DBCompany company = currentCompany();
        ChargeButtonAction action = ChargeButtonAction.Charge;
        boolean isFullServiceRestaurant = getCurrentBusinessType() == BusinessType.FullServiceRestaurant;

        if (company != null && !isFullServiceRestaurant) {
            action = company.getDefaultChargeButtonAction();
        }

        return action;
    }

    public void setDefaultChargeButtonAction(ChargeButtonAction value) {
        Settings.putInt(DEFAULT_CHARGE_BUTTON_ACTION, value.getActionId());
    }

    /**
     * The stored value under this key means grouping on; without one, items group unless check
     * printing is enabled.
     */
    public boolean shouldGroupOrderItems() {
        return Settings.getBool(FORCE_ITEM_UNGROUPING, !isCheckPrintEnabled());
    }

    public void setGroupOrderItems(boolean value) {
        Settings.putBool(FORCE_ITEM_UNGROUPING, value);
    }

    /**
     * Without a stored choice, full-service restaurants open on the table view and others on the
     * register.
     */
    public Module.Type getDefaultModuleType() {
        boolean isFullServiceRestaurant = getBusinessType() == BusinessType.FullServiceRestaurant;
        Module.Type defaultModuleType = Module.Type.fromId(Settings.getInt(
                DEFAULT_MODULE_TYPE_ID, isFullServiceRestaurant ? Module.Type.TABLE_VIEW.id : Module.Type.REGISTER.id));

        // The table view is only available to full service restaurants
        if (defaultModuleType == Module.Type.TABLE_VIEW && !isFullServiceRestaurant) {
            return Module.Type.REGISTER;
        }

        return defaultModuleType;
    }

    public void setDefaultModuleType(Module.Type value) {
        Settings.putInt(DEFAULT_MODULE_TYPE_ID, value.id);
    }

    public boolean shouldGroupDiscounts() {
        // An active self-ordering session forces grouping regardless of the stored choice, whose
        // own default is on for restaurants.
        return Settings.getBool("SELF_ORDERING_ACTIVE") || Settings.getBool(GROUP_DISCOUNTS, getBusinessType().isRestaurant());
    }

    public void setGroupDiscounts(boolean value) {
        Settings.putBool(GROUP_DISCOUNTS, value);
    }

    public WebPaymentType getGiftCardWebPaymentType() {
        return getGiftCardProvider().getWebPaymentType();
    }

    public boolean isCdpEnabled() {
        // Missing tax in the JSON leaves tax as NaN, and NaN > 0.0 is false, so a missing key
        // disables the feature.
        return cdpEnabled && getCdpSettings().tax > 0.0;
    }

    public String getChargeToRoomBusinessInfo() {
        return businessInfo;
    }

    /**
     * Parsed settings are cached on the instance; a first call made while cdpEnabled is false
     * caches zeros, and later JSON or flag changes are not re-read.
     */
    public CdpSettings getCdpSettings() {
        if (cdpSettings != null) {
            return cdpSettings;
        }

        cdpSettings = new CdpSettings();

        if (!cdpEnabled) {
            return cdpSettings;
        }

        if (!TextUtils.isEmpty(cdpSettingsJson)) {
            try {
                JSONObject jsonObject = new JSONObject(cdpSettingsJson);
                // Keys are short: "t" and "d" are the tax and discount amounts, "itp" and "idp"
                // mark them as percentages. For {"t":5,"itp":true}, tax is 5 as a percentage and
                // discount is NaN, since optDouble gives NaN for missing keys.
                cdpSettings.tax = jsonObject.optDouble("t");
                cdpSettings.isTaxPercentage = jsonObject.optBoolean("itp");
                cdpSettings.discount = jsonObject.optDouble("d");
                cdpSettings.isDiscountPercentage = jsonObject.optBoolean("idp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cdpSettings;
    }

    /**
     * Lazily filled caches for the getters above; they are not columns and are not persisted.
     */
    private BusinessType mBusinessType;
    private DBCountry mCountry;
    private DBCurrency mCurrency;
    private DBStateProvince mState;

    @Column
    public String creditCardPassword;

    @Column
    public Integer defaultShippingMethod;

    @Column
    public String cdpSettingsJson;
    private CdpSettings cdpSettings;

    @Column
    public boolean enablePinCode;

    public enum TeeSheetType {
        WebTeeSheet(1), EZTeeProDesktop(2);

        private Integer mId;

        public Integer getId() {
            return mId;
        }

        TeeSheetType(int id) {
            mId = id;
        }

        /**
         * An unknown or null id yields null, so getTeeSheetType() may return null.
         */
        public static TeeSheetType fromId(Integer id) {
            for (TeeSheetType value : values()) {
                if (value.getId().equals(id)) {
                    return value;
                }
            }
            return null;
        }
    }

    @Column
    public Integer teeSheetType;

    @Column
    public Integer timeSlotTime = DEFAULT_TIME_SLOT_TIME;

    @Column
    public String signatureText;

    @Column
    public boolean enablePrintStarterReceipt = true;

    public TeeSheetType getTeeSheetType() {
        return TeeSheetType.fromId(teeSheetType);
    }

    public List<DBCountry> getCountriesToShip() {
        if (countriesToShip == null) {
            return new ArrayList<>();
        }

        // The list is split on commas with surrounding whitespace removed, so "1, 2 ,3" queries
        // ids 1, 2 and 3.
        return SyncableEntity.queryForAllWithFieldIn(DBCountry.class, "id", (Object[])countriesToShip.split("\\s*,\\s*")).execute();
    }

    public boolean isPrintStarterReceiptEnabled() {
        return enablePrintStarterReceipt && isGolfEnabled();
    }

    public boolean isExternalIdentificationUsed() {
        return isGolfEnabled();
    }

    @Column
    public boolean showCategoryInSmartShelves;

    @Column
    public boolean showCategoryAndProductImagesOnRegister;

    @Column
    public boolean showCategoryAllOnRegister;

    @Column
    public boolean isInTrial;

    public enum ChargeButtonAction {
        Charge(1),
        PutOnHold(2);

        private int mActionId;

        ChargeButtonAction(int actionId) {
            this.mActionId = actionId;
        }

        public int getActionId() {
            return mActionId;
        }

        public static ChargeButtonAction fromId(Integer actionId) {
            for (ChargeButtonAction action : values()) {
                if (actionId != null && actionId.equals(action.getActionId())) {
                    return action;
                }
            }
            return Charge;
        }

        /**
         * The label comes from localized resources; any value other than Charge shows the hold
         * label.
         */
        @Override
        public String toString() {
            switch (this) {
                case Charge:
                    return LocalizationManager.getString(R.string.charge);
                case PutOnHold:
                default:
                    return LocalizationManager.getString(R.string.hold);
            }
        }
    }

    public static BusinessType getCurrentBusinessType() {
        DBCompany currentCompany = currentCompany();
        return currentCompany != null ? currentCompany.getBusinessType() : BusinessType.Retail;
    }

    public static boolean isDiscountStackingAllowed() {
        DBCompany company = currentCompany();
        return company != null && company.allowDiscountStacking;
    }

    public static String getSignatureLineText() {
        DBCompany company = DBCompany.currentCompany();
        String defaultText = LocalizationManager.getString(R.string.cc_payment_signature_line_default_text);
        return company != null && !TextUtils.isEmpty(company.signatureText) ? company.signatureText : defaultText;
    }

    /**
     * The row is found by the session's current company id; a null result is not cached, so each
     * call queries again until the row exists.
     */
    public static DBCompany currentCompany() {
        if (sCurrentCompanyCache == null) {
            sCurrentCompanyCache = new Select().from(DBCompany.class).where("id == ?", UserSession.getInstance().getCurrentCompanyId()).executeSingle();
        }

        return sCurrentCompanyCache;
    }

    public AstroConfiguration getAstroConfiguration() {
        return AstroConfiguration.fromJson(astroConfiguration);
    }

    public int getWallpaperId() {
        return R.drawable.franpos_wallpaper_dark;
    }

    /**
     * Gson maps the JSON key "MatchingField" to the integer that selects which product field is
     * compared with reward items.
     */
    public static class AstroConfiguration implements Serializable {
        @Expose
        @SerializedName("MatchingField")
        public int matchingField;

        public MatchingField getMatchingField() {
            return MatchingField.fromValue(matchingField);
        }

        /**
         * The reward item's sku is compared with the product's sku or product code, depending on
         * the configured field; a null product value never matches.
         */
        public boolean matchProduct(GetAstroRewardsTask.AstroItem astroItem, DBProductService.SearchItem productItem) {
            String value = getMatchingFieldValue(productItem);
            return astroItem.sku.equals(value);
        }

        public String getMatchingFieldValue(DBProductService product) {
            return getMatchingFieldValue(product.sku, product.productCode);
        }

        public String getMatchingFieldValue(DBProductService.SearchItem product) {
            return getMatchingFieldValue(product.sku, product.productCode);
        }

        public String getMatchingFieldValue(String sku, String productCode) {
            if (getMatchingField() == MatchingField.ProductCode) {
                return productCode;
            } else {
                return sku;
            }
        }

        public enum MatchingField {
            Sku(0, "sku"),
            ProductCode(1, "productCode");

            private final int mValue;
            private final String mFieldName;

            MatchingField(int value, String propertyName) {
                mValue = value;
                mFieldName = propertyName;
            }

            public int getValue() {
                return mValue;
            }

            public String getFieldName() {
                return mFieldName;
            }

            /**
             * Null and unknown values both fall back to Sku, so a default-constructed
             * configuration matches on sku.
             */
            public static MatchingField fromValue(Integer value) {
                if (value == null) {
                    return Sku;
                }

                for (MatchingField field : values()) {
                    if (value.equals(field.getValue())) {
                        return field;
                    }
                }

                return Sku;
            }
        }

        public AstroConfiguration() {}

        /**
         * Empty input or any parse failure returns a default configuration, after logging the
         * failure, so callers never receive null.
         */
        public static AstroConfiguration fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return new AstroConfiguration();
            }

            try {
                return JsonParser.fromJson(json, AstroConfiguration.class);
            } catch (Exception e) {
                LogManager.log(e);
                return new AstroConfiguration();
            }
        }
    }

    /**
     * Plain holder filled by getCdpSettings; amounts are absolute unless the matching percentage
     * flag is set.
     */
    public static class CdpSettings {
        public double tax;
        public boolean isTaxPercentage;
        public double discount;
        public boolean isDiscountPercentage;
    }
}
