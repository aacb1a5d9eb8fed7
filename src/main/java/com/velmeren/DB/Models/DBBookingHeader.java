/*
 * Booking header row holding the company, the customer by id and by mobile id, free-text notes and
 * the creation date, stored through VersionedSyncableEntity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import java.sql.Date;

@Table(name = "DBBookingHeader", id = "_id")
public class DBBookingHeader extends VersionedSyncableEntity {
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public String notes;
    @Column public Date createdOn;
}
