/*
 * Shows the products of the selected menu and of all its descendant menus in one sectioned,
 * scrolling grid, and passes a tapped product to the listener. reloadGrid rebuilds everything from
 * the database on each call: it flattens the items into one list, builds a titled section for each
 * descendant menu that has items, and installs a new layout manager and adapter. It runs from
 * onCreateView, setMenu and three broadcasts, and returns early until the recycler view exists.
 * The layout and company broadcasts reload only when item size, column count or the image setting
 * actually changed. Subclasses can change item loading, column count, width, adapter and layout
 * manager through the protected hooks.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Components.SmartShelvesGridItemLayout;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class MenuItemsFragment extends ICFragment implements SectionedGridRecyclerViewAdapter.EventListener {

    /**
     * Base tile widths in dp; getColumnWidth scales them by screen density.
     */
    public static final int DEFAULT_ITEM_WIDTH = 130;
    public static final int SMALL_ITEM_WIDTH = 90;

    /**
     * Every DBMenu shown as a section, filled by reloadGrid and sectionsFromCategories.
     */
    private List<DBMenu> mSections = new ArrayList<>();
    /**
     * Flattened item list; section start indexes and tapped index paths both point into it.
     */
    private List<DBMenuProduct.MenuProductItem> mItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private SmartShelves.GridItemSize mItemsSize;
    private DBMenu mMenu;
    protected boolean mShowImages;
    /**
     * Read from settings with a default of 0 and passed on to the grid layout manager.
     */
    private int mNumberOfColumns;

    private BroadcastReceiver mMenuProductsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadGrid();
        }
    };

    private BroadcastReceiver mMenuLayoutSettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needsReload = false;

            SmartShelves.GridItemSize newSize = SmartShelves.getItemSize();
            if (mItemsSize != newSize) {
                mItemsSize = newSize;
                needsReload = true;
            }

            int newColumns = getNumberOfColumns();
            if (mNumberOfColumns != newColumns) {
                mNumberOfColumns = newColumns;
                needsReload = true;
            }

            if (needsReload) {
                reloadGrid();
            }
        }
    };

    private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (updateItemImagesVisibility()) {
                reloadGrid();
            }
        }
    };

    /**
     * Always pushes the setting to SmartShelvesGridItemLayout, turning fixed tile width on when
     * images are off, but returns true only when the value differs from the stored one, so callers
     * reload only on a real change. No current company counts as images off.
     */
    public boolean updateItemImagesVisibility() {
        DBCompany company = DBCompany.currentCompany();
        boolean showImages = company != null && company.showCategoryAndProductImagesOnRegister;
        SmartShelvesGridItemLayout.setFixedWidthEnabled(!showImages);
        if (mShowImages == showImages) {
            return false;
        }

        mShowImages = showImages;
        return true;
    }

    public DBMenu getMenu() {
        return mMenu;
    }

    /**
     * Replaces the whole grid; a null menu loads whatever getMenuProductItems returns for a null
     * menu id.
     */
    public void setMenu(DBMenu menu) {
        mMenu = menu;
        reloadGrid();
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    protected void observeBroadcasts(boolean subscribe) {
        BroadcastManager.observeBroadcasts(subscribe, mMenuProductsDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBMenuProduct.class),
                SyncableEntity.getDataDidChangeEventName(DBProductService.class));
        BroadcastManager.observeBroadcast(subscribe, "APP_ITEMS_LAYOUT_CHANGED", mMenuLayoutSettingsChangedReceiver);
        BroadcastManager.observeBroadcast(subscribe, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_inventory, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        mRecyclerView.setItemAnimator(new AnimationlessAnimator());
        mRecyclerView.setHasFixedSize(true);

        // Captured here so the layout broadcast can compare against them later; they must be set
        // before reloadGrid builds the adapter.
        mItemsSize = SmartShelves.getItemSize();
        mNumberOfColumns = getNumberOfColumns();
        updateItemImagesVisibility();

        reloadGrid();

        return view;
    }

    private int getItemSize() {
        if (!ICDevice.isTablet()) {
            return SmartShelves.GridItemSize.Medium.getSize();
        } else {
            return SmartShelves.GridItemSize.fromId(Settings.getInt("APP_INVENTORY_ITEM_SIZE", SmartShelves.GridItemSize.Medium.getId())).getSize();
        }
    }

    protected int getNumberOfColumns() {
        final String PREF_KEY = "APP_QSR_MENU_NUMBER_OF_COLUMNS";
        return Settings.getInt(PREF_KEY, 0);
    }

    protected BaseMenuItemsAdapter createAdapter(List<DBMenuProduct.MenuProductItem> items) {
        return new MenuItemsAdapter(getActivity(), items, mItemsSize, mShowImages);
    }

    protected int getColumnWidth() {
        // Converts dp to pixels: at density 2.0 the regular 130 dp gives 260 px and the small 90
        // dp gives 180 px.
        float density = getActivity().getResources().getDisplayMetrics().density;
        int baseWidth = (mItemsSize == SmartShelves.GridItemSize.Small) ? SMALL_ITEM_WIDTH : DEFAULT_ITEM_WIDTH;
        return (int) (baseWidth * density);
    }

    protected List<DBMenuProduct.MenuProductItem> loadMenuItems(DBMenu menu) {
        return DBMenuProduct.getMenuProductItems(menu == null ? null : menu.id, null);
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new NpaGridLayoutManager(getActivity(), getColumnWidth(), mNumberOfColumns);
    }

    /**
     * Fresh lists are loaded on every call because sectionsFromCategories appends to both mItems
     * and mSections; reusing the old lists would duplicate entries.
     */
    protected void reloadGrid() {
        if (mRecyclerView == null) {
            return;
        }

        DBMenu menu = getMenu();
        // The menu's own items come first and get no section header unless the menu is
        // unavailable, so the first child section starts at their count.
        mItems = loadMenuItems(menu);
        mSections = DBMenu.getChildren(menu);

        mRecyclerView.setLayoutManager(createLayoutManager());

        List<SectionedGridRecyclerViewAdapter.Section> sections = sectionsFromCategories("", mSections);

        // An unavailable menu gets a header at index 0 carrying its availability text, and the
        // same menu is put first in mSections.
        if (menu != null && !menu.isMenuAvailable()) {
            String availabilityDescription = menu.getAvailabilityDescription();
            mSections.add(0, menu);
            sections.add(0, new SectionedGridRecyclerViewAdapter.Section(0, availabilityDescription, menu));
        }

        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        // A new adapter is built on every reload, so createAdapter picks up the current size and
        // image settings.
        MenuSectionedGridRecyclerViewAdapter mSectionedAdapter = new MenuSectionedGridRecyclerViewAdapter(getActivity(), R.layout.item_menu_section, R.id.section_title, mRecyclerView, createAdapter(mItems));
        mSectionedAdapter.setSections(sections.toArray(dummy));
        mSectionedAdapter.setListener(this);
        mRecyclerView.setAdapter(mSectionedAdapter);
    }

    /**
     * Walks the menu tree depth first. For each menu with items, the section starts at the current
     * end of mItems and that menu's items are then appended; child sections are named with the
     * parent path joined by " >> ". A top menu with 3 own items, child Drinks with 2 and
     * grandchild Hot with 4 gives Drinks at index 3 and Drinks >> Hot at index 5, with 9 entries
     * in mItems.
     */
    private List<SectionedGridRecyclerViewAdapter.Section> sectionsFromCategories(String prefix, List<DBMenu> menus) {
        List<SectionedGridRecyclerViewAdapter.Section> result = new ArrayList<>();
        // Fixed before the loop because at the top level menus is the same list as mSections,
        // which gets children appended below; the loop must visit only the original entries, since
        // descendants are visited by the recursion.
        int count = menus.size();
        for (int i = 0; i < count; i++) {
            DBMenu menu = menus.get(i);
            List<DBMenuProduct.MenuProductItem> items = DBMenuProduct.getMenuProductItems(menu.id, null);
            if (items.size() > 0) {
                String sectionName = prefix + menu.menuName;
                if (!menu.isMenuAvailable()) {
                    sectionName += menu.getAvailabilityDescription();
                }
                result.add(new SectionedGridRecyclerViewAdapter.Section(mItems.size(), sectionName, menu));
                mItems.addAll(items);
            }

            // Recursion runs even for menus with no items, so descendants of an empty menu still
            // get sections.
            List<DBMenu> children = DBMenu.getChildren(menu);
            mSections.addAll(children);
            result.addAll(sectionsFromCategories(prefix + menu.menuName + " >> ", children));
        }
        return result;
    }

    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // itemIndexInItemList indexes the flattened mItems, so it must stay in step with the lists
        // built by the last reloadGrid; the product goes to the listener and false is returned.
        DBMenuProduct.MenuProductItem item = mItems.get(indexPath.itemIndexInItemList);
        if (getListener() != null) {
            getListener().onItemSelected(item);
        }

        return false;
    }

    @Override
    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return false;
    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {

    }

    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {

    }

    @Override
    public void onSectionVisibilityChanged(boolean isSectionVisible) {

    }

    public interface EventListener extends ICFragment.EventListener {
        void onItemSelected(DBMenuProduct.MenuProductItem item);
    }

    public static class MenuSectionedGridRecyclerViewAdapter extends SectionedGridRecyclerViewAdapter {

        /**
         * Captured from the first header bound, before any red is applied, so recycled headers of
         * available menus can be restored.
         */
        private ColorStateList mDefaultTitleColors;

        public MenuSectionedGridRecyclerViewAdapter(
                Context context,
                int layoutResourceId,
                int sectionResourceId,
                RecyclerView recyclerView,
                RecyclerView.Adapter baseAdapter) {

            super(context, layoutResourceId, sectionResourceId, recyclerView, baseAdapter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Headers of unavailable menus are shown in red
            if (isSectionHeaderPosition(position)) {
                SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                if (mDefaultTitleColors == null) {
                    mDefaultTitleColors = sectionViewHolder.title.getTextColors();
                }
                // Each section's data is the DBMenu it was built from, including the top menu
                // added when it is unavailable.
                if (!((DBMenu) mSections.get(position).getData()).isMenuAvailable()) {
                    sectionViewHolder.title.setTextColor(Color.RED);
                } else {
                    sectionViewHolder.title.setTextColor(mDefaultTitleColors);
                }
            }
        }
    }
}
