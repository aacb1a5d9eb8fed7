/*
 * Lets the user pick a reason to void an order. The list shows active, not deleted void reasons
 * sorted by name. A tap voids the order given to setOrder with that reason and the employee from
 * setApprovedBy, announces that orders changed, closes the dialog and then calls the listener. The
 * setters need to run before the user taps, since the tap reads those fields at that moment.
 */
package com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.List;

public class VoidReasonDialog extends PopupFragment {
    public interface EventListener {
        void onVoided();
    }

    private DBOrder mOrder;
    private DBEmployee mApprovedBy;
    private EventListener mEventListener;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public void setApprovedBy(DBEmployee approvedBy) {
        mApprovedBy = approvedBy;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_void_reason_dialog, container, false);

        // The query runs on each view creation. COLLATE NOCASE sorts names without regard to case,
        // so "apple" comes before "Banana".
        final List<DBVoidReason> reasons = new Select().from(DBVoidReason.class)
                .where("isDeleted = 0 AND isActive = 1")
                .orderBy("name COLLATE NOCASE")
                .execute();

        ListView listView = view.findViewById(R.id.list_view);
        // When no reason matches, the empty text view takes the list's place, and no tap can reach
        // voidOrder.
        listView.setEmptyView(view.findViewById(R.id.empty_text_view));
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, reasons));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                voidOrder(reasons.get(position));
            }
        });

        return view;
    }

    private void voidOrder(DBVoidReason reason) {
        // With no order set, nothing is voided or broadcast, but the dialog still closes and the
        // listener still hears onVoided.
        if (mOrder != null) {
            mOrder.voidOrder(reason, mApprovedBy);
            IntentBuilder.dataDidChange(DBOrder.class).broadcast();
        }
        dismiss();

        if (mEventListener != null) {
            mEventListener.onVoided();
        }
    }
}
