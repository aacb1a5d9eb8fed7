package com.velmeren.UI.Modules.Orders.TipAdjustment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class TipAdjustmentDialog extends PopupFragment {
    private DBOrder mOrder;
    private EditText mTipEditText;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.4f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tip_adjustment_dialog, container, false);
        mTipEditText = view.findViewById(R.id.amount_edit_text);

        TextView totalTextView = view.findViewById(R.id.title_text_view);
        if (mOrder != null) {
            totalTextView.setText(LocalizationManager.getString(R.string.tip_adjustment_total_format,
                    Money.formatCurrency(mOrder.total)));
            mTipEditText.setText(Money.formatDecimal(mOrder.tips));
        }

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTip();
            }
        });
        return view;
    }

    // The new tip goes to the first tip-adjustable payment; the order is then marked as tip adjusted.
    private void adjustTip() {
        double tip;
        try {
            tip = Double.parseDouble(mTipEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            tip = -1;
        }
        if (tip < 0 || mOrder == null) {
            ICAlertDialog.error(R.string.tip_adjustment_invalid_amount);
            return;
        }

        DBPayment tipPayment = null;
        for (DBPayment payment : mOrder.getPayments()) {
            if (payment.isTipAdjustable()) {
                tipPayment = payment;
                break;
            }
        }

        double difference = tip - mOrder.tips;
        if (tipPayment != null) {
            tipPayment.tipAmount += difference;
            tipPayment.markAsUpdated();
            tipPayment.saveWithoutRelations();
        }

        mOrder.tips = tip;
        mOrder.total += difference;
        mOrder.isTipAdjusted = true;
        mOrder.markAsUpdated();
        mOrder.saveWithoutRelations();
        IntentBuilder.dataDidChange(DBOrder.class).broadcast();

        dismiss();
    }
}
