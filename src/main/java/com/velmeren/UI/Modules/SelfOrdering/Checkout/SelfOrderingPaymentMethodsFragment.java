/*
 * Lists one button for each payment method PaymentMethod allows for the order, and shows what is
 * still owed. setOrder must come before the view is built; with no order, the page keeps only the
 * shared subpage parts and has no buttons. A tap reports the chosen method to the host.
 * setListener hands the same listener to the shared subpage, so back navigation reaches it too.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The payment methods a self checkout accepts for the rest of the order's total.
 */
public class SelfOrderingPaymentMethodsFragment extends ICFragment {

    public interface EventListener extends SelfOrderingSubPage.EventListener {
        void onPaymentMethodSelected(PaymentMethod method);
    }

    /**
     * Created with the fragment, so setListener can reach it before any view exists.
     */
    private final SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();
    private DBOrder mOrder;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_so_payment_methods, container, false);
        mSubPage.init(rootView);

        // An order set after the view is built does not rebuild it; the page stays without total
        // or buttons.
        if (mOrder == null) {
            return rootView;
        }

        TextView totalTextView = (TextView) rootView.findViewById(R.id.total_text_view);
        // What is left to pay: a 40.00 charge with 15.00 paid shows 25.00, formatted as currency
        // in the localized title.
        double restToPay = Money.subtract(mOrder.getChargeTotal(), mOrder.getPaidTotal());
        totalTextView.setText(LocalizationManager.getString(R.string.payment_dialog_title, Money.formatCurrency(restToPay)));

        ViewGroup methodsContainer = (ViewGroup) rootView.findViewById(R.id.payment_methods_container);
        for (final PaymentMethod method : PaymentMethod.getMethodsAvailableForSelfCheckout(mOrder)) {
            // Inflated against the container only for its layout params, then added by hand below.
            Button button = (Button) inflater.inflate(R.layout.item_so_payment_method, methodsContainer, false);
            button.setText(method.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onPaymentMethodSelected(method);
                    }
                }
            });
            methodsContainer.addView(button);
        }

        return rootView;
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // The cast means a listener given here must also implement
        // SelfOrderingSubPage.EventListener, or this throws ClassCastException.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
}
