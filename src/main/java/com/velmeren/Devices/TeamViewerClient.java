// Stand-in for the TeamViewer remote-support client (an outside service that can't be had here): no session ever runs.
package com.velmeren.Devices;

import android.app.Activity;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

public class TeamViewerClient {
    private static final TeamViewerClient sInstance = new TeamViewerClient();

    public static TeamViewerClient getInstance() {
        return sInstance;
    }

    public boolean isSessionRunning() {
        return false;
    }

    public void startTeamViewerSession(Activity activity) {
        ICAlertDialog.error(R.string.remote_support_not_available);
    }
}
