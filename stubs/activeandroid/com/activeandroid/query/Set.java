// Stands in for ActiveAndroid: the SET and WHERE parts of an UPDATE, and its run.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mTable;
    private final String mSet;
    private final List<Object> mArgs = new ArrayList<>();
    private final StringBuilder mWhere = new StringBuilder();

    Set(Class<? extends Model> table, String set, Object[] args) {
        mTable = table;
        mSet = set;
        mArgs.addAll(Arrays.asList(args));
    }

    /**
     * Each call adds its clause with AND. ActiveAndroid's Set.where replaces the earlier condition
     * and its arguments.
     */
    public Set where(String where, Object... args) {
        mWhere.append(mWhere.length() > 0 ? " AND " : "").append(where);
        mArgs.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        TableInfo info = TableInfo.ready(mTable);
        String sql = "UPDATE \"" + info.getTableName() + "\" SET " + mSet
                + (mWhere.length() > 0 ? " WHERE " + mWhere : "");
        Object[] args = new Object[mArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = TableInfo.toSqlValue(mArgs.get(i));
        }
        ActiveAndroid.getDatabase().execSQL(sql, args);
    }
}
