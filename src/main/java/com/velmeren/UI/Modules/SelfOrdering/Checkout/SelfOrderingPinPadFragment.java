/*
 * Shows a pending PIN pad card payment in self ordering mode. It reuses the payment flow and view
 * creation of PinPadPaymentFragment and supplies its own layout and waiting message. A swipe icon
 * and progress text are visible only while the state is Wait. Back navigation from the shared sub
 * page header first asks for the payment to be cancelled and then passes the event on to the
 * listener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;

/**
 * A fragment to show a pending PIN Pad transaction in Self Ordering mode
 */
public class SelfOrderingPinPadFragment extends PinPadPaymentFragment implements SelfOrderingSubPage.EventListener {

    public interface EventListener extends SelfOrderingSubPage.EventListener, PaymentMethodPageFragment.EventListener {}

    /**
     * Sub page helper that is bound to the root view in onCreateView, with this fragment as its
     * listener.
     */
    private SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();
    private View mSwipeIconView;
    private TextView mProgressTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // When the parent creates no view, nothing is bound and the sub page is not initialised.
        if(rootView == null) {
            return null;
        }

        mSwipeIconView = rootView.findViewById(R.id.swipe_icon_view);
        mProgressTextView = (TextView)rootView.findViewById(R.id.progress_text_view);

        mSubPage.init(rootView);
        mSubPage.setListener(this);

        setWaitingMessage(R.string.selfcheckout_cc_payment_waiting_for_pin_pad);

        return rootView;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_pinpad_payment;
    }

    @Override
    protected void setState(State state) {
        // Depends on onCreateView having bound both views, because they are dereferenced without a
        // check.
        super.setState(state);

        // Only State.Wait shows the icon and progress text, and every other state hides them with
        // GONE.
        boolean isBusy = (state == State.Wait);
        mSwipeIconView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        mProgressTextView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    @Override
    public EventListener getListener() {
        // The cast assumes that the listener set on this fragment implements this EventListener.
        return (EventListener)super.getListener();
    }

    @Override
    public void onBackNavigation() {
        // The cancel request is made before the listener hears of the back navigation, so the
        // payment is asked to stop before the screen changes.
        requestToCancelPayment();
        if(getListener() != null) {
            getListener().onBackNavigation();
        }
    }
}
