/*
 * Stores one answer to a questionnaire question, linked to a customer by server id and mobile id
 * and to an entity by its uid and group.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBQuestionnaireQuestionAnswer", id = "_id")
public class DBQuestionnaireQuestionAnswer extends SyncableEntity {
    @Column public Integer questionId;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public Integer groupId;
    @Column public String entityUId;
    @Column public String answer;

    /**
     * True when at least one row not marked deleted matches both values; groupId is compared with
     * group.getId(), so Booking looks for groupId 1.
     */
    public static boolean answersExist(DBQuestionnaireQuestion.Group group, String entityUId) {
        return new Select().from(DBQuestionnaireQuestionAnswer.class)
                .where("groupId = ? AND entityUId = ? AND isDeleted = 0", group.getId(), entityUId)
                .exists();
    }
}
