// Stands in for ActiveAndroid: where the database lives and which model tables it starts with.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unlike ActiveAndroid's builder, this reads no AA_DB_NAME or AA_MODELS manifest meta-data and
 * keeps no schema version, and a null name is not replaced by a default name.
 */
public final class Configuration {
    private final Context mContext;
    private final String mDatabaseName;
    private final List<Class<? extends Model>> mModelClasses;

    private Configuration(Context context, String databaseName, List<Class<? extends Model>> modelClasses) {
        mContext = context;
        mDatabaseName = databaseName;
        mModelClasses = Collections.unmodifiableList(modelClasses);
    }

    Context getContext() {
        return mContext;
    }

    String getDatabaseName() {
        return mDatabaseName;
    }

    List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public static final class Builder {
        private final Context mContext;
        private String mDatabaseName = "Application.db";
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** A null name keeps the database in memory. */
        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... modelClasses) {
            mModelClasses.addAll(Arrays.asList(modelClasses));
            return this;
        }

        public Configuration create() {
            return new Configuration(mContext, mDatabaseName, new ArrayList<>(mModelClasses));
        }
    }
}
