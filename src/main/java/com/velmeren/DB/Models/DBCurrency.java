/*
 * Holds a currency row with its code, sign, formatting and locale, and rounds cash amounts: CAD to
 * the nearest 0.05 and every other code to cents.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCurrency", id = "_id")
public class DBCurrency extends SyncableEntity {
    @Column
    public Integer displayOrder;

    @Column
    public String currencyCode;

    @Column
    public String currencySign;

    @Column
    public String customFormatting;

    @Column
    public String name;

    @Column
    public String displayLocale;

    public double roundCash(double value) {
        // currencyCode must be non-null here.
        if (currencyCode.equals("CAD")) {
            // round to closest 0.05
            int cents = (int) Money.roundToCents(value * 100);
            int sign = cents < 0 ? -1 : 1;
            cents = Math.abs(cents);
            // With 123 cents there are 24 fives, giving 120 with a remainder of 3. A remainder of
            // 3 or 4 rounds up and 0 to 2 rounds down, so the result is 125. The sign is set aside
            // first, so -1.23 becomes -1.25.
            int fivesCount = cents / 5;
            int fiveCents = fivesCount * 5;

            cents = sign * (fiveCents + ((cents % 5) < 3 ? 0 : 5));
            value = Money.roundToCents(cents / 100.0);
        } else {
            value = Money.roundToCents(value);
        }

        return value;
    }
}
