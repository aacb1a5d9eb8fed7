/*
 * A dialog fragment that starts observing broadcasts when it resumes and stops when it pauses;
 * subclasses register their receivers in observeBroadcasts.
 */
package com.velmeren.isskit.UI.Components;

import android.app.DialogFragment;

public class ICDialogFragment extends DialogFragment {
    private boolean mIsObservingBroadcasts;

    @Override
    public void onResume() {
        super.onResume();

        setObservingBroadcasts(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        setObservingBroadcasts(false);
    }

    private void setObservingBroadcasts(boolean observe) {
        // Stops observeBroadcasts from registering or unregistering a second time when observation
        // is already in the requested state.
        if (observe == mIsObservingBroadcasts) {
            return;
        }

        observeBroadcasts(observe);
        mIsObservingBroadcasts = observe;
    }

    protected void observeBroadcasts(boolean observe) { }
}
