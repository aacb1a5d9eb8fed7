/*
 * Shows preview images in a grid, tracks one selected position and highlights it with the theme
 * primary color. The owner supplies the preview and full-size resource arrays before the view is
 * created, because the adapter takes the preview array at that point. The selected grid position
 * later indexes the full-size array to give the chosen texture. When nothing was tapped, it falls
 * back to the first entry.
 */
package com.velmeren.UI.Modules.HostView.FloorTexturePicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class TexturePickerFragment extends ICFragment implements AdapterView.OnItemClickListener {
    private GridView mGridView;
    /**
     * Index of the highlighted grid item, or -1 before any tap; shared by the click handler and
     * the adapter's getView so recycled cells keep the right highlight.
     */
    private int mPreviousSelectedPosition = -1;
    private Integer[] mPreviews = new Integer[0];
    private Integer[] mFullSize = new Integer[0];

    public Integer[] getPreviews() {
        return mPreviews;
    }

    public void setPreviews(Integer[] previews) {
        mPreviews = previews;
    }

    public Integer[] getFullSize() {
        return mFullSize;
    }

    public void setFullSize(Integer[] fullSize) {
        mFullSize = fullSize;
    }

    public int getTextureImageRes() {
        // Example: after tapping the third preview, position 2 returns mFullSize[2]; with no tap
        // it returns mFullSize[0]. The full-size array therefore needs at least one entry and as
        // many entries as there are previews.
        return mPreviousSelectedPosition == -1 ? mFullSize[0] : mFullSize[mPreviousSelectedPosition];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floor_texture_picker, container, false);
        mGridView = (GridView) view.findViewById(R.id.images_grid);

        ImagesAdapter adapter = new ImagesAdapter(getActivity(), mPreviews);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The old highlight is cleared through getChildAt, which indexes visible children, so the
        // position is offset by the first visible position; off-screen items are reset in getView.
        if (mPreviousSelectedPosition != -1) {
            ImageView previous = (ImageView) mGridView.getChildAt(mPreviousSelectedPosition - mGridView.getFirstVisiblePosition());
            if (previous != null) {
                previous.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // The tapped cell is highlighted directly, then its position is remembered for getView and
        // for clearing on the next tap.
        view.setBackgroundColor(getResources().getColor(R.color.ic_theme_primary_color));
        mPreviousSelectedPosition = position;
    }

    private class ImagesAdapter extends ArrayAdapter<Integer> {
        private class ViewHolder {
            private ImageView imageView;
        }

        public ImagesAdapter(Context context, Integer[] resources) {
            super(context, R.layout.item_floor_texture_picker_fragment, resources);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Integer res = getItem(position);

            ImagesAdapter.ViewHolder holder;
            // A cell is inflated only when the grid offers no recycled one, and its ImageView is
            // cached in a holder stored as the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_floor_texture_picker_fragment, parent, false);
                holder = new ImagesAdapter.ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
                convertView.setTag(holder);
            } else {
                //Get view holder back, and you no longer have to go through the inflation process to set your data to new recycled view
                holder = (ImagesAdapter.ViewHolder) convertView.getTag();
            }

            holder.imageView.setImageResource(res);
            // The background is set on every bind, not just for the selected item, because a
            // recycled cell may still carry the highlight from the position it showed before.
            convertView.setBackgroundColor(position == mPreviousSelectedPosition
                    ? getResources().getColor(R.color.ic_theme_primary_color) : Color.TRANSPARENT);

            return convertView;
        }
    }
}
