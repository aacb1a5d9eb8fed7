/*
 * Collects broadcast action names into an ordered set that receivers can register for.
 * USER_ACCESS_PERMISSION_CHANGE_GROUP is a ready-made list: the data-change events for employees
 * and permission rules plus the session and company events.
 */
package com.velmeren.Helpers;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class IntentActionsGroup {
    /** The events after which the current user's access permissions may differ. */
    public static final String[] USER_ACCESS_PERMISSION_CHANGE_GROUP = {
            SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
            SyncableEntity.getDataDidChangeEventName(DBAccessPermissionRules.class),
            "SESSION_RESTORED_EVENT",
            "COMPANY_DID_SWITCH_EVENT"
    };

    /**
     * LinkedHashSet keeps first-added order and drops repeats: adding A, B, A gives [A, B] from
     * toArray.
     */
    private final Set<String> mActions = new LinkedHashSet<>();

    public void addActions(String... actions) {
        Collections.addAll(mActions, actions);
    }

    public String[] toArray() {
        return mActions.toArray(new String[0]);
    }
}
