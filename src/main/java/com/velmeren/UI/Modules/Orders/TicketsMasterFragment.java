package com.velmeren.UI.Modules.Orders;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketsMasterFragment extends ModuleDetailFragment implements TicketDetailsFragment.EventListener {
    private static final int TICKETS_LIMIT = 200;

    private final TicketDetailsFragment mTicketDetailsFragment = new TicketDetailsFragment();
    private final NavigationFragment mTicketDetailsNavigation = new NavigationFragment();
    private ListView mTicketsListView;
    private List<DBOrder> mTickets = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_tickets_master, container, false);
        mTicketsListView = view.findViewById(R.id.list_view);
        mTicketsListView.setEmptyView(view.findViewById(R.id.empty_text_view));
        mTicketsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTicketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (position < 0) {
                    return;
                }
                mTicketDetailsFragment.setOrder(mTickets.get(position));
            }
        });

        mTicketDetailsFragment.setListener(this);
        // the details page's title and its actions button are in a navigation bar
        mTicketDetailsNavigation.pushFragmentAnimated(mTicketDetailsFragment, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ticket_details_container, mTicketDetailsNavigation)
                .commit();
        reloadTickets();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcasts(observe, mOrdersDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBOrder.class), "ORDER_DID_SAVE");
    }

    private final BroadcastReceiver mOrdersDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadTickets();
        }
    };

    private void reloadTickets() {
        if (mTicketsListView == null) {
            return;
        }

        mTickets = new Select().from(DBOrder.class)
                .where("isDeleted = 0")
                .orderBy("createdOn DESC")
                .limit(TICKETS_LIMIT)
                .execute();

        List<String> rows = new ArrayList<>();
        for (DBOrder order : mTickets) {
            DBCustomer customer = order.getCustomer();
            String date = order.createdOn == null ? "" : LocalizationManager.formatDate(new Date(order.createdOn.getTime()), 524289);
            rows.add(String.format("%s  %s  %s  %s", order.getOrderReference() == null ? "" : order.getOrderReference(),
                    customer == null ? "" : customer.getFullName(), date, Money.formatCurrency(order.total)));
        }
        mTicketsListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, rows));

        mTicketDetailsFragment.refreshOrder();
    }

    private void saveShippingStatus(DBOrder order, Shipping.Status status) {
        order.setShippingStatus(status);
        order.markAsUpdated();
        order.saveWithoutRelations();
        IntentBuilder.dataDidChange(DBOrder.class).broadcast();
        mTicketDetailsFragment.refreshOrder();
    }

    // TicketDetailsFragment.EventListener

    @Override
    public void onOrderVoided(DBOrder order) {
        mTicketDetailsFragment.setOrder(null);
        reloadTickets();
    }

    @Override
    public void onShippingCancelRequested(DBOrder order) {
        saveShippingStatus(order, Shipping.Status.Canceled);
    }

    @Override
    public void onShippingStatusUpdateRequested(final DBOrder order) {
        final Shipping.Status[] statuses = Shipping.Status.values();
        CharSequence[] names = new CharSequence[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            names[i] = statuses[i].getActionName(order.getShippingOption());
        }

        new AlertDialog.Builder(getActivity())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveShippingStatus(order, statuses[which]);
                    }
                })
                .show();
    }

    @Override
    public void onShippingProgressRequested(DBOrder order) {
        Shipping.Status status = order.getShippingStatus();
        if (status != null) {
            saveShippingStatus(order, status.getNext(order.getShippingOption()));
        }
    }
}
