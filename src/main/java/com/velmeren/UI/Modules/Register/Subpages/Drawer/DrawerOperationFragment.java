/*
 * Base page for drawer operations: it embeds a summary form, overlays a waiting view while in the
 * Waiting state, and reports completion to its listener. Subclasses change the state and the
 * loading message through setters that refresh the view if it exists. onViewCreated loads the
 * form's register and applies the current state, so values set before the view exists take effect
 * then. notifyListenerAboutFinish passes this page and the result to onDrawerOperationFinished.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary.DrawerCloseSummaryFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A cash drawer operation page: the drawer's summary form with a waiting state while the
 * operation runs.
 */
public abstract class DrawerOperationFragment extends ICFragment {
    public enum State {
        Default,
        Waiting
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDrawerOperationFinished(DrawerOperationFragment fragment, boolean success);
    }

    /**
     * The drawer's summary; with no register set it shows the currently active one, or the one it
     * showed once that has closed.
     */
    public static class OperationFormFragment extends DrawerCloseSummaryFragment {
        private DBCashRegister mCashRegister;

        public void setCashRegister(DBCashRegister cashRegister) {
            mCashRegister = cashRegister;
        }

        public void reloadData() {
            // An explicitly set register wins over the active one.
            DBCashRegister register = mCashRegister != null ? mCashRegister : DBCashRegister.getActiveCashRegister();
            if (register == null && getRegister() != null) {
                // the shown drawer has just closed: its close report
                register = DBCashRegister.load(DBCashRegister.class, getRegister().getId());
            }
            // Can set null when no register is set, none is active and none was shown before.
            setRegister(register);
        }
    }

    /**
     * One form per page, created along with it.
     */
    private final OperationFormFragment mOperationFormFragment = new OperationFormFragment();
    private State mState = State.Default;
    private int mLoadingMessageResId = R.string.please_wait;

    private View mWaitingView;
    private TextView mLoadingTextView;

    protected OperationFormFragment getOperationFormFragment() {
        return mOperationFormFragment;
    }

    protected State getState() {
        return mState;
    }

    protected void setState(State state) {
        mState = state;
        invalidateView();
    }

    protected void setLoadingMessage(int messageResId) {
        mLoadingMessageResId = messageResId;
        invalidateView();
    }

    @Override
    public EventListener getListener() {
        // The cast requires that the listener given to this page implements EventListener; any
        // other listener type fails here.
        return (EventListener) super.getListener();
    }

    protected void notifyListenerAboutFinish(boolean success) {
        // With no listener, the result is not reported.
        if (getListener() != null) {
            getListener().onDrawerOperationFinished(this, success);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_operation, container, false);
        mWaitingView = view.findViewById(R.id.waiting_container);
        mLoadingTextView = view.findViewById(R.id.loading_text_view);

        // The form is attached here but gets its data in onViewCreated.
        getChildFragmentManager().beginTransaction().replace(R.id.form_container, mOperationFormFragment).commit();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOperationFormFragment.reloadData();
        invalidateView();
    }

    private void invalidateView() {
        // Setters may run before the view exists or after it is gone; their values are kept and
        // applied in onViewCreated.
        if (getView() == null) {
            return;
        }

        mWaitingView.setVisibility(mState == State.Waiting ? View.VISIBLE : View.GONE);
        // The message is set even while hidden, so it is already in place when Waiting shows it.
        mLoadingTextView.setText(mLoadingMessageResId);
    }
}
