/*
 * Downloads the employee access permission maps into the permission rules table, with no extra
 * query parameters.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.HashMap;

public class AccessPermissionMapsGetTask extends StandardGetTask {
    public AccessPermissionMapsGetTask() {
        super("employee/accessPermissionMaps", new HashMap<String, Object>(), DBAccessPermissionRules.class);
    }
}
