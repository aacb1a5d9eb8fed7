/*
 * Does money and quantity arithmetic on doubles by passing each operand through
 * BigDecimal.valueOf, which works on the shortest decimal text of the double, so 0.1 plus 0.2
 * gives 0.3 and not 0.30000000000000004. Rounding is half-up at a chosen scale, with two places
 * for cents and three for quantities. Currency formatting reads the current company's currency
 * record on every call and builds a format from that record's locale, pattern, code and sign,
 * falling back to the device locale.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class Money {
    private Money() { }

    /**
     * A null operand counts as zero, so add(null, 2.5) returns 2.5 and add(null, null) returns
     * 0.0.
     */
    public static double add(Double first, Double second) {
        return BigDecimal.valueOf(first == null ? 0.0 : first).add(BigDecimal.valueOf(second == null ? 0.0 : second)).doubleValue();
    }

    public static double subtract(double first, double second) {
        return BigDecimal.valueOf(first).subtract(BigDecimal.valueOf(second)).doubleValue();
    }

    public static double multiply(double first, double second) {
        return BigDecimal.valueOf(first).multiply(BigDecimal.valueOf(second)).doubleValue();
    }

    public static double multiply(double first, double second, int scale) {
        return BigDecimal.valueOf(first).multiply(BigDecimal.valueOf(second)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double multiply(Double first, double second) {
        return multiply(first == null ? 0.0 : first, second);
    }

    public static double divide(double first, double second) {
        // The quotient keeps 10 decimal places, rounded half-up, so divide(1, 3) gives
        // 0.3333333333. A zero divisor makes BigDecimal throw ArithmeticException; it does not
        // return infinity.
        return BigDecimal.valueOf(first).divide(BigDecimal.valueOf(second), 10, RoundingMode.HALF_UP).doubleValue();
    }

    public static double round(double value, int scale) {
        // BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so those values
        // are returned as they are.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf keeps 2.345 as exactly 2.345, so round(2.345, 2) gives 2.35 with half-up.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundToCents(double value) {
        return round(value, 2);
    }

    public static double roundDecimalQuantity(double quantity) {
        return round(quantity, 3);
    }

    public static double roundToCents(Double value) {
        return roundToCents(value == null ? 0.0 : value);
    }

    /**
     * One of {@code parts} even shares of {@code total} in cents; the first share takes what is
     * left over, so that all shares add up to the total.
     */
    public static double roundToEven(double total, int parts, boolean isFirst) {
        // Covers one part as well as zero or negative counts, which would otherwise reach a
        // division by zero below.
        if (parts <= 1) {
            return roundToCents(total);
        }
        // The work is done in whole cents so that the split is exact. For example, a total of
        // 10.00 in 3 parts is 1000 cents, and each share is 333 after rounding down.
        BigDecimal cents = BigDecimal.valueOf(total).movePointRight(2).setScale(0, RoundingMode.HALF_UP);
        BigDecimal share = cents.divide(BigDecimal.valueOf(parts), 0, RoundingMode.DOWN);
        if (isFirst) {
            // Continuing the example, the first share is 1000 - 333 * 2 = 334, so 3.34 + 3.33 +
            // 3.33 adds back to 10.00.
            share = cents.subtract(share.multiply(BigDecimal.valueOf(parts - 1)));
        }
        return share.movePointLeft(2).doubleValue();
    }

    public static String formatCurrency(double value) {
        // The value is rounded to cents first, so the text matches what roundToCents would store.
        return getCurrencyFormat().format(roundToCents(value));
    }

    public static String formatCurrency(Double value) {
        return formatCurrency(value == null ? 0.0 : value);
    }

    public static String formatDecimal(double value) {
        // Shows at most two decimals and drops trailing zeros: 2.5 gives "2.5" and 3.0 gives "3".
        // The decimal separator comes from the default locale.
        DecimalFormat format = new DecimalFormat("0.##");
        return format.format(value);
    }

    public static String formatDecimal(Double value) {
        return formatDecimal(value == null ? 0.0 : value);
    }

    private static NumberFormat getCurrencyFormat() {
        DBCompany company = DBCompany.currentCompany();
        DBCurrency currency = company == null ? null : company.getCurrency();
        // With no company, or a company without a currency, the plain currency format of the
        // device locale is used.
        if (currency == null) {
            return NumberFormat.getCurrencyInstance(Locale.getDefault());
        }

        Locale locale = TextUtils.isEmpty(currency.displayLocale)
                ? Locale.getDefault() : Locale.forLanguageTag(currency.displayLocale.replace('_', '-'));
        NumberFormat format;
        if (!TextUtils.isEmpty(currency.customFormatting)) {
            // A custom pattern replaces the locale's currency pattern, but it still uses that
            // locale's symbols.
            format = new DecimalFormat(currency.customFormatting, java.text.DecimalFormatSymbols.getInstance(locale));
        } else {
            format = NumberFormat.getCurrencyInstance(locale);
        }
        // The currency code and the sign are applied only when the result is a DecimalFormat; any
        // other NumberFormat keeps the locale's currency.
        if (format instanceof DecimalFormat) {
            try {
                if (!TextUtils.isEmpty(currency.currencyCode)) {
                    format.setCurrency(Currency.getInstance(currency.currencyCode));
                }
            } catch (IllegalArgumentException e) {
                // Unknown code: keep the locale's currency
            }
            // This runs after setCurrency because setCurrency also resets the currency symbol.
            // Doing it in this order lets the stored sign win.
            if (!TextUtils.isEmpty(currency.currencySign)) {
                DecimalFormat decimalFormat = (DecimalFormat) format;
                // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back
                // on the format.
                java.text.DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                symbols.setCurrencySymbol(currency.currencySign);
                decimalFormat.setDecimalFormatSymbols(symbols);
            }
        }
        return format;
    }
}
