/*
 * Groups taxes under a named category for a company; taxIds holds all the tax ids in one string.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTaxCategory", id = "_id")
public class DBTaxCategory extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public String taxIds;
}
