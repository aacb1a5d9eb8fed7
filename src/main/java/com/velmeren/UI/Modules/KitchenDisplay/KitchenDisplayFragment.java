package com.velmeren.UI.Modules.KitchenDisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.UI.Modules.KitchenDisplay.Order.ItemInfo;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The orders sent to the kitchen, one tile an order; tapping a tile marks the order as done.
 */
public class KitchenDisplayFragment extends ModuleDetailFragment {
    private GridView mOrdersGridView;
    private final List<Long> mOrderMobileIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_kitchen_display, container, false);
        mOrdersGridView = view.findViewById(R.id.orders_grid_view);
        mOrdersGridView.setEmptyView(view.findViewById(R.id.empty_text_view));
        mOrdersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                completeOrder(mOrderMobileIds.get(position));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadOrders();
    }

    @Override
    public void onActivated() {
        KitchenDisplayClient.getInstance().connect();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe,
                SyncableEntity.getDataDidChangeEventName(DBKitchenOrderItem.class), mKitchenItemsDidChangeReceiver);
    }

    private final BroadcastReceiver mKitchenItemsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadOrders();
        }
    };

    private List<DBKitchenOrderItem> loadOrderItems(Long orderMobileId) {
        return new Select().from(DBKitchenOrderItem.class)
                .where("isDeleted = 0 AND orderMobileId = ?", orderMobileId)
                .execute();
    }

    private void reloadOrders() {
        if (mOrdersGridView == null) {
            return;
        }

        List<DBKitchenOrderItem> items = new Select().from(DBKitchenOrderItem.class)
                .where("isDeleted = 0")
                .orderBy("createdOn")
                .execute();

        Map<Long, List<String>> orders = new LinkedHashMap<>();
        for (DBKitchenOrderItem item : items) {
            List<String> lines = orders.get(item.orderMobileId);
            if (lines == null) {
                lines = new ArrayList<>();
                orders.put(item.orderMobileId, lines);
            }

            ItemInfo info = new ItemInfo(item);
            String line = String.format("%s x %s", info.getQuantity(), info.getProductName());
            if (!TextUtils.isEmpty(info.getDescription())) {
                line += "\n    " + info.getDescription();
            }
            lines.add(line);
        }

        mOrderMobileIds.clear();
        List<String> tiles = new ArrayList<>();
        for (Map.Entry<Long, List<String>> order : orders.entrySet()) {
            mOrderMobileIds.add(order.getKey());
            tiles.add(TextUtils.join("\n", order.getValue()));
        }
        mOrdersGridView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_kitchen_display_order, tiles));
    }

    private void completeOrder(Long orderMobileId) {
        ActiveAndroid.beginTransaction();
        try {
            for (DBKitchenOrderItem item : loadOrderItems(orderMobileId)) {
                item.markAsDeleted();
                item.saveWithoutRelations();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        BroadcastManager.broadcastEntityChanges(DBKitchenOrderItem.class);
    }
}
