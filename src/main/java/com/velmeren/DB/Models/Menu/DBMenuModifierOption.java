/*
 * Holds a named modifier option for a company, with its options stored as one string.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierOption", id = "_id")
public class DBMenuModifierOption extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public String options;
}
