// Stands in for ActiveAndroid: the FROM, JOIN, WHERE, GROUP BY, ORDER BY and LIMIT parts of a query, and its run.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> mTable;
    private final Select mSelect;
    private String mAlias;
    private final List<Join> mJoins = new ArrayList<>();
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mWhereArgs = new ArrayList<>();
    private String mGroupBy;
    private String mOrderBy;
    private Integer mLimit;

    /** A null select makes this the FROM of a DELETE. */
    From(Class<? extends Model> table, Select select) {
        mTable = table;
        mSelect = select;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return addJoin(table, "");
    }

    public Join leftJoin(Class<? extends Model> table) {
        return addJoin(table, "LEFT ");
    }

    public Join innerJoin(Class<? extends Model> table) {
        return addJoin(table, "INNER ");
    }

    private Join addJoin(Class<? extends Model> table, String kind) {
        Join join = new Join(this, table, kind);
        mJoins.add(join);
        return join;
    }

    /** Further clauses are joined with AND. */
    public From where(String clause, Object... args) {
        return addClause(" AND ", clause, args);
    }

    public From and(String clause, Object... args) {
        return addClause(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return addClause(" OR ", clause, args);
    }

    private From addClause(String operator, String clause, Object[] args) {
        mWhere.append(mWhere.length() > 0 ? operator : "").append(clause);
        mWhereArgs.addAll(Arrays.asList(args));
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    public String toSql() {
        if (mSelect == null) {
            return "DELETE FROM \"" + TableInfo.of(mTable).getTableName() + "\""
                    + (mWhere.length() > 0 ? " WHERE " + mWhere : "");
        }
        return toSelectSql(mLimit);
    }

    private String toSelectSql(Integer limit) {
        String table = TableInfo.of(mTable).getTableName();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (mSelect != null && mSelect.isDistinct()) {
            sql.append("DISTINCT ");
        }
        if (mSelect != null && mSelect.getColumns().length > 0) {
            sql.append(String.join(", ", mSelect.getColumns()));
        } else {
            // the model's own columns, not those of the joined tables
            sql.append(mAlias != null ? mAlias : "\"" + table + "\"").append(".*");
        }
        sql.append(" FROM \"").append(table).append('"');
        if (mAlias != null) {
            sql.append(" AS ").append(mAlias);
        }
        for (Join join : mJoins) {
            sql.append(' ').append(join.toSql());
        }
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mGroupBy != null) {
            sql.append(" GROUP BY ").append(mGroupBy);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    /**
     * ActiveAndroid hands query arguments to SQLite as strings. Here each argument keeps the type
     * toSqlValue gives it and is bound as that type by query().
     */
    private Object[] getArguments(boolean withJoins) {
        List<Object> args = new ArrayList<>();
        if (withJoins) {
            for (Join join : mJoins) {
                args.addAll(Arrays.asList(join.getArgs()));
            }
        }
        args.addAll(mWhereArgs);
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = TableInfo.toSqlValue(args.get(i));
        }
        return values;
    }

    private void prepareTables() {
        TableInfo.ready(mTable);
        for (Join join : mJoins) {
            TableInfo.ready(join.getTable());
        }
    }

    /** The rows as models; for a DELETE, removes the rows and returns an empty list. */
    public <T extends Model> List<T> execute() {
        prepareTables();
        // For a DELETE, ActiveAndroid's execute() returns null and sends a content change notice
        // for the table. This stub does not send that notice.
        if (mSelect == null) {
            ActiveAndroid.getDatabase().execSQL(toSql(), getArguments(false));
            return new ArrayList<>();
        }
        return load(toSelectSql(mLimit));
    }

    public <T extends Model> T executeSingle() {
        prepareTables();
        List<T> models = load(toSelectSql(1));
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        prepareTables();
        Cursor cursor = query("SELECT COUNT(*) FROM (" + toSelectSql(mLimit) + ")", getArguments(true));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public boolean exists() {
        prepareTables();
        Cursor cursor = query("SELECT EXISTS (" + toSelectSql(mLimit) + ")", getArguments(true));
        try {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> load(String sql) {
        List<T> models = new ArrayList<>();
        Cursor cursor = query(sql, getArguments(true));
        try {
            Constructor<? extends Model> constructor = mTable.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.loadFromCursor(cursor);
                models.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + mTable.getName(), e);
        } finally {
            cursor.close();
        }
        return models;
    }

    /** Runs a query with its arguments bound as their own SQLite types. */
    private static Cursor query(String sql, final Object[] args) {
        return ActiveAndroid.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }
}
