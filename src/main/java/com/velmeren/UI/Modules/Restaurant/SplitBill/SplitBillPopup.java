/*
 * Lets the user choose how many checks an order is split into and shows each check's total. From
 * there the user can save the split or send the order to the register to be paid. The count lives
 * in mChecksCount, and the plus and minus buttons keep it between 2 and MAX_CHECKS. On resume the
 * order is reloaded from the database. If a split order is complete with no balance left, the
 * listener hears onAllBillsPaid instead of the view being redrawn.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class SplitBillPopup extends PopupFragment {
    public interface EventListener {
        void onBillSplit();

        void onAllBillsPaid();
    }

    private static final int MAX_CHECKS = 20;

    private DBOrder mOrder;
    private EventListener mEventListener;
    /**
     * Default for an order not yet split. setOrder replaces it with a split order's saved count,
     * and that saved count is not clamped.
     */
    private int mChecksCount = 2;

    private TextView mChecksCountTextView;
    private ListView mChecksListView;

    public void setOrder(DBOrder order) {
        mOrder = order;
        if (order != null && order.isSplit) {
            mChecksCount = order.getCheckSplitCount();
        }
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split_bill_popup, container, false);
        mChecksCountTextView = view.findViewById(R.id.checks_count_text_view);
        mChecksListView = view.findViewById(R.id.list_view);

        view.findViewById(R.id.minus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecksCount(mChecksCount - 1);
            }
        });
        view.findViewById(R.id.plus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecksCount(mChecksCount + 1);
            }
        });
        view.findViewById(R.id.split_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitBill();
            }
        });
        view.findViewById(R.id.pay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payBill();
            }
        });

        invalidateView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mOrder != null) {
            DBOrder order = SyncableEntity.findByMobileId(DBOrder.class, mOrder.mobileId);
            mOrder = order == null ? mOrder : order;
            // Reloading by mobileId picks up payments made elsewhere; if the lookup finds nothing,
            // the held order is kept. A split, complete order with a balance of 0 or less stops
            // here without a redraw.
            if (mOrder.isSplit && mOrder.isComplete() && mOrder.balance <= 0 && mEventListener != null) {
                mEventListener.onAllBillsPaid();
                return;
            }
        }
        invalidateView();
    }

    private void setChecksCount(int count) {
        // Clamped to 2..20. Minus at 2 gives max(2, 1) = 2, and plus at 20 gives min(20, 21) = 20.
        mChecksCount = Math.max(2, Math.min(MAX_CHECKS, count));
        invalidateView();
    }

    private void invalidateView() {
        // Before the view exists or without an order there is nothing to draw. onCreateView and
        // onResume call this again later.
        if (mChecksCountTextView == null || mOrder == null) {
            return;
        }

        mChecksCountTextView.setText(String.valueOf(mChecksCount));

        List<String> rows = new ArrayList<>();
        // One row per total from getSplitTotals, numbered from 1 and showing the formatted amount.
        List<Double> totals = mOrder.getSplitTotals(mChecksCount);
        for (int i = 0; i < totals.size(); i++) {
            rows.add(LocalizationManager.getString(R.string.split_bill_check_format, i + 1, Money.formatCurrency(totals.get(i))));
        }
        mChecksListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    private void splitBill() {
        mOrder.setCheckSplitCount(mChecksCount);
        mOrder.isSplit = true;
        mOrder.markAsUpdated();
        // Only the order row is saved. Orders are then announced as changed before the listener
        // hears onBillSplit.
        mOrder.saveWithoutRelations();
        IntentBuilder.dataDidChange(DBOrder.class).broadcast();

        if (mEventListener != null) {
            mEventListener.onBillSplit();
        }
    }

    private void payBill() {
        // Paying an unsplit order first saves the current count as its split, so the register
        // receives a split order.
        if (!mOrder.isSplit) {
            splitBill();
        }

        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("orderWithBalanceMobileId", mOrder.getId())
                .broadcast();
    }
}
