// Stands in for ActiveAndroid: a row of a model's table, saved, loaded and deleted by its id.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it once it has an id; returns the id. */
    public Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo info = TableInfo.ready(getClass());
        if (mId == null || info.update(db, this, mId) == 0) {
            mId = info.insert(db, this, mId);
        }
        return mId;
    }

    public void delete() {
        if (mId != null) {
            TableInfo.ready(getClass()).delete(ActiveAndroid.getDatabase(), mId);
        }
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type)
                .where(TableInfo.quote(TableInfo.of(type).getIdName()) + " = ?", id)
                .executeSingle();
    }

    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = TableInfo.of(getClass());
        int idIndex = cursor.getColumnIndex(info.getIdName());
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mId = cursor.getLong(idIndex);
        }
        info.fill(this, cursor);
    }

    /** Two models are the same row when they share a table and an id. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (mId == null || !(other instanceof Model) || !mId.equals(((Model) other).mId)) {
            return false;
        }
        return TableInfo.of(getClass()).getTableName()
                .equals(TableInfo.of(((Model) other).getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : TableInfo.of(getClass()).getTableName().hashCode() * 31 + mId.hashCode();
    }
}
