// Stands in for ActiveAndroid: the start of a SELECT, with the columns it returns.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String[] mColumns;
    private boolean mDistinct;

    public Select(String... columns) {
        mColumns = columns;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    boolean isDistinct() {
        return mDistinct;
    }

    String[] getColumns() {
        return mColumns;
    }
}
