/*
 * Shows the tee sheet web page from the Webservice URL and catches links that carry a checkinId.
 * Such a link closes the parent dialog and activates the register module, passing the check-in id
 * as an integer under teeSheetOrderId. All other URLs are handled by the base class.
 */
package com.velmeren.UI.Modules.TeeSheet;

import android.app.DialogFragment;
import android.net.Uri;
import android.webkit.WebView;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;

/**
 * The web tee sheet's page; a check-in picked there goes to the register, which builds its order.
 */
public class TeeSheetFragment extends WebViewBasedModuleDetailFragment {

    @Override
    protected String getDefaultUrl() {
        return Webservice.getInstance().getTeeSheetURL();
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        String checkInId = Uri.parse(url).getQueryParameter("checkinId");
        // URLs without a checkinId query parameter load as usual. A URL with one is not loaded:
        // the parent fragment, cast to DialogFragment, is dismissed allowing state loss.
        if (checkInId == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
        IntentBuilder.activateModule(Module.Type.REGISTER).putUserInfo("teeSheetOrderId", Integer.valueOf(checkInId)).broadcast();
        // Returning true tells the WebView not to load the intercepted URL itself.
        return true;
    }
}
