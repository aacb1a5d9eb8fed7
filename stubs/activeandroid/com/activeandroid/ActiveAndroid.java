// Stands in for ActiveAndroid: opens the app's SQLite database and runs its transactions.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static SQLiteOpenHelper sHelper;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static void initialize(Configuration configuration) {
        synchronized (ActiveAndroid.class) {
            // A second initialize closes the open database and starts over here, unlike
            // ActiveAndroid, which keeps its first setup and ignores later calls.
            if (sHelper != null) {
                sHelper.close();
            }
            TableInfo.forgetCreatedTables();
            sHelper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are made from the model classes, below and on first use
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            sDatabase = sHelper.getWritableDatabase();
        }
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            TableInfo.ready(type);
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
