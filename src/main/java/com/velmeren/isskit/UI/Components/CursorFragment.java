/*
 * Shows the rows of one database table in an adapter view through a CursorAdapter. The subclass
 * describes the query with a CursorRequest and creates and binds the item views. Once the activity
 * is created, the adapter is attached and the query runs, and each reload swaps in a new cursor.
 * While broadcasts are observed and the request's type is a SyncableEntity, that entity's
 * data-change event triggers a reload.
 */
package com.velmeren.isskit.UI.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public abstract class CursorFragment extends ICFragment {
    /**
     * Parameters for a raw SQLite query. The table name comes from the type's Table annotation,
     * and the other fields go straight to the query call, where null columns select every column
     * and a null selection selects every row.
     */
    public static class CursorRequest {
        public final Class<? extends Model> type;
        public final String[] columns;
        public final String selection;
        public final String[] selectionArgs;
        public final String orderBy;

        public CursorRequest(Class<? extends Model> type, String[] columns, String selection,
                             String[] selectionArgs, String orderBy) {
            this.type = type;
            this.columns = columns;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.orderBy = orderBy;
        }
    }

    /**
     * Passes view creation and binding on to the fragment, so subclasses need no adapter of their
     * own. Flags 0 mean no automatic requery and no content observer.
     */
    public static class CustomCursorAdapter extends CursorAdapter {
        private final CursorFragment mFragment;

        public CustomCursorAdapter(CursorFragment fragment, Context context, Cursor cursor) {
            super(context, cursor, 0);
            mFragment = fragment;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mFragment.createItemView(context, cursor, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            mFragment.bindView(view, context, cursor);
        }
    }

    private CursorAdapter mCursorAdapter;

    protected abstract CursorRequest getCursorRequest();

    protected abstract AdapterView getAdapterView();

    protected abstract View createItemView(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void bindView(View view, Context context, Cursor cursor);

    protected CursorAdapter createCursorAdapter() {
        // Starts without a cursor; reloadData supplies one.
        return new CustomCursorAdapter(this, getActivity(), null);
    }

    public CursorAdapter getCursorAdapter() {
        return mCursorAdapter;
    }

    public Cursor getCursor() {
        return mCursorAdapter == null ? null : mCursorAdapter.getCursor();
    }

    @SuppressWarnings("unchecked")
    protected void setupAdapter() {
        mCursorAdapter = createCursorAdapter();
        AdapterView adapterView = getAdapterView();
        if (adapterView != null) {
            adapterView.setAdapter(mCursorAdapter);
        }
    }

    protected Cursor loadDataWithSelection(CursorRequest request, String additionalSelection) {
        if (request == null) {
            return null;
        }
        String selection = request.selection;
        if (!TextUtils.isEmpty(additionalSelection)) {
            // Example: selection "a = ?" and additional "b = 1" become "(a = ?) AND (b = 1)", and
            // the parentheses keep any OR inside either part grouped. Only the request's
            // selectionArgs are bound, so the additional clause cannot bring placeholders of its
            // own.
            selection = TextUtils.isEmpty(selection) ? additionalSelection
                    : "(" + selection + ") AND (" + additionalSelection + ")";
        }
        // The type must carry a Table annotation; otherwise getAnnotation returns null and this
        // line throws.
        String tableName = request.type.getAnnotation(Table.class).name();
        // The query runs synchronously on the caller's thread.
        return ActiveAndroid.getDatabase().query(tableName, request.columns, selection,
                request.selectionArgs, null, null, request.orderBy);
    }

    protected Cursor getDataCursor(String selection) {
        return loadDataWithSelection(getCursorRequest(), selection);
    }

    protected void showDataCursor(Cursor cursor) {
        // Before setupAdapter has run there is nowhere to show the cursor, so it is closed here
        // rather than left open.
        if (mCursorAdapter == null) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // changeCursor closes the previous cursor, so the adapter owns every cursor it is given.
        mCursorAdapter.changeCursor(cursor);
        onDataDidChange();
    }

    public void reloadData() {
        showDataCursor(getDataCursor(null));
    }

    protected void onDataDidChange() { }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupAdapter();
        reloadData();
    }

    @Override
    public void onDestroyView() {
        if (mCursorAdapter != null) {
            // Closes the current cursor together with the view. The adapter object stays, and
            // reloadData can fill it again later.
            mCursorAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private final BroadcastReceiver mDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        CursorRequest request = getCursorRequest();
        // Only SyncableEntity tables have a change event; for other types the list reloads only
        // when reloadData is called directly.
        if (request != null && SyncableEntity.class.isAssignableFrom(request.type)) {
            BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(request.type),
                    mDataDidChangeReceiver);
        }
    }
}
