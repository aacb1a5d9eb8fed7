/*
 * Stores a synced loyalty program record and answers questions about the currently enabled
 * program: its provider, its redemption type, its display name, and how a reward amount is shown.
 * Every static helper goes through currentProgram, which reruns the query on each call. The
 * exchange rate can be raised by time frames held as JSON in timeframeSettings.
 * getLoyaltyTimeFrameSettings parses that JSON once and caches it, getCompanyTimeFrames keeps the
 * frames that apply to the current company, and getExchangeRate multiplies the base rate by the
 * multiplier of the winning active frame. resetLoyaltyTimeFrameSettings clears the cache so the
 * JSON is parsed again.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Table(name = "DBLoyaltyProgram", id = "_id")
public class DBLoyaltyProgram extends SyncableEntity {
    @Column public boolean enabled;
    @Column public double dollarsForPurchase;
    @Column public double minimalRedeemableAmount;
    @Column public Integer pointsForPurchase;
    @Column public Integer pointsForSignup;
    @Column public String programName;
    @Column public Double rewardPointsConversionRate;
    @Column public boolean showPointsOnCustomerReceipts;
    @Column public boolean includeServiceSaleForPoints;
    @Column public boolean includeProductSaleForPoint;
    @Column public boolean deductPointsOnRefund;
    @Column public int redemptionType;
    @Column public String by;
    @Column public Integer loyaltyProvider;
    @Column public Integer companyId;
    @Column public double exchangeRate;
    @Column public String timeframeSettings;

    public static final String BIRTHDAY_REWARD_KEYWORD = "birthday";
    public static final String EMPTY_PROGRAM_NAME_PLACEHOLDER = "Loyalty";

    private static final double DEFAULT_REWARD_POINTS_CONVERSION_RATE = 1.0;

    public enum Provider {
        BuiltIn,
        Synergy
    }

    public enum RedemptionType {
        Tender,
        Discount
    }

    /**
     * Only the stored value 1 maps to Synergy; null or any other value falls back to BuiltIn.
     */
    public Provider getProvider() {
        Provider currentProvider = Provider.BuiltIn;

        if(loyaltyProvider != null && loyaltyProvider == 1) {
            currentProvider = Provider.Synergy;
        }

        return currentProvider;
    }

    /**
     * Only the stored value 1 maps to Discount; 0 or any other value gives Tender.
     */
    public RedemptionType getRedemptionType() {
        RedemptionType currentRedemptionType = RedemptionType.Tender;

        if (redemptionType == 1) {
            currentRedemptionType = RedemptionType.Discount;
        }

        return currentRedemptionType;
    }

    /**
     * Null or exactly zero is never redeemable. A built-in program needs the amount to reach
     * minimalRedeemableAmount, so 4.99 against a minimum of 5.0 gives false. Other providers
     * accept any non-zero amount.
     */
    public boolean isRewardRedeemable(Double rewardAmount) {
        boolean redeemable = false;

        if (rewardAmount != null && rewardAmount != 0.0) {
            if (isBuiltIn(this)) {
                redeemable = rewardAmount >= minimalRedeemableAmount;
            } else {
                redeemable = true;
            }
        }

        return redeemable;
    }

    /**
     * Returns null when no program is enabled. When several rows are enabled, the one with the
     * highest _id wins.
     */
    public static DBLoyaltyProgram currentProgram() {
        return new Select()
                .from(DBLoyaltyProgram.class)
                .where("enabled = 1")
                .orderBy("_id DESC")
                .executeSingle();
    }

    /**
     * False when no program is enabled, because isBuiltIn(null) is false.
     */
    public static boolean isBuiltIn() {
        return isBuiltIn(currentProgram());
    }

    public static boolean isSynergy() {
        DBLoyaltyProgram currentProgram = currentProgram();
        return currentProgram != null && currentProgram.getProvider() == Provider.Synergy;
    }

    public static boolean isBuiltIn(DBLoyaltyProgram program) {
        return program != null &&
                program.getProvider() == Provider.BuiltIn;
    }

    public static String getCurrentProgramName() {
        return getCurrentProgramName(LocalizationManager.getString(R.string.payment_method_RewardPoints));
    }

    /**
     * Keeps defaultProgramName when no program is enabled or when its name is null or empty.
     */
    public static String getCurrentProgramName(String defaultProgramName) {
        String programName = defaultProgramName;

        DBLoyaltyProgram program = currentProgram();
        if (program != null && !TextUtils.isEmpty(program.programName)) {
            programName = program.programName;
        }

        return programName;
    }

    /**
     * Currency is shown unless the current program is built-in and shows points on receipts. In
     * that case an amount is still shown as currency only when the caller marks it redeemable and
     * it also passes isRewardRedeemable; otherwise it is converted to points.
     */
    public static String formatReward(double amount, boolean redeemable) {
        DBLoyaltyProgram program = currentProgram();

        if (!isBuiltIn(program) || !program.showPointsOnCustomerReceipts) {
            return Money.formatCurrency(amount);
        } else {
            if (redeemable && program.isRewardRedeemable(amount)) {
                return Money.formatCurrency(amount);
            } else {
                double rewardPointsConversionRate = program.rewardPointsConversionRate != null
                        ? program.rewardPointsConversionRate
                        : DEFAULT_REWARD_POINTS_CONVERSION_RATE;
                // The amount is scaled to hundredths before the rate is applied. For example, 2.50
                // with a null rate uses 1.0 and yields 250 points. The int cast below drops any
                // fraction.
                amount = Money.multiply(amount * 100, rewardPointsConversionRate);
                return LocalizationManager.getString(R.string.customer_reward_points_format, (int)amount);
            }
        }
    }


    /**
     * Without parsable settings, the stored exchangeRate is returned unchanged. Otherwise the loop
     * keeps the active frame that beats every earlier one under isHigherPriority. For example, a
     * base rate of 1.0 with a winning multiplier of 2.0 returns 2.0, and with no active frame the
     * base rate is returned.
     */
    double getExchangeRate() {
        LoyaltyTimeFrameSettings timeFrameSettings = getLoyaltyTimeFrameSettings();

        if (timeFrameSettings == null) {
            return exchangeRate;
        }

        TimeFramePriority priority = timeFrameSettings.getTimeFramePriority();
        LoyaltyTimeFrame currentMaxTimeFrame = null;
        // HigherMultiplier compares multipliers; the DateRange priority falls through to frame
        // type and then duration in isHigherPriority.
        boolean byMultiplier = priority == TimeFramePriority.HigherMultiplier;

        List<LoyaltyTimeFrame> companyTimeFrames = timeFrameSettings.getCompanyTimeFrames();
        for (LoyaltyTimeFrame timeFrame : companyTimeFrames) {
            // currentMaxTimeFrame starts as null, so the first active frame always wins its
            // comparison.
            if (timeFrame.isActive() && timeFrame.isHigherPriority(currentMaxTimeFrame, byMultiplier)) {
                currentMaxTimeFrame = timeFrame;
            }
        }

        return currentMaxTimeFrame != null ? exchangeRate * currentMaxTimeFrame.mMultiplier : exchangeRate;
    }

    private LoyaltyTimeFrameSettings mLoyaltyTimeFrameSettings;

    /**
     * Gson target for the timeframeSettings JSON; key p holds the priority id and key tf holds the
     * frames.
     */
    public static class LoyaltyTimeFrameSettings {
        @SerializedName("p")
        private int mPriority;

        @SerializedName("tf")
        private List<LoyaltyTimeFrame> mTimeFrames;

        /**
         * Converts the raw id lazily once; unknown ids become DateRange.
         */
        TimeFramePriority getTimeFramePriority() {
            if (mTimeFramePriority == null) {
                mTimeFramePriority = TimeFramePriority.fromId(mPriority);
            }

            return mTimeFramePriority;
        }
        private TimeFramePriority mTimeFramePriority;

        private List<LoyaltyTimeFrame> getTimeFrames() {
            // mTimeFrames is null when the JSON has no tf key, so callers get an empty list
            // instead.
            return mTimeFrames != null ? mTimeFrames : Collections.<LoyaltyTimeFrame>emptyList();
        }

        /**
         * Drops frames that are NotRelated. When there is no current company, every frame is
         * NotRelated and the result is empty.
         */
        private List<LoyaltyTimeFrame> getCompanyTimeFrames() {
            final List<LoyaltyTimeFrame.CompanyRelevance> applicableRelevances = Arrays.asList(
                LoyaltyTimeFrame.CompanyRelevance.ForAllCompanies,
                LoyaltyTimeFrame.CompanyRelevance.ForSpecificCompany
            );

            return ListHelper.filter(getTimeFrames(), new ListHelper.ItemDelegate<LoyaltyTimeFrame, Boolean>() {
                @Override
                public Boolean getItem(LoyaltyTimeFrame item) {
                    LoyaltyTimeFrame.CompanyRelevance relevance = item.getCompanyRelevance();
                    return applicableRelevances.contains(relevance);
                }
            });
        }
    }

    /**
     * One bonus window: a multiplier, a type, the company ids it targets (key l), start and end in
     * seconds, and the weekday used by Day frames.
     */
    public static class LoyaltyTimeFrame {
        @SerializedName("m")
        private double mMultiplier;

        @SerializedName("t")
        private int mType;

        @SerializedName("l")
        private List<Integer> mLocations;

        public TimeFrameType getTimeFrameType() {
            if (mTimeFrameType == null) {
                mTimeFrameType = TimeFrameType.fromId(mType);
            }

            return mTimeFrameType;
        }
        private TimeFrameType mTimeFrameType;

        @SerializedName("s")
        private Long mStart;

        @SerializedName("e")
        private Long mEnd;

        @SerializedName("d")
        private Integer mDayOfTheWeek;

        /**
         * Frames missing a start or an end are never active. DateRange frames compare the current
         * Unix time in seconds against inclusive bounds. Day frames first require today's weekday
         * to equal mDayOfTheWeek. They then compare seconds since midnight against both bounds
         * reduced modulo 86400, so a start of 1700000000 becomes 80000.
         */
        public boolean isActive() {
            if (mStart == null || mEnd == null) {
                return false;
            }

            long currentTime = DateUtil.unixTimestamp(DateUtil.now());
            long startTime = mStart;
            long endTime = mEnd;

            if(getTimeFrameType() == TimeFrameType.Day) {
                int currentWeekDay = DateUtil.dayOfWeek() - 1; // shifted to the numbering of mDayOfTheWeek
                if (currentWeekDay != mDayOfTheWeek) {
                   return false;
                }
                // Daily frames compare only the time of day, without the date
                currentTime = DateUtil.millisSinceBeginningOfDay() / 1000;
                startTime = startTime % 86400L;
                endTime = endTime % 86400L;
            }

            return currentTime >= startTime && currentTime <= endTime;
        }

        /**
         * Tie-breaks run in this order: company relevance (a specific company beats all
         * companies), then the multiplier when byMultiplier is set, then DateRange beats Day, then
         * the longer duration wins. A full tie returns false, so the earlier frame keeps its
         * place.
         */
        boolean isHigherPriority(LoyaltyTimeFrame timeFrame, boolean byMultiplier) {
            if(timeFrame == null) {
                return true;
            }

            int relevance = getCompanyRelevance().getPriority();
            int relevance2 = timeFrame.getCompanyRelevance().getPriority();

            if (relevance != relevance2) {
                return relevance > relevance2;
            }

            if (byMultiplier) {
                return mMultiplier > timeFrame.mMultiplier;
            }

            if (getTimeFrameType() != timeFrame.getTimeFrameType()) {
                return getTimeFrameType() == TimeFrameType.DateRange;
            }

            return  getDurationInSeconds() > timeFrame.getDurationInSeconds();
        }

        private long getDurationInSeconds() {
            // Returns 0 when either bound is missing, so such a frame loses duration comparisons.
            return mStart != null && mEnd != null ? mEnd - mStart : 0;
        }

        /**
         * Looks up the current company on every call. A null or empty location list applies to all
         * companies; otherwise the list must contain the current company's id.
         */
        CompanyRelevance getCompanyRelevance() {
            DBCompany currentCompany = DBCompany.currentCompany();

            if (currentCompany == null) {
                return CompanyRelevance.NotRelated;
            }

            if (mLocations == null || mLocations.isEmpty()) {
                return CompanyRelevance.ForAllCompanies;
            }

            if (mLocations.contains(currentCompany.id)) {
                return CompanyRelevance.ForSpecificCompany;
            }

            return CompanyRelevance.NotRelated;
        }

        @Override
        public String toString() {
            // Calls isActive and getCompanyRelevance, so the text depends on the current clock and
            // the current company.
            return  getClass().getSimpleName() +
                    "@" + getTimeFrameType() +
                    ":multiplier " + mMultiplier +
                    ":" +  (isActive() ? "active" : "inactive") +
                    ":duration " + getDurationInSeconds() +
                    ":relevance " + getCompanyRelevance();
        }

        /**
         * The numeric priority drives isHigherPriority; the larger value wins.
         */
        public enum CompanyRelevance {
            NotRelated(0),
            ForAllCompanies(1),
            ForSpecificCompany(2);

            private int mPriority;
            public int getPriority() {
                return mPriority;
            }

            CompanyRelevance(int relevance) {
                mPriority = relevance;
            }
        }
    }

    public enum TimeFrameType {
        DateRange(0),
        Day(1);

        int mId;
        TimeFrameType(int recordType) {
            mId = recordType;
        }

        /**
         * Unknown ids fall back to DateRange, which also happens when the JSON omits t and mType
         * stays 0.
         */
        public static TimeFrameType fromId(int timeFrameType) {
            for (TimeFrameType type : values()) {
                if (timeFrameType == type.mId) {
                    return type;
                }
            }

            return DateRange;
        }
    }

    public enum TimeFramePriority {
        DateRange(0),
        HigherMultiplier(1);

        int mId;
        TimeFramePriority(int recordType) {
            mId = recordType;
        }

        /**
         * Unknown ids fall back to DateRange, which is also what a missing p key (0) yields.
         */
        static TimeFramePriority fromId(int timeFrameType) {
            for (TimeFramePriority type : values()) {
                if (timeFrameType == type.mId) {
                    return type;
                }
            }

            return DateRange;
        }
    }

    /**
     * Parses the JSON once and caches the result. A parse exception is logged and leaves the cache
     * null, so this returns null and the next call tries again. A successful parse logs every
     * frame once, and each frame's toString also evaluates isActive and relevance.
     */
    private LoyaltyTimeFrameSettings getLoyaltyTimeFrameSettings() {
        if (mLoyaltyTimeFrameSettings == null) {
            try {
                Gson gson = new Gson();
                mLoyaltyTimeFrameSettings = gson.fromJson(timeframeSettings, LoyaltyTimeFrameSettings.class);
            } catch (Exception e) {
                LogManager.log(e);
            }

            if (mLoyaltyTimeFrameSettings == null) {
                return null;
            }


            StringBuilder builder = new StringBuilder();

            builder.append("Current loyalty timeframes:");
            builder.append(System.lineSeparator());
            for(LoyaltyTimeFrame frame:mLoyaltyTimeFrameSettings.getTimeFrames()) {
                builder.append(frame.toString());
                builder.append(System.lineSeparator());
            }

            LogManager.log(builder.toString());
        }

        return mLoyaltyTimeFrameSettings;
    }

    /**
     * Call after timeframeSettings changes; otherwise getExchangeRate keeps using the previously
     * parsed frames.
     */
    public void resetLoyaltyTimeFrameSettings() {
        mLoyaltyTimeFrameSettings = null;
    }
}
