/*
 * Stores one questionnaire question for a company, with its group, its display order and whether
 * an answer is required.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBQuestionnaireQuestion", id = "_id")
public class DBQuestionnaireQuestion extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String question;
    @Column public Integer groupId;
    @Column public Integer displayOrder;
    @Column public boolean isRequired;

    /**
     * getId returns the ordinal, so Customer gives 0 and Booking gives 1; reordering or inserting
     * constants changes those ids.
     */
    public enum Group {
        Customer, Booking;

        public int getId() {
            return ordinal();
        }
    }
}
