// Stands in for ActiveAndroid: a model class's table as its @Table/@Column annotations describe it.
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> sInfos = new HashMap<>();
    private static final Set<String> sCreatedTables = new HashSet<>();

    private final String mTableName;
    private final String mIdName;
    private final Map<String, Field> mColumns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        // Without @Table the id column is named _id here, where ActiveAndroid's default id column
        // is Id.
        mIdName = table != null ? table.id() : "_id";
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                if (!name.equals(mIdName) && !mColumns.containsKey(name)) {
                    sqlType(field.getType());
                    field.setAccessible(true);
                    mColumns.put(name, field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = sInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sInfos.put(type, info);
        }
        return info;
    }

    /** The class's table info, once its table exists in the open database. */
    public static TableInfo ready(Class<? extends Model> type) {
        TableInfo info = of(type);
        info.createTable(ActiveAndroid.getDatabase());
        return info;
    }

    static synchronized void forgetCreatedTables() {
        sCreatedTables.clear();
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    /** A value as SQLite stores it: booleans as 1/0, dates as milliseconds, enums by name, models by id. */
    public static Object toSqlValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        }
        return value;
    }

    static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class
                || Date.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        // Model-typed fields, which ActiveAndroid stores as the referenced row's id, and types
        // that ActiveAndroid would hand to a TypeSerializer have no mapping here. The constructor
        // calls this for each column, so such a field fails as soon as the class's table info is
        // first built.
        throw new IllegalArgumentException("No column type for " + type.getName());
    }

    /**
     * ActiveAndroid creates every table when the database is first created and changes the schema
     * only through migration scripts. This stub instead makes a table on its first use through
     * ready(), and adds any column missing from an existing table with ALTER TABLE.
     */
    private synchronized void createTable(SQLiteDatabase db) {
        if (sCreatedTables.contains(mTableName)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mTableName))
                .append(" (").append(quote(mIdName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : mColumns.entrySet()) {
            sql.append(", ").append(quote(column.getKey())).append(' ').append(sqlType(column.getValue().getType()));
        }
        db.execSQL(sql.append(')').toString());

        // a table from an older build of the model gets the columns added since
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(mTableName) + ")", null);
        try {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            cursor.close();
        }
        for (Map.Entry<String, Field> column : mColumns.entrySet()) {
            String name = column.getKey();
            if (!existing.contains(name)) {
                db.execSQL("ALTER TABLE " + quote(mTableName) + " ADD COLUMN " + quote(name) + " "
                        + sqlType(column.getValue().getType()));
            }
            if (column.getValue().getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + mTableName + "_" + name)
                        + " ON " + quote(mTableName) + " (" + quote(name) + ")");
            }
        }
        sCreatedTables.add(mTableName);
    }

    private List<Object> values(Model model) {
        List<Object> values = new ArrayList<>();
        try {
            for (Field field : mColumns.values()) {
                values.add(toSqlValue(field.get(model)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    long insert(SQLiteDatabase db, Model model, Long id) {
        List<String> names = new ArrayList<>(mColumns.keySet());
        List<Object> values = values(model);
        if (id != null) {
            names.add(mIdName);
            values.add(id);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(mTableName));
        if (names.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder params = new StringBuilder();
            sql.append(" (");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(quote(names.get(i)));
                params.append(i == 0 ? "?" : ", ?");
            }
            sql.append(") VALUES (").append(params).append(')');
        }
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            bind(statement, values);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    int update(SQLiteDatabase db, Model model, long id) {
        if (mColumns.isEmpty()) {
            return (int) DatabaseUtils.queryNumEntries(db, quote(mTableName), quote(mIdName) + " = ?",
                    new String[]{String.valueOf(id)});
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(mTableName)).append(" SET ");
        int i = 0;
        for (String name : mColumns.keySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(quote(name)).append(" = ?");
        }
        sql.append(" WHERE ").append(quote(mIdName)).append(" = ?");
        List<Object> values = values(model);
        values.add(id);
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            bind(statement, values);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    void delete(SQLiteDatabase db, long id) {
        db.execSQL("DELETE FROM " + quote(mTableName) + " WHERE " + quote(mIdName) + " = ?", new Object[]{id});
    }

    private static void bind(SQLiteStatement statement, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void fill(Model model, Cursor cursor) {
        try {
            for (Map.Entry<String, Field> column : mColumns.entrySet()) {
                int i = cursor.getColumnIndex(column.getKey());
                if (i < 0) {
                    continue;
                }
                Field field = column.getValue();
                Class<?> type = field.getType();
                if (cursor.isNull(i)) {
                    if (!type.isPrimitive()) {
                        field.set(model, null);
                    }
                    continue;
                }
                Object value;
                if (type == String.class) {
                    value = cursor.getString(i);
                } else if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(i);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(i);
                } else if (type == short.class || type == Short.class) {
                    value = cursor.getShort(i);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(i) != 0;
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(i);
                } else if (type == float.class || type == Float.class) {
                    value = cursor.getFloat(i);
                } else if (type == byte[].class) {
                    value = cursor.getBlob(i);
                } else if (type.isEnum()) {
                    value = Enum.valueOf((Class<? extends Enum>) type, cursor.getString(i));
                } else if (type == Date.class) {
                    value = new Date(cursor.getLong(i));
                } else {
                    // java.sql.Date, Time and Timestamp
                    value = type.getConstructor(long.class).newInstance(cursor.getLong(i));
                }
                field.set(model, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
