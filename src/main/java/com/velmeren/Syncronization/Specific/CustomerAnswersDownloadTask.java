/*
 * Requests questionnaire answers for a group id fixed at construction plus a list of entity uids
 * set before execute. With no uids it makes no request at all. It only signals start and finish,
 * so listeners still see the task complete.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.isskit.Helpers.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gets the questionnaire answers given for the entities (bookings, customers) of a group.
 */
public class CustomerAnswersDownloadTask extends SpecialGetTask {
    private List<String> mGroupIds = new ArrayList<>();

    public CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group group, Callback callback) {
        super(1, "customers/questionAnswers/specific", new HashMap<String, Object>(), DBQuestionnaireQuestionAnswer.class);
        getParams().put("groupId", group.getId());
        setCallback(callback);
    }

    public void setGroupIds(List<String> groupIds) {
        // A null list becomes an empty one, which keeps the isEmpty check in execute from
        // throwing.
        mGroupIds = groupIds == null ? new ArrayList<String>() : groupIds;
    }

    @Override
    public void execute() {
        if (mGroupIds.isEmpty()) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }
        getParams().put("entityUIds", mGroupIds);
        super.execute();
    }
}
