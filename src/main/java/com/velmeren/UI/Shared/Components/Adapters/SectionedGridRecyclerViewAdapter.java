/*
 * Wraps another RecyclerView adapter and inserts a header row before each section. Adapter
 * positions then differ from the wrapped adapter's positions by the number of headers before them.
 * setSections sorts the sections and stores each one under its position including headers. Every
 * view type, id, binding and click maps a position back to the wrapped adapter by counting those
 * headers. The constructor hooks the wrapped adapter's changes, makes headers span the full grid
 * row and reports when a header scrolls into or out of view. Item selection is single, kept as a
 * position including headers, and each change is first approved by the listener.
 */
package com.velmeren.UI.Shared.Components.Adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a grid adapter and puts a full-width header row before each section. A section starts at
 * a position of the wrapped adapter; adapter positions count the headers too. Taps on items go to
 * the listener, which decides about selection.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Wrapped view types are shifted up by one, so 0 is free for headers.
     */
    private static final int SECTION_TYPE = 0;

    public interface EventListener {
        boolean shouldSelectItemAtIndexPath(IndexPath indexPath);
        boolean shouldDeselectItemAtIndexPath(IndexPath indexPath);
        void didSelectItemAtIndexPath(IndexPath indexPath);
        void didDeselectItemAtIndexPath(IndexPath indexPath);
        void onSectionVisibilityChanged(boolean isSectionVisible);
    }

    /**
     * firstPosition is in the wrapped adapter; sectionedPosition is that position plus the number
     * of headers before it, filled in by setSections.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        final CharSequence title;
        final Object data;

        public Section(int firstPosition, CharSequence title, Object data) {
            this.firstPosition = firstPosition;
            this.title = title;
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }

    public static class IndexPath {
        public final int section;
        /**
         * A position in the wrapped adapter's whole list, not an index within the section.
         */
        public final int itemIndexInItemList;

        IndexPath(int section, int itemIndexInItemList) {
            this.section = section;
            this.itemIndexInItemList = itemIndexInItemList;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int titleResourceId) {
            super(view);
            title = (TextView) view.findViewById(titleResourceId);
        }
    }

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mLayoutResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Keyed by header position; SparseArray keeps keys in ascending order, which the position
     * loops rely on when they stop at the first larger one.
     */
    protected final SparseArray<Section> mSections = new SparseArray<>();
    private EventListener mListener;
    /**
     * A position including headers; NO_POSITION means nothing is selected.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;
    /**
     * The last visibility reported to the listener, so only changes are reported.
     */
    private boolean mSectionVisible;

    public SectionedGridRecyclerViewAdapter(Context context, int layoutResourceId, int sectionResourceId,
                                            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSectionResourceId = sectionResourceId;
        mBaseAdapter = baseAdapter;

        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Any change in the wrapped adapter shifts positions by the headers before it, so
                // every kind of change refreshes everything.
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Headers take the whole row; items take one span each.
                    return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!(view.getLayoutManager() instanceof LinearLayoutManager)) return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                boolean visible = false;
                // Stops at once when the list is empty, because the first visible position is then
                // NO_POSITION (-1).
                for (int position = layoutManager.findFirstVisibleItemPosition();
                     position >= 0 && position <= layoutManager.findLastVisibleItemPosition(); position++) {
                    visible |= isSectionHeaderPosition(position);
                }
                if (visible != mSectionVisible) {
                    mSectionVisible = visible;
                    if (mListener != null) mListener.onSectionVisibilityChanged(visible);
                }
            }
        });
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setSections(Section[] sections) {
        mSections.clear();
        // Sorting a clone leaves the caller's array order alone, though the Section objects
        // themselves are updated.
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section first, Section second) {
                return Integer.compare(first.firstPosition, second.firstPosition);
            }
        });

        // Each earlier header shifts a section down by one more. Example: sections at 0 and 3 get
        // header positions 0 and 4. Two sections with the same first position get consecutive
        // headers.
        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /**
     * Subtracts one for each header at or before the position. Example with headers at 0 and 4:
     * position 5 becomes 3 and position 1 becomes 0.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int index = 0; index < mSections.size(); index++) {
            if (mSections.valueAt(index).sectionedPosition > sectionedPosition) break;
            offset--;
        }
        return sectionedPosition + offset;
    }

    /**
     * Returns the index of the last header at or before the position, or -1 if there is none.
     */
    private int sectionIndexOf(int sectionedPosition) {
        int sectionIndex = -1;
        for (int index = 0; index < mSections.size(); index++) {
            if (mSections.valueAt(index).sectionedPosition > sectionedPosition) break;
            sectionIndex = index;
        }
        return sectionIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            // A header inflates the first layout id and takes its title view by the second id.
            View view = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);
            return new SectionViewHolder(view, mSectionResourceId);
        }
        // Undoes the +1 shift from getItemViewType.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(mSections.get(position).title);
            return;
        }

        mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        // The activated state marks the selected item and is reset on rebound views.
        holder.itemView.setActivated(position == mSelectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time, because the bound position can go stale after
                // changes.
                onItemClicked(holder.getAdapterPosition());
            }
        });
    }

    private void onItemClicked(int position) {
        if (mListener == null || position == RecyclerView.NO_POSITION) return;

        IndexPath indexPath = new IndexPath(sectionIndexOf(position), sectionedPositionToPosition(position));
        // Tapping the selected item asks to deselect it; tapping another asks to select it.
        // Nothing changes unless the listener agrees.
        if (position == mSelectedPosition) {
            if (mListener.shouldDeselectItemAtIndexPath(indexPath)) {
                mSelectedPosition = RecyclerView.NO_POSITION;
                notifyItemChanged(position);
                mListener.didDeselectItemAtIndexPath(indexPath);
            }
        } else if (mListener.shouldSelectItemAtIndexPath(indexPath)) {
            int previous = mSelectedPosition;
            mSelectedPosition = position;
            // The previous item is redrawn so it loses its activated state.
            if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous);
            notifyItemChanged(position);
            mListener.didSelectItemAtIndexPath(indexPath);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by section index, one per header.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // One extra row per section.
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
