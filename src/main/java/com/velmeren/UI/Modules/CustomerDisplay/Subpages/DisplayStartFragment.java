/*
 * Builds the idle start page of the customer display from the current DBCustomerDisplay record and
 * the active promo campaigns. invalidateView sets the background image and then the slideshow. It
 * runs once the view exists, and again whenever a company, customer display or advertisement
 * data-change broadcast arrives. When at least one slide has an image URL, the slider is shown and
 * resumed, and the background view is hidden and its bitmap dropped; with no slides the background
 * stays visible. onDestroyView empties the slider before the view goes away.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ImageAutoSlider;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DisplayStartFragment extends ICFragment {

    private NetworkImageView mBackgroundNetworkImageView;
    private ImageAutoSlider mImageSlider;
    private View mLogoView;

    /**
     * Registered and unregistered in observeBroadcasts; any of the three watched events rebuilds
     * the whole page.
     */
    private BroadcastReceiver mDataDidChangeReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            invalidateView();
        }
    };

    public DisplayStartFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_start_page, container, false);
        mLogoView = view.findViewById(R.id.logo_image_view);
        mBackgroundNetworkImageView = view.findViewById(R.id.background_image_view);
        mImageSlider = view.findViewById(R.id.imageSlider);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /**
     * Adds the three entity data-change events to whatever the base class observes, using the same
     * flag for subscribing and unsubscribing.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(
                observe,
                mDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class));
    }

    private void invalidateView() {
        setupBackgroundImage();
        setupSlideShow();
    }

    /**
     * With no current display record nothing is touched. A non-empty URL is requested through the
     * shared Volley ImageLoader so the logo can be hidden once a bitmap is delivered; a response
     * without a bitmap, or an error, leaves the logo as it was. Without a URL the logo is shown
     * over the placeholder background.
     */
    private void setupBackgroundImage() {
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        if (customerDisplay == null) {
            return;
        }

        if (!TextUtils.isEmpty(customerDisplay.backgroundImageUrl)) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
            imageLoader.get(customerDisplay.backgroundImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        mLogoView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            mBackgroundNetworkImageView.setImageUrl(customerDisplay.backgroundImageUrl, imageLoader);
        } else {
            mLogoView.setVisibility(View.VISIBLE);
            mBackgroundNetworkImageView.setDefaultImageResId(R.drawable.customer_display_placeholder_background);
        }
    }

    /**
     * Slides come from the display's background URL and its three slide URLs, followed by three
     * per active campaign, each tied to its campaign. Null or empty URLs are dropped afterwards.
     * For example, two campaigns with only slideImageUrl1 set add six slides, and four of those
     * are removed.
     */
    private void setupSlideShow() {
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        if (customerDisplay == null) {
            return;
        }

        List<String> allBannerUrls = new ArrayList<>();
        allBannerUrls.add(customerDisplay.backgroundImageUrl);
        allBannerUrls.add(customerDisplay.slideImageUrl1);
        allBannerUrls.add(customerDisplay.slideImageUrl2);
        allBannerUrls.add(customerDisplay.slideImageUrl3);

        List<ImageAutoSlider.Slide> slides = ImageAutoSlider.toSlides(allBannerUrls.toArray(new String[0]));
        // toSlides may return null; an empty list keeps the campaign appends below working.
        if (slides == null) {
            slides = new ArrayList<>();
        }

        List<DBAdvertisements> activePromoCampaigns = DBAdvertisements.currentPromoCampaigns();
        for (DBAdvertisements iterator : activePromoCampaigns) {
            slides.add(new PromoCampaignSlide(iterator, iterator.slideImageUrl1));
            slides.add(new PromoCampaignSlide(iterator, iterator.slideImageUrl2));
            slides.add(new PromoCampaignSlide(iterator, iterator.slideImageUrl3));
        }

        slides = ListHelper.filter(slides, new ListHelper.ItemDelegate<ImageAutoSlider.Slide, Boolean>() {
            @Override
            public Boolean getItem(ImageAutoSlider.Slide o) {
                return !TextUtils.isEmpty(o.imageUrl);
            }
        });

        mImageSlider.setSlides(slides);

        // Exactly one of the background and the slider is visible, chosen by whether any slide
        // survived the filter.
        mBackgroundNetworkImageView.setVisibility(slides.isEmpty() ? View.VISIBLE : View.GONE);
        mImageSlider.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);

        if (!slides.isEmpty()) {
            mImageSlider.resume();
            mBackgroundNetworkImageView.setImageBitmap(null);
        }
    }

    @Override
    public void onDestroyView() {
        // The slider is null if onCreateView never ran; its slides are cleared before the base
        // class tears the view down.
        if (mImageSlider != null) {
            mImageSlider.clearSlides();
        }

        super.onDestroyView();
    }

    /**
     * Slide bound to a campaign, whose isActive answer follows the campaign's
     * isActualForThisMoment check each time it is asked.
     */
    private static class PromoCampaignSlide extends ImageAutoSlider.Slide {

        private final DBAdvertisements mPromo;

        private PromoCampaignSlide(DBAdvertisements promo, String imageUrl) {
            super(imageUrl);
            mPromo = promo;
        }

        @Override
        public boolean isActive() {
            return mPromo.isActualForThisMoment();
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when the base Slide comparison holds and both slides belong to equal
            // campaigns.
            return super.equals(o) && o instanceof PromoCampaignSlide && Objects.equals(mPromo, ((PromoCampaignSlide)o).mPromo);
        }
    }
}
