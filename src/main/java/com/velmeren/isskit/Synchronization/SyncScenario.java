/*
 * Holds the ordered list of sync tasks that SyncManager runs in turn. Appending another scenario
 * adds its task references to the end, and a null scenario is ignored.
 */
package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.List;

public class SyncScenario {
    private final List<WebTask> mTasks = new ArrayList<>();

    public List<WebTask> getTasks() {
        return mTasks;
    }

    public void addTask(WebTask task) {
        mTasks.add(task);
    }

    public void appendScenario(SyncScenario scenario) {
        if (scenario != null) {
            mTasks.addAll(scenario.getTasks());
        }
    }
}
