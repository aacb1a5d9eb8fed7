package com.velmeren.UI.Modules.SelfCheckout;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.UI.Modules.ModuleDetailFragment;

public class SelfCheckoutFragment extends ModuleDetailFragment {

    /** The self checkout faces the customer: full screen, closed with its close button. */
    public static class DialogFragment extends FullscreenDialogModule.ClosableCustomerFacingDialogFragment {
    }
}
