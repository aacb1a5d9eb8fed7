/*
 * Lists the menus from DBMenu.getChildren(null) with single choice, and tells the listener about
 * each menu selected, whether by tap or by resetSelection. When the view is created, the list is
 * loaded and the first menu is selected. A DBMenu data change broadcast reloads the list.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class TopLevelMenusFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onMenuSelected(DBMenu menu);
    }

    private ListView mListView;
    /**
     * Starts empty, so resetSelection selects nothing before the first load.
     */
    private List<DBMenu> mMenus = new ArrayList<>();

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Clears the checked row and selects the first menu again, which also notifies the listener.
     * With no menus, only the choices are cleared.
     */
    public void resetSelection() {
        if (mListView != null) {
            mListView.clearChoices();
            mListView.requestLayout();
        }
        if (!mMenus.isEmpty()) {
            selectMenu(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_level_menus, container, false);
        mListView = view.findViewById(R.id.list_view);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                selectMenu(position);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadMenus();
        resetSelection();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // The base class's observe flag decides whether the reload receiver is registered or
        // removed, so DBMenu changes reload the list only while observed.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBMenu.class), mMenusDidChangeReceiver);
    }

    private final BroadcastReceiver mMenusDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMenus();
        }
    };

    private void reloadMenus() {
        // Before the view is created there is no list to fill, and mMenus keeps its value.
        if (mListView == null) {
            return;
        }
        mMenus = DBMenu.getChildren(null);
        // The activated row layout shows the row checked in single choice mode.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, mMenus));
    }

    private void selectMenu(int position) {
        // position indexes mMenus, the same list the adapter shows.
        mListView.setItemChecked(position, true);
        if (getListener() != null) {
            getListener().onMenuSelected(mMenus.get(position));
        }
    }
}
