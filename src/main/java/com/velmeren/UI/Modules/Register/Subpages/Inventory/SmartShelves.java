/*
 * Static helpers for smart-shelves inventory display: the enabled flag lives on the current
 * company record, while view mode and sort option are kept in Settings as integer ids. Grid item
 * size depends on device type and business type. Each enum maps a stored id back to a constant and
 * falls back to a default for unknown ids, so stored values never have to match a constant.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartShelves {

    public enum ViewMode {
        Grid(0),
        List(1);

        private final int id;

        ViewMode(int id) {
            this.id = id;
        }

        /**
         * Any stored id with no matching constant yields Grid.
         */
        private static ViewMode withId(int id) {
            for (ViewMode viewMode : values()) {
                if (viewMode.id == id) return viewMode;
            }

            return Grid;
        }
    }

    public enum SortOption {
        /**
         * Each option holds its stored id, description and icon string resources, and the SQL
         * ORDER BY fragment that callers read from orderBy.
         */
        Alphabetically_ASC(0, R.string.empty, R.string.icon_sort_alpha_asc, "name COLLATE NOCASE ASC"),
        Alphabetically_DESC(1, R.string.empty, R.string.icon_sort_alpha_desc, "name COLLATE NOCASE DESC"),
        Price_ASC(2, R.string.inventory_sort_price, R.string.icon_sort_amount_asc, "price ASC"),
        Price_DESC(3, R.string.inventory_sort_price, R.string.icon_sort_amount_desc, "price DESC"),
        CreatedOn(4, R.string.inventory_sort_created_on, R.string.empty, "id DESC");

        private final int id;
        private final int description;
        private final int icon;
        public final String orderBy;

        SortOption(int id, int description, int icon, String orderBy) {
            this.id = id;
            this.description = description;
            this.icon = icon;
            this.orderBy = orderBy;
        }

        private static SortOption withId(int id) {
            for (SortOption sortOption : values()) {
                if (sortOption.id == id) return sortOption;
            }

            // Any unknown stored id yields alphabetical ascending.
            return Alphabetically_ASC;
        }

        @Override
        public String toString() {
            // Joins description and icon with a space; trim removes the extra space when either
            // part is blank.
            return String.format("%s %s",
                    LocalizationManager.getString(description),
                    LocalizationManager.getString(icon)).trim();
        }
    }

    public static boolean isEnabled() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && currentCompany.showCategoryInSmartShelves;
    }

    /**
     * Does nothing without a current company; otherwise saves only the company row, without its
     * relations.
     */
    public static void setEnabled(boolean value) {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) return;

        currentCompany.showCategoryInSmartShelves = value;
        currentCompany.saveWithoutRelations();
    }

    private static final String SMART_SHELVES_VIEW_MODE = "SMART_SHELVES_VIEW_MODE";
    public static ViewMode getViewMode() {
        return ViewMode.withId(Settings.getInt(SMART_SHELVES_VIEW_MODE));
    }

    public static void setViewMode(ViewMode viewMode) {
        Settings.putInt(SMART_SHELVES_VIEW_MODE, viewMode.id);
    }

    private static final String SMART_SHELVES_SORT_OPTION = "SMART_SHELVES_SORT_OPTION";
    public static SortOption getSortOption() {
        return SortOption.withId(Settings.getInt(SMART_SHELVES_SORT_OPTION));
    }

    public static void setSortOption(SortOption sortOption) {
        Settings.putInt(SMART_SHELVES_SORT_OPTION, sortOption.id);
    }

    public static GridItemSize getItemSize() {
        // Phones always get Medium; tablets read the stored id, defaulting to Medium's id 1.
        return !ICDevice.isTablet() ? GridItemSize.Medium : GridItemSize.fromId(
                Settings.getInt("APP_INVENTORY_ITEM_SIZE", GridItemSize.Medium.getId()));
    }

    public enum GridItemSize {
        /**
         * Each size holds its label string resource, the id stored in settings, and a dimension
         * resource.
         */
        Small(R.string.setting_items_size_small, 0, R.dimen.inventory_item_size_small),
        Medium(R.string.setting_items_size_medium, 1, R.dimen.inventory_item_size_default),
        Large(R.string.setting_items_size_large, 2, R.dimen.inventory_item_size_large),
        ExtraLarge(R.string.setting_items_size_xlarge, 3, R.dimen.inventory_item_size_xlarge);

        private int mPrompt;
        private int mId;
        private int mSize;

        GridItemSize(int prompt, int itemId, int size) {
            mPrompt = prompt;
            mId = itemId;
            mSize = size;
        }

        public static List<GridItemSize> getAllAvailable() {
            // Copied into an ArrayList because the list from Arrays.asList cannot remove items;
            // restaurants are offered only Small and Medium.
            List<GridItemSize> gridItemSizes = new ArrayList<>(Arrays.asList(GridItemSize.values()));

            if (DBCompany.getCurrentBusinessType().isRestaurant()) {
                gridItemSizes.remove(Large);
                gridItemSizes.remove(ExtraLarge);
            }

            return gridItemSizes;
        }

        public static GridItemSize fromId(int itemId) {
            for (GridItemSize value : GridItemSize.values()) {
                if (value.getId() == itemId) {
                    return value;
                }
            }

            // Any unknown id yields Medium.
            return Medium;
        }

        public int getId() {
            return mId;
        }

        /**
         * Returns the dimension resource id, which callers must resolve to pixels.
         */
        public int getSize() {
            return mSize;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mPrompt);
        }
    }
}
