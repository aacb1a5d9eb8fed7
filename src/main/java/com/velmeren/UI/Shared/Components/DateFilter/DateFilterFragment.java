package com.velmeren.UI.Shared.Components.DateFilter;

import androidx.core.util.Pair;

import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;

/**
 * Picks the date range a report covers.
 */
public class DateFilterFragment extends ICFragment {

    /**
     * A date range, both ends inclusive.
     */
    public static class DateFilter {
        private final Date mStartDate;
        private final Date mEndDate;

        public DateFilter(Date startDate, Date endDate) {
            mStartDate = startDate;
            mEndDate = endDate;
        }

        public Pair<Date, Date> getDateRange() {
            return new Pair<>(mStartDate, mEndDate);
        }
    }
}
