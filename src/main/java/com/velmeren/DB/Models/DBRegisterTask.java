/*
 * Records a queued task whose one defined type downloads an order. createDownloadOrderTask fills a
 * new row from the session's current company and the current time. It then marks the row inserted,
 * saves only this row, logs the queueing and returns the saved task.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import java.sql.Date;

@Table(name = "DBRegisterTask", id = "_id")
public class DBRegisterTask extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer taskType;
    @Column public Integer entityId;
    @Column public String description;
    @Column public String completionEvent;
    @Column public boolean isCompleted;
    @Column public Date createdOn;

    /**
     * Value stored in taskType for order downloads; entityId then holds the order id.
     */
    public static final int TASK_TYPE_DOWNLOAD_ORDER = 1;

    /** Queues the download of an order; completionEvent is broadcast once it is stored. */
    public static DBRegisterTask createDownloadOrderTask(Integer orderId, String description, String completionEvent) {
        DBRegisterTask task = new DBRegisterTask();
        task.companyId = UserSession.getInstance().getCurrentCompanyId();
        task.taskType = TASK_TYPE_DOWNLOAD_ORDER;
        task.entityId = orderId;
        task.description = description;
        task.completionEvent = completionEvent;
        task.createdOn = DateUtil.sqlNow();
        // markAsInserted runs before the save so the written row carries that sync state.
        task.markAsInserted();
        task.saveWithoutRelations();
        LogManager.log("Register task queued: download order %s (%s)", orderId, description);
        return task;
    }
}
