/*
 * Keeps one descriptive row per device id. getCurrent finds or creates that row and overwrites its
 * name, hardware and OS fields from ICDevice and the Android Build constants, but only in memory.
 * logDeviceInfo is the call that stamps, saves and logs it.
 */
package com.velmeren.DB.Models;

import android.os.Build;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import java.sql.Date;

@Table(name = "DBDeviceInfo", id = "_id")
public class DBDeviceInfo extends SyncableEntity {
    @Column public String deviceId;
    @Column public String deviceName;
    @Column public String userDefinedName;
    @Column public String manufacturer;
    @Column public String model;
    @Column public String osVersion;
    @Column public boolean isTablet;
    @Column public Date updatedOn;

    /**
     * When no row matches this device, a new unsaved one is started with the same id; in both
     * cases the descriptive fields are replaced with live values, so the returned object can
     * differ from the stored row until it is saved.
     */
    public static DBDeviceInfo getCurrent() {
        DBDeviceInfo info = new Select().from(DBDeviceInfo.class).where("deviceId = ?", ICDevice.getDeviceId()).executeSingle();
        if (info == null) {
            info = new DBDeviceInfo();
            info.deviceId = ICDevice.getDeviceId();
        }
        info.deviceName = ICDevice.getDeviceName();
        info.userDefinedName = ICDevice.getUserDefinedName();
        info.manufacturer = Build.MANUFACTURER;
        info.model = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        info.isTablet = ICDevice.isTablet();
        return info;
    }

    /**
     * updatedOn is set only on this path, just before the save, so the stored row records when it
     * was last refreshed.
     */
    public static void logDeviceInfo() {
        DBDeviceInfo info = getCurrent();
        info.updatedOn = DateUtil.sqlNow();
        info.saveWithoutRelations();
        LogManager.log("Device: %s %s (%s), Android %s", info.manufacturer, info.model, info.deviceId, info.osVersion);
    }
}
