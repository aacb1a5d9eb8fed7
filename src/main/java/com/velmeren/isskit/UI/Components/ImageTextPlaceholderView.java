/*
 * Stacks a network image view over a centered text label, both filling the frame, so the text
 * shows wherever the image does not cover it. Callers load the image through getImageView and set
 * the label's text and size.
 */
package com.velmeren.isskit.UI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class ImageTextPlaceholderView extends FrameLayout {
    private TextView mPlaceholderTextView;
    private NetworkImageView mImageView;

    public ImageTextPlaceholderView(Context context) {
        this(context, null);
    }

    public ImageTextPlaceholderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextPlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The image is laid over the placeholder text and hides it once it has loaded
        mPlaceholderTextView = new TextView(context);
        mPlaceholderTextView.setGravity(Gravity.CENTER);
        addView(mPlaceholderTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mImageView = new NetworkImageView(context);
        // Added after the text view, so it is drawn on top of it.
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public NetworkImageView getImageView() {
        return mImageView;
    }

    public void setPlaceholderText(String text) {
        mPlaceholderTextView.setText(text);
    }

    public void setPlaceholderTextSize(int textSizeSp) {
        // The size is in scale-independent pixels, so it follows the user's font scale setting.
        mPlaceholderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }
}
