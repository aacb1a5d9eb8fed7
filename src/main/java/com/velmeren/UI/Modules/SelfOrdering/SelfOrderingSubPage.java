/*
 * Shared helper for self-ordering pages that wires a page's back button to an optional listener
 * and loads the current company's logo; a page calls init with its root view after that view is
 * created.
 */
package com.velmeren.UI.Modules.SelfOrdering;

import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingSubPage {
    public interface EventListener extends ICFragment.EventListener {
        void onBackNavigation();
    }
    private EventListener mListener;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void init(View rootView) {
        // A null root view leaves the page unwired.
        if (rootView == null) {
            return;
        }

        final View backButton = rootView.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the click does nothing.
                    if (mListener != null) mListener.onBackNavigation();
                }
            });
        }

        NetworkImageView imageView = (NetworkImageView) rootView.findViewById(R.id.selfOrderingCustomerLogo);
        DBCompany dbCompany = DBCompany.currentCompany();
        // The logo loads only when the layout has the logo view and a current company exists.
        if (imageView != null && dbCompany != null) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadImageLogo(dbCompany, imageView);
        }
    }

    private void loadImageLogo(DBCompany dbCompany, NetworkImageView logoView) {
        // Cleared first, so a company without an image URL shows no logo; otherwise the large
        // variant of the URL is requested.
        logoView.setImageBitmap(null);
        if (dbCompany.imageUrl != null) {
            logoView.setImageUrl(
                    LocalizationManager.convertToLargeImageUrl(dbCompany.imageUrl),
                    ImageLoadingManager.getImageLoader());
        }
    }
}
