// Stands in for ActiveAndroid: a JOIN of another model's table onto a query.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/**
 * on() is the only way to give a join condition here, whereas ActiveAndroid's Join also offers
 * using().
 */
public final class Join {
    private final From mFrom;
    private final Class<? extends Model> mTable;
    private final String mKind;
    private String mAlias;
    private String mOn;
    private Object[] mArgs = new Object[0];

    Join(From from, Class<? extends Model> table, String kind) {
        mFrom = from;
        mTable = table;
        mKind = kind;
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    public From on(String on, Object... args) {
        mOn = on;
        mArgs = args;
        return mFrom;
    }

    Class<? extends Model> getTable() {
        return mTable;
    }

    Object[] getArgs() {
        return mArgs;
    }

    String toSql() {
        return mKind + "JOIN \"" + TableInfo.of(mTable).getTableName() + "\""
                + (mAlias != null ? " AS " + mAlias : "")
                + (mOn != null ? " ON " + mOn : "");
    }
}
