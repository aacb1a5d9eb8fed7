/*
 * Holds the shared pieces of the menu product grid adapters: a context and item list for
 * subclasses, an item count taken from that list, and a view holder with a title, a network image
 * and a text overlay used when no image is available.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ImageLoadingManager;

import java.util.List;

public abstract class BaseMenuItemsAdapter<T extends BaseMenuItemsAdapter.ViewHolder, I> extends RecyclerView.Adapter<T> {
    protected final List<I> mItems;
    protected final Context mContext;

    public BaseMenuItemsAdapter(Context context, List<I> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleTextView;
        public final NetworkImageView imageView;
        public final TextView imageOverlayText;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            imageView = (NetworkImageView) itemView.findViewById(R.id.itemImageView);
            imageOverlayText = (TextView) itemView.findViewById(R.id.imageTextOverlay);
        }

        /**
         * Resets the image URL before anything else so a recycled holder does not keep the
         * previous row's picture; without a URL the image is hidden and the overlay shows a
         * placeholder built from the title.
         */
        public void bindTitleAndImage(String title, String imageUrl) {
            titleTextView.setText(title);
            imageView.setImageUrl(null, null);
            if (imageUrl != null) {
                imageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
                imageView.setVisibility(View.VISIBLE);
                imageOverlayText.setText(null);
            } else {
                imageView.setVisibility(View.INVISIBLE);
                imageOverlayText.setText(DBProductService.placeholderFromName(title));
            }
        }
    }
}
