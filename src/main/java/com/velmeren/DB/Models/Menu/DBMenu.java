/*
 * Stores a company menu in a tree through parentMenuId, with an optional daily availability window
 * in minutes since midnight. getChildren lists one level of the tree. isMenuAvailable and
 * getAvailabilityDescription both read the same window.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@Table(name = "DBMenu", id = "_id")
public class DBMenu extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer parentMenuId;
    @Column public String menuName;
    @Column public Integer displayOrder;
    @Column public boolean isActive;
    @Column public Integer availableStartMinutes;
    @Column public Integer availableEndMinutes;

    /**
     * A null parent lists top-level menus, whose parentMenuId is null or 0; otherwise it lists
     * direct children. Only active, undeleted menus are returned, ordered by displayOrder and then
     * by name ignoring case.
     */
    public static List<DBMenu> getChildren(DBMenu parent) {
        From query = new Select().from(DBMenu.class).where("isDeleted = 0 AND isActive = 1");
        if (parent == null) {
            query.and("(parentMenuId IS NULL OR parentMenuId = 0)");
        } else {
            query.and("parentMenuId = ?", parent.id);
        }
        return query.orderBy("displayOrder, menuName COLLATE NOCASE").execute();
    }

    /**
     * If either bound is null, the menu is always available. The window includes the start and
     * excludes the end. When start exceeds end the window wraps past midnight: start 1320 and end
     * 120 (22:00 to 02:00) admit 23:30 (1410) and 01:00 (60) but not 12:00 (720).
     */
    public boolean isMenuAvailable() {
        if (availableStartMinutes == null || availableEndMinutes == null) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return availableStartMinutes <= availableEndMinutes
                ? minutes >= availableStartMinutes && minutes < availableEndMinutes
                : minutes >= availableStartMinutes || minutes < availableEndMinutes;
    }

    /**
     * Returns an empty string unless both bounds are set. Start 1320 and end 120 give "
     * (<localized text> 22:00 - 02:00)", whose leading space lets it be appended to a name.
     */
    public String getAvailabilityDescription() {
        if (availableStartMinutes == null || availableEndMinutes == null) {
            return "";
        }
        return String.format(Locale.US, " (%s %02d:%02d - %02d:%02d)", LocalizationManager.getString(R.string.menu_available),
                availableStartMinutes / 60, availableStartMinutes % 60, availableEndMinutes / 60, availableEndMinutes % 60);
    }

    @Override
    public String toString() {
        return menuName;
    }
}
