/*
 * Places products on menus and reads them back as MenuProductItem values through one raw SQL join
 * with the product table. A menu-level name, price or image overrides the product's own when set.
 * queryItems appends a selection to the shared query, binds the arguments as strings, orders by
 * display order and then name, and maps each row. The public lookups build their selections by
 * menu, by menu and product, or from a caller's search clause.
 */
package com.velmeren.DB.Models.Menu;

import android.database.Cursor;
import android.text.TextUtils;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBMenuProduct", id = "_id")
public class DBMenuProduct extends SyncableEntity {
    @Column public Integer menuId;
    @Column public Integer productId;
    @Column public String name;
    @Column public Double price;
    @Column public String imageUrl;
    @Column public Integer displayOrder;
    @Column public Integer buttonColor;

    /**
     * Both joined rows must be undeleted. The column aliases must match what mapFromCursor reads.
     * COALESCE falls back to the product's name, price or image when the menu product's value is
     * null. The query ends in a WHERE clause so callers can append " AND ...".
     */
    private static final String ITEMS_QUERY = "SELECT MP.id AS id, MP.menuId AS menuId, MP.productId AS productId, "
            + "COALESCE(MP.name, P.name) AS name, COALESCE(MP.price, P.price) AS price, COALESCE(MP.imageUrl, P.imageUrl) AS imageUrl, "
            + "P.sku AS sku, MP.buttonColor AS buttonColor "
            + "FROM DBMenuProduct MP JOIN DBProductService P ON P.id = MP.productId AND P.isDeleted = 0 "
            + "WHERE MP.isDeleted = 0";

    public static class MenuProductItem implements SearchResultItem {
        public Integer id;
        public Integer menuId;
        public Integer productId;
        public String name;
        public Double price;
        public String imageUrl;
        public String sku;
        public Integer buttonColor;

        /**
         * Reads each column by alias and throws if one is missing. menuId, price and buttonColor
         * keep nulls; id and productId are read without a null check.
         */
        MenuProductItem mapFromCursor(Cursor cursor) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            menuId = cursor.isNull(cursor.getColumnIndexOrThrow("menuId")) ? null : cursor.getInt(cursor.getColumnIndexOrThrow("menuId"));
            productId = cursor.getInt(cursor.getColumnIndexOrThrow("productId"));
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            price = cursor.isNull(cursor.getColumnIndexOrThrow("price")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("price"));
            imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageUrl"));
            sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
            buttonColor = cursor.isNull(cursor.getColumnIndexOrThrow("buttonColor")) ? null : cursor.getInt(cursor.getColumnIndexOrThrow("buttonColor"));
            return this;
        }

        /**
         * Builds a product object from this item through the product class's factory.
         */
        public DBProductService getProductService() {
            return DBProductService.createFromMenuProductItem(this);
        }

        /**
         * Looks up the menu by menuId on each call; a null menuId gives null.
         */
        @Override
        public DBMenu getMenu() {
            return menuId == null ? null : findById(DBMenu.class, menuId);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class RelatedProductItem {
        public Integer productId;
        public String name;
        public Double price;
        public int quantity = 1;
    }

    /**
     * Each argument is converted with String.valueOf, so Integer 5 binds as "5". An empty or null
     * selection adds nothing. The cursor is closed in finally even if mapping throws.
     */
    private static List<MenuProductItem> queryItems(String selection, Object... args) {
        List<MenuProductItem> items = new ArrayList<>();
        String[] stringArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            stringArgs[i] = String.valueOf(args[i]);
        }
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(ITEMS_QUERY + (TextUtils.isEmpty(selection) ? "" : " AND " + selection)
                + " ORDER BY MP.displayOrder, name COLLATE NOCASE", stringArgs);
        try {
            while (cursor.moveToNext()) {
                items.add(new MenuProductItem().mapFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * A null menuId selects rows with no menu and binds no argument; otherwise menuId fills the
     * one placeholder. The caller's selection is joined with AND, and any placeholders in it
     * receive no argument here.
     */
    public static List<MenuProductItem> getMenuProductItems(Integer menuId, String selection) {
        String menuSelection = menuId == null ? "MP.menuId IS NULL" : "MP.menuId = ?";
        String fullSelection = TextUtils.isEmpty(selection) ? menuSelection : menuSelection + " AND " + selection;
        return menuId == null ? queryItems(fullSelection) : queryItems(fullSelection, menuId);
    }

    /**
     * Returns the first match under the shared ordering, or null when there is none.
     */
    public static MenuProductItem getMenuProductItem(Integer menuId, Integer productId) {
        List<MenuProductItem> items = menuId == null ? queryItems("MP.menuId IS NULL AND MP.productId = ?", productId)
                : queryItems("MP.menuId = ? AND MP.productId = ?", menuId, productId);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Prefixes bare name and sku terms with P. so they refer to the product's columns, turning
     * "name LIKE ?" into "P.name LIKE ?". Null selection arguments become an empty array.
     */
    public static List<MenuProductItem> searchMenuProductItems(String selection, String[] selectionArgs) {
        String qualified = selection == null ? null : selection.replace("name LIKE", "P.name LIKE").replace("sku LIKE", "P.sku LIKE")
                .replace("sku =", "P.sku =");
        return queryItems(qualified, (Object[]) (selectionArgs == null ? new String[0] : selectionArgs));
    }
}
