/*
 * Queues a cash-register data sync with the shared SyncManager when the view is created and no
 * active cash register exists, and shows a waiting state with an opening message in the meantime.
 * The Runnable handed to that scenario clears the in-progress flag, restores the default state and
 * reloads the operation form. It then reports success as whether an active register now exists.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Open;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;
import com.velmeren.isskit.Synchronization.SyncManager;

/**
 * Opens this device's cash drawer on the server, which gives it the start-up cash, and shows it.
 */
public class DrawerOpenFragment extends DrawerOperationFragment {
    private boolean mIsOpening = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returns early so a view recreated while a sync is pending does not queue a second
        // scenario.
        if (mIsOpening || DBCashRegister.getActiveCashRegister() != null) {
            return;
        }

        mIsOpening = true;
        setState(State.Waiting);
        setLoadingMessage(R.string.cash_register_opening);
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.cashRegisterDataSyncScenario(false, new Runnable() {
            @Override
            public void run() {
                mIsOpening = false;
                setState(State.Default);
                getOperationFormFragment().reloadData();
                notifyListenerAboutFinish(DBCashRegister.getActiveCashRegister() != null);
            }
        }));
    }
}
