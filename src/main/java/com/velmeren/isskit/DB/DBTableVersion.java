/*
 * Stores one version number per entity class in an ActiveAndroid table, keyed by the class's fully
 * qualified name. Reads return null when no row exists, setting creates the row on first use, and
 * resetting deletes it, so the next read is null again.
 */
package com.velmeren.isskit.DB;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "DBTableVersion", id = "_id")
public class DBTableVersion extends Model {
    @Column(index = true)
    public String entityName;

    @Column
    public Long version;

    /**
     * executeSingle returns only the first match. setVersionForEntity keeps the rule of one row
     * per name by updating a row it finds instead of adding another.
     */
    private static DBTableVersion find(Class<?> entityClass) {
        return new Select().from(DBTableVersion.class)
                .where("entityName = ?", entityClass.getName())
                .executeSingle();
    }

    public static Long getVersionForEntity(Class<?> entityClass) {
        DBTableVersion tableVersion = find(entityClass);
        return tableVersion == null ? null : tableVersion.version;
    }

    public static void setVersionForEntity(Class<?> entityClass, Long version) {
        DBTableVersion tableVersion = find(entityClass);
        if (tableVersion == null) {
            tableVersion = new DBTableVersion();
            tableVersion.entityName = entityClass.getName();
        }
        tableVersion.version = version;
        tableVersion.save();
    }

    public static void resetVersionForEntity(Class<?> entityClass) {
        new Delete().from(DBTableVersion.class)
                .where("entityName = ?", entityClass.getName())
                .execute();
    }
}
