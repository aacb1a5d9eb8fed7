/*
 * Shows one level of the register's category tree as a horizontal single-choice grid, fed by a
 * database cursor of active, undeleted categories ordered by displayOrder. Tapping a category
 * reports it to the listener; if it has children, a new instance of this fragment scoped to that
 * parent is pushed onto the navigation fragment, and the back button pops it. At the root level a
 * company setting can add a leading "all items" entry, so grid positions run one ahead of cursor
 * rows and every index is shifted before the cursor is read. The root fragment restores its
 * highlighted category after resume or category changes, and a company change resets everything on
 * the next data load.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import org.lucasr.twowayview.TwoWayView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InventoryCategoriesFragment extends CursorFragment {
    /**
     * Set on the grid view while the leading entry's view is built, so bindView draws the "all
     * items" button instead of the cursor row.
     */
    protected final static String ALL_ITEMS_TAG = "ALL_ITEMS_TAG";

    /**
     * Arguments key holding the grid index of the last tapped category that opened subcategories,
     * or 0 after a reset; read back in onActivityCreated.
     */
    private static final String SAVED_POSITION = "SAVED_POSITION";
    private TwoWayView mGridView;
    private Button mBackButton;

    /**
     * Null means the root level; otherwise only children of this parent are queried and the back
     * button is visible.
     */
    private Integer mParentCategoryId;
    /**
     * _ID of the last category reported to the listener, or null when nothing or "all items" was
     * chosen; used to find its grid position again after reloads.
     */
    private Long mSelectedCategoryId;
    private boolean mShowAllCategories;
    private boolean mShowImages;
    /**
     * The first data load never triggers a reset; after that, mResetStateOnDataUpdate (set by the
     * company receiver) makes exactly one later load reset the fragment.
     */
    private boolean mFirstTimeDataUpdate = true;
    private boolean mResetStateOnDataUpdate = true;

    public InventoryCategoriesFragment() {
        // Gives every instance an arguments bundle, so the putInt and getInt calls on
        // SAVED_POSITION have somewhere to write.
        setArguments(new Bundle());
    }

    @Override
    protected void observeBroadcasts(boolean addObserver) {
        super.observeBroadcasts(addObserver);

        BroadcastManager.observeBroadcast(addObserver, SyncableEntity.getDataDidChangeEventName(DBCategory.class),
                mCategoriesDidChangeReceiver);

        BroadcastManager.observeBroadcast(addObserver, SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                mCompanyChangedReceiver);
    }

    /**
     * Before the fragment is attached, such as right after construction for a pushed child, only
     * the id is stored and the query uses it when the data is first loaded.
     */
    public void setParentCategoryId(Integer parentCategoryId) {
        mParentCategoryId = parentCategoryId;

        if (getActivity() != null) {
            reloadData();
            invalidateView();
        }
    }

    /**
     * Scans the adapter rows and returns the index of the first whose _ID matches, or -1 if none
     * matches or reading a row throws; the index is a cursor row, not a grid position.
     */
    private int getItemPositionByObjectId(long objectId) {
        try {
            for (int i = 0; i < getCursorAdapter().getCount(); i++) {
                Cursor cursor = (Cursor) getCursorAdapter().getItem(i);
                if (cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)) == objectId) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    private int getLastCategoryPosition() {
        if (mSelectedCategoryId == null) {
            return 0;
        }

        int position = getItemPositionByObjectId(mSelectedCategoryId);
        // With "all items" shown, cursor row 2 becomes grid position 3; a miss (-1) becomes 0 in
        // both modes, falling back to the first entry.
        return Math.max(0, mShowAllCategories ? position + 1 : position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        mBackButton = (Button) view.findViewById(R.id.categoriesBackButton);
        mGridView = (TwoWayView) view.findViewById(R.id.twoWayView);

        // 12dp in pixels; at density 2.0 this is 24px.
        int itemPadding = (int) (getActivity().getResources().getDisplayMetrics().density * 12);

        mGridView.setItemMargin(itemPadding);
        // Single choice, so setItemChecked highlights one entry at a time.
        mGridView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                notifyListenerCategorySelectedAtIndex(position, true);
            }
        });

        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backButtonPressed();
                }
            });
        }

        // Hides the back button at the root level.
        invalidateView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreSelectionIfNeeded();
    }

    /**
     * Pops to the root, clears the saved position, reports grid index 0 without pushing (null at
     * root when "all items" is shown, otherwise the first category) and highlights it.
     */
    public void resetToInitialState() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popToRootFragmentAnimated(false);
        }

        getArguments().putInt(SAVED_POSITION, 0);
        notifyListenerCategorySelectedAtIndex(0, false);
        updateSelection(0, true);
    }

    private void restoreSelectionIfNeeded() {
        // Only the fragment at the bottom of the navigation stack restores selection; pushed
        // subcategory fragments return here.
        if (getNavigationFragment() == null ||
                getNavigationFragment().getFragments().get(0) != this) {
            return;
        }

        // Clears the old highlight and refreshes the items before the delayed reselection.
        mGridView.clearChoices();
        getCursorAdapter().notifyDataSetChanged();
        // Await for GridView selection update
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          // Computed after the delay so it uses the reloaded
                                          // cursor; the listener is re-notified only when a
                                          // category was remembered, and never pushes a child
                                          // fragment.
                                          final int position = getLastCategoryPosition();
                                          if (mSelectedCategoryId != null) {
                                              notifyListenerCategorySelectedAtIndex(position, false);
                                          }
                                          updateSelection(position, true);
                                      }
                                  },
                300);
    }

    private void updateSelection(int index, boolean setChecked) {
        // Ignores a missing or closed cursor and any index outside the adapter count, which
        // includes the "all items" entry.
        if (getCursor() == null ||
                getCursor().isClosed() ||
                index < 0 ||
                index >= mGridView.getAdapter().getCount()) {
            return;
        }

        mGridView.setItemChecked(index, setChecked);
        if (setChecked) {
            // Also scrolls the grid to the checked item.
            mGridView.setSelection(index);
        }
    }

    private void invalidateView() {
        if (mBackButton != null) {
            mBackButton.setVisibility(mParentCategoryId != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        // Skipped on the very first load; on a later load after a company change it resets once
        // and clears the flag.
        if (!mFirstTimeDataUpdate && mResetStateOnDataUpdate) {
            resetToInitialState();
            mResetStateOnDataUpdate = false;
        }
        mFirstTimeDataUpdate = false;
    }

    private void notifyListenerCategorySelectedAtIndex(int index, boolean pushFragment) {
        if (getListener() == null || getCursor() == null) return;

        // Cleared first so any early return below leaves no stale id behind.
        mSelectedCategoryId = null;
        int cursorPosition = index;
        // Only at the root with "all items" on: position 0 reports null, and position 3 reads
        // cursor row 2.
        if (mShowAllCategories && mParentCategoryId == null) {
            if (index == 0) {
                // Show All Items
                getListener().onCategorySelected(null);
                return;
            }
            cursorPosition--;
        }

        // moveToPosition returns false for a row outside the cursor, which ends the call without
        // notifying.
        if (getCursor().isClosed() || !getCursor().moveToPosition(cursorPosition)) {
            return;
        }

        mSelectedCategoryId = getCursor().getLong(getCursor().getColumnIndex(BaseColumns._ID));
        // Loads the full model because the cursor has no child count.
        DBCategory category = DBCategory.load(DBCategory.class, mSelectedCategoryId);
        if (category == null) {
            return;
        }

        NavigationFragment navigationFragment = getNavigationFragment();
        // Programmatic reselection passes pushFragment false, so restoring a selection never
        // navigates deeper.
        if (navigationFragment != null && category.getChildCategoriesCount() > 0 && pushFragment) {
            InventoryCategoriesFragment subCategoriesFragment = new InventoryCategoriesFragment();
            // The child shares this listener, so selections made in subcategories reach the same
            // receiver.
            subCategoriesFragment.setListener(this.getListener());
            subCategoriesFragment.setParentCategoryId(category.id);

            // Stored on this fragment's arguments so returning to it can re-highlight the tapped
            // index.
            getArguments().putInt(SAVED_POSITION, index);
            navigationFragment.pushFragmentAnimated(subCategoriesFragment, false);
        }

        // The listener is notified even when a subcategory fragment was just pushed.
        getListener().onCategorySelected(category);
    }

    private void backButtonPressed() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popFragmentAnimated(false);
        }
    }

    @Override
    protected CursorRequest getCursorRequest() {
        String searchSelection = getSearchSelection();
        String[] columns = new String[]{BaseColumns._ID, "id", "name", "displayOrder", "imageUrl", "buttonColor"};

        // No selection arguments; _ID is included because the cursor adapter and the lookups above
        // read it.
        return new CursorRequest(DBCategory.class, columns, searchSelection, null, "displayOrder");
    }

    protected String getSearchSelection() {
        String searchSelection;
        if (mParentCategoryId != null) {
            // A child level matches the parent id exactly; the root treats a NULL or 0 parent as
            // top level. Both require isDeleted 0 and isActive 1.
            searchSelection = "isDeleted == 0 AND isActive = 1 AND " +
                    "parentCategoryId == " + mParentCategoryId.toString();
        } else {
            searchSelection = "isDeleted == 0 AND isActive = 1" + " AND "
                    + "(parentCategoryId IS NULL OR parentCategoryId == 0)";
        }
        return searchSelection;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // At the root with nothing selected, the saved index is checked after 200 ms, once the
        // grid has its data.
        final int position = getArguments() != null ? getArguments().getInt(SAVED_POSITION) : 0;
        if (mParentCategoryId == null && mGridView.getSelectedItemPosition() == -1) {
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              updateSelection(position, true);
                                          }
                                      },
                    200);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void setupAdapter() {
        // Leaves the adapter in place while an item is selected, so a reload does not drop the
        // highlight.
        if (mGridView.getSelectedItemPosition() >= 0) return;

        // Company flags are read first because getCount and bindView depend on them.
        setupCompanySettings();
        super.setupAdapter();
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new CategoriesCursorAdapter(this, getActivity(), null);
    }

    private class CategoriesCursorAdapter extends CustomCursorAdapter {
        public CategoriesCursorAdapter(CursorFragment fragment, Context context, Cursor cursor) {
            super(fragment, context, cursor);
        }

        @Override
        public int getCount() {
            // The extra entry appears only at the root, with the setting on and at least one
            // category; an empty cursor shows nothing.
            boolean showAllItemsEntry = mShowAllCategories &&
                    super.getCount() > 0 &&
                    mParentCategoryId == null;

            return showAllItemsEntry ? super.getCount() + 1 : super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses this class's getCount, which already includes the extra entry.
            boolean showAllItemsEntry = mShowAllCategories &&
                    getCount() > 0 &&
                    mParentCategoryId == null;
            boolean isFirstItemAndShowAllCategories = showAllItemsEntry && position == 0;
            if (showAllItemsEntry) {
                // Grid positions 0 and 1 both map to cursor row 0; the tag set below tells them
                // apart.
                position = Math.max(0, position - 1);
            }

            // The flag travels on the shared grid view to bindView, which runs inside
            // super.getView for this position; other positions reset it to null.
            getAdapterView().setTag(isFirstItemAndShowAllCategories ? ALL_ITEMS_TAG : null);

            return super.getView(position, convertView, parent);
        }
    }

    private void setupCompanySettings() {
        DBCompany currentCompany = DBCompany.currentCompany();
        // A missing company turns off both "all items" and images.
        mShowAllCategories = currentCompany != null && currentCompany.showCategoryAllOnRegister;
        mShowImages = currentCompany != null && currentCompany.showCategoryAndProductImagesOnRegister;
    }

    private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupCompanySettings();
            // Makes the reload started below reset the fragment to its initial state.
            mResetStateOnDataUpdate = true;
            reloadData();
        }
    };

    private BroadcastReceiver mCategoriesDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreSelectionIfNeeded();
        }
    };

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_inventory_category, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        NetworkImageView categoryImageView = (NetworkImageView) view.findViewById(R.id.categoryImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView overlayTextView = (TextView) view.findViewById(R.id.imageTextOverlay);
        View topSpace = view.findViewById(R.id.topSpace);
        View categoryColorView = view.findViewById(R.id.categoryColorView);

        // Reads the flag set in getView for the item being bound.
        boolean isAllItemsItem = getAdapterView().getTag() != null && getAdapterView().getTag().equals(ALL_ITEMS_TAG);
        String imageUrl = isAllItemsItem ? null : cursor.getString(cursor.getColumnIndex("imageUrl"));
        String categoryName = isAllItemsItem ?
                getResources().getString(R.string.register_inventory_categories_all_items) :
                cursor.getString(cursor.getColumnIndex("name"));

        // The image is cleared first so a recycled view never keeps the previous category's
        // picture, and it is loaded only when a URL exists.
        if (mShowImages) {
            titleTextView.setText(categoryName);
            categoryImageView.setImageUrl(null, null);
            if (imageUrl != null) {
                categoryImageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
            }
        }

        // With images on, the overlay shows a placeholder built from the name at large size;
        // otherwise it shows the name itself at medium size.
        overlayTextView.setText(mShowImages ? DBProductService.placeholderFromName(categoryName) : categoryName);
        topSpace.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        categoryImageView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        titleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        overlayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(mShowImages ? R.dimen.fixed_large_font_size : R.dimen.fixed_medium_font_size));

        int buttonColorIndex = cursor.getColumnIndex("buttonColor");
        // Tints only real categories that show no image, with a stored color other than exact
        // opaque white (Color.WHITE, 0xFFFFFFFF).
        if (!isAllItemsItem && (!mShowImages || imageUrl == null) &&
                !cursor.isNull(buttonColorIndex) &&
                cursor.getInt(buttonColorIndex) != Color.WHITE) {
            // For 0xFF3366CC the RGB part gives "#3366CC", and the replace gives "#B33366CC", i.e.
            // alpha 0xB3 (about 70%).
            String buttonColorHex = String.format("#%06X", (0xFFFFFF & cursor.getInt(buttonColorIndex)));
            buttonColorHex = buttonColorHex.replace("#", "#B3");

            categoryColorView.setBackgroundColor(Color.parseColor(buttonColorHex));
        } else {
            categoryColorView.setBackground(null);
        }
    }

    @Override
    public InventoryCategoriesFragment.EventListener getListener() {
        // The listener set on this fragment must implement EventListener, or this cast throws.
        return (InventoryCategoriesFragment.EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Receives null when "all items" is chosen.
         */
        void onCategorySelected(DBCategory category);
    }

    /**
     * The layout must contain twoWayView; categoriesBackButton may be absent, since every use
     * checks it for null.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_inventory_categories;
    }
}
