/*
 * Lists open walk-in check-ins for the register and turns a pick into order data. reloadData
 * queries the check-ins that are not deleted, not checked out, and either waiting or in service,
 * oldest first. It keeps them in mCheckIns in the same order as the list rows. It runs when the
 * view is created, each time the page appears and whenever walk-in data changes. Picking a row
 * sends the customer and service to the listener, then ties the check-in to the current order and
 * marks it in service.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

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

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The register's walk-in page: the checked-in customers not yet checked out; picking one puts
 * the customer and the service they came for on the order.
 */
public class WalkInRegisterSubpage extends RegisterSubPageFragment {
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onCustomerSelected(DBCustomer customer);
        void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);
        void onProductServiceSelected(DBProductService service, DBEmployee employee, DBCustomer customer);
    }

    private ListView mListView;
    /**
     * Row position i in the list is check-in i here; reloadData refills both together.
     */
    private final List<DBWalkInCustomer> mCheckIns = new ArrayList<>();

    public WalkInRegisterSubpage() {
        setTitleResId(R.string.app_name_walk_in);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Registers and unregisters together with the base class, so walk-in data changes reload
        // the list.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBWalkInCustomer.class), mCheckInsDidChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        mListView = view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                onCheckInSelected(mCheckIns.get(position));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadData();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        reloadData();
    }

    private void reloadData() {
        // There is nothing to fill before the view exists or once detached.
        if (mListView == null || getActivity() == null) {
            return;
        }

        mCheckIns.clear();
        List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("checkedOutDateTime is null")
                .and("status = ? OR status = ?", DBWalkInCustomer.CheckInStatus.Waiting.getStatusId(), DBWalkInCustomer.CheckInStatus.InService.getStatusId())
                .orderBy("checkedInDateTime")
                .execute();
        mCheckIns.addAll(checkIns);

        List<String> titles = new ArrayList<>();
        for (DBWalkInCustomer checkIn : mCheckIns) {
            DBCustomer customer = findCustomer(checkIn);
            DBProductService service = findService(checkIn);
            // A check-in whose customer cannot be found shows an empty name. A found service is
            // appended after a dash, so each row reads name - service.
            String name = customer != null ? customer.getFullName() : "";
            titles.add(service != null ? String.format("%s - %s", name, service.name) : name);
        }
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        // The badge shows the number of open check-ins, which equals the row count.
        setBadgesCount(mCheckIns.size());
    }

    private DBCustomer findCustomer(DBWalkInCustomer checkIn) {
        // The server id wins. The mobile id is used only when no server id is set, and with
        // neither the result is null.
        if (checkIn.customerId != null) {
            return SyncableEntity.findById(DBCustomer.class, checkIn.customerId);
        }
        return checkIn.customerMobileId != null ? SyncableEntity.findByMobileId(DBCustomer.class, checkIn.customerMobileId) : null;
    }

    private DBProductService findService(DBWalkInCustomer checkIn) {
        return checkIn.productId != null ? SyncableEntity.findById(DBProductService.class, checkIn.productId) : null;
    }

    private void onCheckInSelected(DBWalkInCustomer checkIn) {
        EventListener listener = getListener();
        // Without a listener, the check-in is left as it was: not linked to the order or marked in
        // service.
        if (listener == null) {
            return;
        }

        DBCustomer customer = findCustomer(checkIn);
        DBProductService service = findService(checkIn);
        DBEmployee employee = checkIn.employeeId != null ? SyncableEntity.findById(DBEmployee.class, checkIn.employeeId) : null;

        // The customer is sent first, then the service with its employee and customer. Either call
        // is skipped when its record is missing, and the employee may be null.
        if (customer != null) {
            listener.onCustomerSelected(customer);
        }
        if (service != null) {
            listener.onProductServiceSelected(service, employee, customer);
        }

        // The check-in is linked and saved even if nothing was sent. Because InService stays
        // within the query filter, it remains in the list after reloads.
        checkIn.setOrder(getOrder());
        checkIn.status = DBWalkInCustomer.CheckInStatus.InService.getStatusId();
        checkIn.markAsUpdated();
        checkIn.saveAndNotifyChanges();
    }

    private final BroadcastReceiver mCheckInsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };
}
