/*
 * Cycles a list of slide images in one NetworkImageView, moving to the next active slide every
 * eight seconds. setSlides replaces the list and resets the position but shows nothing until
 * resume is called. resume then shows the first active slide and schedules the next step, and each
 * step schedules itself again while the list is not empty. clearSlides and detaching from the
 * window stop the timer, and clearSlides also blanks the image.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.isskit.Helpers.ImageLoadingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Shows its slides one after another, each for a few seconds, skipping those not active now.
 */
public class ImageAutoSlider extends FrameLayout {
    private static final long SLIDE_DURATION_MS = 8000;

    /**
     * Slides are equal when their image URLs are equal; subclasses can override isActive to skip a
     * slide for a while.
     */
    public static class Slide {
        public final String imageUrl;

        public Slide(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public boolean isActive() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Slide && Objects.equals(imageUrl, ((Slide) o).imageUrl);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(imageUrl);
        }
    }

    public static List<Slide> toSlides(String[] imageUrls) {
        // Null input gives null rather than an empty list; setSlides treats both as no slides.
        if (imageUrls == null) return null;
        List<Slide> slides = new ArrayList<>();
        for (String imageUrl : imageUrls) {
            slides.add(new Slide(imageUrl));
        }
        return slides;
    }

    private final NetworkImageView mImageView;
    private final List<Slide> mSlides = new ArrayList<>();
    /**
     * -1 means nothing shown yet, so the first step lands on index 0.
     */
    private int mCurrentIndex = -1;

    private final Runnable mShowNextSlide = new Runnable() {
        @Override
        public void run() {
            showNextSlide();
        }
    };

    public ImageAutoSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new NetworkImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlides(List<Slide> slides) {
        // Stops the timer so the old list is not advanced; the shown image stays until resume.
        removeCallbacks(mShowNextSlide);
        mSlides.clear();
        if (slides != null) mSlides.addAll(slides);
        mCurrentIndex = -1;
    }

    public void resume() {
        // Removing first keeps repeated resume calls from stacking timers.
        removeCallbacks(mShowNextSlide);
        showNextSlide();
    }

    public void clearSlides() {
        removeCallbacks(mShowNextSlide);
        mSlides.clear();
        mCurrentIndex = -1;
        mImageView.setImageUrl(null, ImageLoadingManager.getImageLoader());
    }

    private void showNextSlide() {
        for (int step = 1; step <= mSlides.size(); step++) {
            // At most one full round, starting after the current slide; e.g. with 3 slides and
            // current 2, steps give 0, 1, 2, so the current slide is tried last.
            int index = (mCurrentIndex + step) % mSlides.size();
            Slide slide = mSlides.get(index);
            if (slide.isActive()) {
                mCurrentIndex = index;
                mImageView.setImageUrl(slide.imageUrl, ImageLoadingManager.getImageLoader());
                break;
            }
        }
        // The timer runs on even when no slide is active, so a slide that becomes active is picked
        // up at a later step while the old image stays.
        if (!mSlides.isEmpty()) {
            postDelayed(mShowNextSlide, SLIDE_DURATION_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer while off screen; resume must be called to start it again.
        removeCallbacks(mShowNextSlide);
        super.onDetachedFromWindow();
    }
}
