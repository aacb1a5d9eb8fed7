/*
 * Host screen showing restaurant tables in a grid, each colored by status, over a floor texture
 * the user chooses. Tapping a table that has a live order opens that order in the restaurant
 * module. Otherwise an assign panel appears, hosted in a NavigationFragment, for entering the
 * guest name, covers and an optional customer taken from a pushed CustomerListFragment. Opening
 * the table creates and saves an order, marks the table occupied, broadcasts the change and opens
 * the order. The grid reloads when table or order data changes and after a new texture is chosen.
 */
package com.velmeren.UI.Modules.HostView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.HostView.AssignGuest.AssignGuestAndCoversFragment;
import com.velmeren.UI.Modules.HostView.FloorTexturePicker.TextureDialog;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HostViewFragment extends ModuleDetailFragment implements AssignGuestAndCoversFragment.EventListener,
        CustomerListFragment.EventListener, TextureDialog.EventListener {
    /**
     * Settings key under which the chosen texture's drawable resource id is stored.
     */
    private static final String FLOOR_TEXTURE_SETTING = "HOST_VIEW_FLOOR_TEXTURE";
    /**
     * Allowed textures; the first is both the default and the fallback for an unknown stored
     * value.
     */
    private static final Integer[] FLOOR_TEXTURES = {
            R.drawable.host_view_floor_texture_wood,
            R.drawable.host_view_floor_texture_stone,
            R.drawable.host_view_floor_texture_carpet
    };

    /**
     * The panel's fragments are created once with this screen and reused for every table.
     */
    private final NavigationFragment mAssignNavigation = new NavigationFragment();
    private final AssignGuestAndCoversFragment mAssignGuestFragment = new AssignGuestAndCoversFragment();
    private final CustomerListFragment mCustomerListFragment = new CustomerListFragment();

    private GridView mTablesGridView;
    private View mAssignGuestContainer;
    /**
     * Backs the grid; the click handler indexes it by the clicked position, so it must be the list
     * given to the current adapter.
     */
    private List<DBRestaurantObject> mTables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view already built is returned as is, so the grid, listeners and panel setup run only
        // once per fragment instance.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_host_view, container, false);
        mTablesGridView = view.findViewById(R.id.tables_grid_view);
        mAssignGuestContainer = view.findViewById(R.id.assign_guest_container);

        mTablesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                onTableSelected(mTables.get(position));
            }
        });
        view.findViewById(R.id.floor_texture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextureDialog();
            }
        });

        mAssignGuestFragment.setListener(this);
        // The assign form lives inside mAssignNavigation, so its own navigation item is hidden.
        mAssignGuestFragment.getNavigationItem().setVisible(false);
        mCustomerListFragment.setListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The navigation fragment fills the assign container on each view creation; the
        // container's visibility decides whether the panel shows.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.assign_guest_container, mAssignNavigation)
                .commit();
        reloadTables();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Order changes reload the grid as well as table changes, so each table reflects its
        // latest state.
        BroadcastManager.observeBroadcasts(observe, mTablesDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBRestaurantObject.class),
                SyncableEntity.getDataDidChangeEventName(DBOrder.class));
    }

    private final BroadcastReceiver mTablesDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadTables();
        }
    };

    private void reloadTables() {
        if (getView() == null) {
            return;
        }

        // A stored id missing from FLOOR_TEXTURES, for example one saved before resource ids
        // changed in a new build, falls back to the first texture.
        int texture = Settings.getInt(FLOOR_TEXTURE_SETTING, FLOOR_TEXTURES[0]);
        view.setBackgroundResource(Arrays.asList(FLOOR_TEXTURES).contains(texture) ? texture : FLOOR_TEXTURES[0]);

        // Sorted by name without regard to case; grid positions follow this list.
        mTables = new Select().from(DBRestaurantObject.class).where("isDeleted = 0").orderBy("name COLLATE NOCASE").execute();
        mTablesGridView.setAdapter(new ArrayAdapter<DBRestaurantObject>(getActivity(), R.layout.item_host_view_table, mTables) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tableView = (TextView) super.getView(position, convertView, parent);
                DBRestaurantObject table = getItem(position);
                // One color for Available, another for Reserved, and a third for every other
                // status.
                tableView.setBackgroundColor(table.getStatus() == DBRestaurantObject.Status.Available
                        ? Color.rgb(76, 175, 80) : table.getStatus() == DBRestaurantObject.Status.Reserved
                        ? Color.rgb(255, 152, 0) : Color.rgb(229, 57, 53));
                return tableView;
            }
        });
    }

    private void onTableSelected(DBRestaurantObject table) {
        // The order is looked up by mobile id; a missing or deleted order falls through to guest
        // assignment.
        DBOrder order = table.orderMobileId == null ? null : SyncableEntity.findByMobileId(DBOrder.class, table.orderMobileId);
        if (order != null && !order.isDeleted) {
            openOrder(order);
            return;
        }

        // Clears the customer left from a previous assignment before binding the new table.
        mAssignGuestFragment.setCustomer(null);
        mAssignGuestFragment.setTable(table);
        // Resets the panel's stack to the assign form alone, dropping a customer list that was
        // left open.
        mAssignNavigation.setFragmentsAnimated(Collections.<ICFragment>singletonList(mAssignGuestFragment), false);
        mAssignGuestContainer.setVisibility(View.VISIBLE);
    }

    private void openOrder(DBOrder order) {
        IntentBuilder.activateModule(Module.Type.RESTAURANT)
                .putUserInfo("order", order)
                .broadcast();
    }

    private void showTextureDialog() {
        TextureDialog dialog = new TextureDialog();
        dialog.setTitle(R.string.host_view_floor_texture);
        // The same resource array serves as both previews and full-size images.
        dialog.getTextureFragment().setPreviews(FLOOR_TEXTURES);
        dialog.getTextureFragment().setFullSize(FLOOR_TEXTURES);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "textureDialog");
    }

    @Override
    public void onRoomNameAndTextureSubmitted(int imageResId) {
        // Stores whatever id the dialog returns; reloadTables applies the fallback if that id is
        // not allowed.
        Settings.putInt(FLOOR_TEXTURE_SETTING, imageResId);
        reloadTables();
    }

    // AssignGuestAndCoversFragment.EventListener

    @Override
    public void onSearchCustomer() {
        // The customer list is pushed over the form within the panel; selecting a customer pops it
        // again.
        mAssignNavigation.pushFragmentAnimated(mCustomerListFragment, false);
    }

    @Override
    public void onOpenTable() {
        DBRestaurantObject table = mAssignGuestFragment.getTable();
        // Nothing happens when no table was bound.
        if (table == null) {
            return;
        }

        DBOrder order = new DBOrder();
        order.partyName = mAssignGuestFragment.getGuestName();
        order.partySize = mAssignGuestFragment.getCoversQuantity();
        DBCustomer customer = mAssignGuestFragment.getCustomer();
        if (customer != null) {
            order.setCustomer(customer);
        }
        // The order is saved with relations before the table is linked to it.
        order.saveWithRelations();

        table.setOrder(order);
        table.setStatus(DBRestaurantObject.Status.Occupied);
        table.markAsUpdated();
        table.saveWithoutRelations();
        // This broadcast also reaches this screen's own receiver, which reloads the grid.
        BroadcastManager.broadcastEntityChanges(DBRestaurantObject.class);

        mAssignGuestContainer.setVisibility(View.GONE);
        openOrder(order);
    }

    @Override
    public void onCancel() {
        // Only hides the panel; the form keeps its values until the next table selection resets
        // customer and table.
        mAssignGuestContainer.setVisibility(View.GONE);
    }

    // CustomerListFragment.EventListener

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer) {
        // Returns to the assign form first, then fills in the chosen customer.
        mAssignNavigation.popFragmentAnimated(false);
        mAssignGuestFragment.setCustomer(customer);
    }
}
