/*
 * Lets a search result hand back a DBMenu through getMenu.
 */
package com.velmeren.DB;

import com.velmeren.DB.Models.Menu.DBMenu;

public interface SearchResultItem {
    DBMenu getMenu();
}
