/*
 * Binds menu product items into grid tiles whose layout and overlay font size follow the small or
 * regular item size. With images on, a tile shows its picture and title, or a name-based
 * placeholder when it has no image URL. With images off, the tile is a text tile carrying the full
 * name and the title line is hidden. Tiles without a picture are tinted with the product's or
 * category's button color.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.isskit.Helpers.ImageLoadingManager;

import java.util.List;

public class MenuItemsAdapter extends BaseMenuItemsAdapter<MenuItemsAdapter.ViewHolder, DBMenuProduct.MenuProductItem> {

    private final SmartShelves.GridItemSize mItemsSize;
    private final boolean mShowImages;

    public MenuItemsAdapter(Context context, List<DBMenuProduct.MenuProductItem> items, SmartShelves.GridItemSize itemsSize, boolean showImages) {
        super(context, items);
        mItemsSize = itemsSize;
        mShowImages = showImages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = (LayoutInflater.from(mContext)).inflate(mItemsSize == SmartShelves.GridItemSize.Small
                        ? R.layout.item_inventory_product_grid_restaurant_small
                        : R.layout.item_inventory_product_grid_restaurant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DBMenuProduct.MenuProductItem item = mItems.get(position);
        // Reset before any URL is set so a recycled holder never keeps the previous item's image.
        holder.imageView.setImageUrl(null, null);
        holder.titleTextView.setText(item.name.trim());

        int maxTextSizeResId = mItemsSize == SmartShelves.GridItemSize.Small
                ? R.dimen.fixed_medium_font_size
                : R.dimen.fixed_large_font_size;
        holder.imageOverlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(maxTextSizeResId));
        // The overlay text is always set first and is cleared only when an image is about to be
        // loaded.
        holder.imageOverlayText.setText(mShowImages
                ? DBProductService.placeholderFromName(item.name)
                : item.name);
        if (mShowImages && item.imageUrl != null) {
            holder.imageView.setImageUrl(item.imageUrl, ImageLoadingManager.getImageLoader());
            holder.imageOverlayText.setText(null);
        }
        holder.titleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);

        // Items without an image are tinted with the product's button color, or its category's
        DBProductService productService = item.getProductService();

        // Opaque white on the product counts as unset and falls through to the category color; a
        // category color of opaque white also leaves the tile untinted.
        Integer backgroundColor = null;
        if ((!mShowImages || item.imageUrl == null) && productService != null) {
            if (productService.buttonColor != null && productService.buttonColor != 0xFFFFFFFF) {
                backgroundColor = productService.buttonColor;
            } else if (productService.getCategory() != null) {
                backgroundColor = productService.getCategory().buttonColor;
            }
        }
        if (backgroundColor != null && backgroundColor != 0xFFFFFFFF) {
            // Keeps only the RGB bits, and the next line inserts B3 as alpha: 0xFF3366CC becomes
            // #3366CC, then #B33366CC, about 70 percent opaque when parsed as ARGB.
            String hexColor = String.format("#%06X", (0xFFFFFF & backgroundColor));
            hexColor = hexColor.replace("#", "#B3");
            holder.categoryColorView.setBackgroundColor(Color.parseColor(hexColor));
        } else {
            // Clearing the background matters for recycled tiles that were tinted for an earlier
            // item.
            holder.categoryColorView.setBackground(null);
        }
    }

    public static class ViewHolder extends BaseMenuItemsAdapter.ViewHolder {
        public final View categoryColorView;
        public ViewHolder(View itemView) {
            super(itemView);
            categoryColorView = itemView.findViewById(R.id.categoryColorView);
        }
    }
}
