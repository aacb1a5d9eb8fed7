package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import android.os.Bundle;
import android.view.View;

import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;

/**
 * Closes the cash drawer: once the report data are ready the close report is made.
 */
public abstract class DrawerCloseFragment extends DrawerOperationFragment {
    protected boolean mIsReportDataPrepared = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mIsReportDataPrepared) {
            onReportDataPrepared();
        }
    }

    protected abstract void onReportDataPrepared();
}
