/*
 * Edits how many installments the current order is split into. The picker holds 1 to 12, and each
 * change recomputes the per-installment amount label from the order total. Done writes the picked
 * count to the order, closes the page and then raises onInstallmentsDataDidChange. Cancel only
 * closes and leaves the order untouched. The picker is seeded from the order when the view is
 * created.
 */
package com.velmeren.UI.Modules.Register.Subpages.Installments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;

/**
 * The register's installments page: the number of payments the order is paid in; Done stores it.
 */
public class InstallmentsContainerFragment extends RegisterSubPageFragment {
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onInstallmentsDataDidChange();
    }

    /**
     * Upper bound of the picker; the lower bound is fixed at 1.
     */
    private static final int MAX_INSTALLMENTS = 12;

    private NumberPicker mCountPicker;
    private TextView mInstallmentAmountTextView;

    public InstallmentsContainerFragment() {
        setTitleResId(R.string.register_option_installments);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installments_container, container, false);
        mCountPicker = view.findViewById(R.id.installments_count_picker);
        mInstallmentAmountTextView = view.findViewById(R.id.installment_amount_text_view);

        mCountPicker.setMinValue(1);
        mCountPicker.setMaxValue(MAX_INSTALLMENTS);
        mCountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                invalidateView();
            }
        });

        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBOrder order = getOrder();
                if (order != null) {
                    int count = mCountPicker.getValue();
                    // A single payment is stored as null rather than 1, so the order carries a
                    // split number only when it is really split; with 3 picked, 3 is stored.
                    order.setPaymentSplitNumber(count > 1 ? count : null);
                }
                // Closing is signalled before the data-change event, and the event is skipped when
                // the page has no listener.
                notifyListenerOnCloseEvent();
                if (getListener() != null) {
                    getListener().onInstallmentsDataDidChange();
                }
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DBOrder order = getOrder();
        Integer count = order != null ? order.getPaymentSplitNumber() : null;
        // An order without a split number starts at 1. NumberPicker.setValue does not fire the
        // change listener, so the label is refreshed explicitly on the next line.
        mCountPicker.setValue(count != null ? count : 1);
        invalidateView();
    }

    @Override
    public void activated() {
        super.activated();
        if (getView() != null) {
            invalidateView();
        }
    }

    private void invalidateView() {
        DBOrder order = getOrder();
        // Nothing is shown without an order or before the label view exists.
        if (order == null || mInstallmentAmountTextView == null) {
            return;
        }

        // The amount is the order total divided by the picked count; e.g. a total of 120 with 4
        // installments shows the formatted result of Money.divide(120, 4).
        mInstallmentAmountTextView.setText(Money.formatCurrency(Money.divide(order.total, mCountPicker.getValue())));
    }
}
