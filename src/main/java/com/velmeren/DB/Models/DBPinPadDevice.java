/*
 * Persisted pin pad device for a company: its identifier, name, network address and port, device
 * type code and serial number.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPinPadDevice", id = "_id")
public class DBPinPadDevice extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String deviceId;
    @Column public String name;
    @Column public String ipAddress;
    @Column public Integer port;
    @Column public Integer deviceType;
    @Column public String serialNumber;
}
