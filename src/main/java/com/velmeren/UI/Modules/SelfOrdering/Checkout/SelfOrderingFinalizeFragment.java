/*
 * Shows the self-ordering completion page by reusing FinishFragment, adding the shared back button
 * and company logo, and building a thank-you title that includes the order reference when one
 * exists.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.velmeren.R;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.FinishFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class SelfOrderingFinalizeFragment extends FinishFragment {
    private SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSubPage.init(view);
    }

    @Override
    protected void invalidatePageTitle() {
        // Does nothing while the fragment has no view, since the title is set on a view.
        if (getView() == null) return;

        String title = LocalizationManager.getString(R.string.selfcheckout_thankyou_title);

        if (mOrder != null && !TextUtils.isEmpty(mOrder.getOrderReference())) {
            // With a reference, the title becomes the thank-you text, two line breaks, the order
            // number label, a space and the reference, such as 12.
            title = String.format(
                    "%s\n\n%s %s",
                    title,
                    LocalizationManager.getString(R.string.self_ordering_your_order_number),
                    mOrder.getOrderReference());
        }

        mPageTitle.setText(title);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_order_finalize;
    }
}
