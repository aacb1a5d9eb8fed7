/*
 * Maps to the shared payment table and returns true from isLevelUp, its only change from its
 * parent.
 */
package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.DBPayment;

@Table(name = "DBPayment", id = "_id")
public class DBLevelUpPayment extends DBPayment {
    @Override
    public boolean isLevelUp() {
        return true;
    }
}
