/*
 * Persisted product attribute definition for a company, with its name, its stored values text, and
 * whether the attribute is required.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductAttributes", id = "_id")
public class DBProductAttributes extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public String attributeValues;
    @Column public boolean isRequired;
}
