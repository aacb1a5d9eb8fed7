/*
 * Runs sync tasks one after another as a single queue for the whole process and relays each task's
 * start, finish and failure as broadcasts. Adding a scenario appends its tasks and starts the
 * queue unless it is already running. Each finished task launches the next, and when the list runs
 * out or stop is called, the manager broadcasts a stop. A failed task is skipped if it allows
 * that; otherwise the queue pauses on it, and the next scenario added resumes with that task.
 */
package com.velmeren.isskit.Synchronization;

import android.content.Intent;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

public class SyncManager implements WebTask.WebTaskListener {
    public enum State {
        STOPPED,
        RUNNING,
        PAUSED
    }

    private static final String SYNC_TASK_KEY = "SYNC_TASK_KEY";
    private static final String SYNC_ERROR_KEY = "SYNC_ERROR_KEY";

    /**
     * Created on first use; only the accessor is synchronized.
     */
    private static SyncManager sInstance;

    private SyncScenario mCurrentScenario = new SyncScenario();
    /**
     * Index of the next task to launch in mCurrentScenario. After a pause it points back at the
     * failed task.
     */
    private int mNextTaskIndex;
    private WebTask mLastLaunchedTask;
    private State mState = State.STOPPED;

    public static synchronized SyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new SyncManager();
        }
        return sInstance;
    }

    public State getState() {
        return mState;
    }

    public SyncScenario getCurrentScenario() {
        return mCurrentScenario;
    }

    public WebTask getLastLaunchedTask() {
        return mLastLaunchedTask;
    }

    public void addSyncScenario(SyncScenario scenario) {
        // Only a stopped manager starts a fresh task list; while running or paused, the new tasks
        // are queued after the existing ones.
        if (mState == State.STOPPED) {
            mCurrentScenario = new SyncScenario();
            mNextTaskIndex = 0;
        }
        mCurrentScenario.appendScenario(scenario);

        if (mState != State.RUNNING) {
            // A paused run resumes with the task that failed
            mState = State.RUNNING;
            launchNextTask();
        }
    }

    public void stop() {
        WebTask task = mLastLaunchedTask;
        // The listener is detached first so that callbacks from the stopped task cannot launch
        // further tasks.
        if (task != null && task.getState() == WebTask.TaskState.IN_PROGRESS) {
            task.setListener(null);
            task.stop();
        }
        finish();
    }

    private void finish() {
        mState = State.STOPPED;
        // Moving the index past the end makes any later launchNextTask finish instead of running
        // leftover tasks.
        mNextTaskIndex = mCurrentScenario.getTasks().size();
        BroadcastManager.sendBroadcast(new Intent("SYNC_DID_STOP"));
    }

    private void launchNextTask() {
        if (mState != State.RUNNING) {
            return;
        }
        if (mNextTaskIndex >= mCurrentScenario.getTasks().size()) {
            finish();
            return;
        }
        WebTask task = mCurrentScenario.getTasks().get(mNextTaskIndex++);
        mLastLaunchedTask = task;
        task.setListener(this);
        task.execute();
    }

    private void broadcastTaskEvent(String action, WebTask task) {
        Intent intent = new Intent(action);
        intent.putExtra(SYNC_TASK_KEY, task);
        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTaskStarted(WebTask task) {
        broadcastTaskEvent("SYNC_TASK_DID_START", task);
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int page, int pageCount) { }

    @Override
    public void onTaskProgressChanged(WebTask task, float progress) { }

    @Override
    public void onTaskFinished(WebTask task) {
        broadcastTaskEvent("SYNC_TASK_DID_FINISH", task);
        // A callback from any task other than the latest one launched only broadcasts and does not
        // advance the queue.
        if (task == mLastLaunchedTask) {
            launchNextTask();
        }
    }

    @Override
    public void onTaskFailed(WebTask task, Exception e) {
        LogManager.log("Sync task %s failed: %s", task, e == null ? null : e.getMessage());
        Intent intent = new Intent("SYNC_TASK_DID_FAIL");
        intent.putExtra(SYNC_TASK_KEY, task);
        intent.putExtra(SYNC_ERROR_KEY, e == null ? null : e.getMessage());
        BroadcastManager.sendBroadcast(intent);

        if (task != mLastLaunchedTask) {
            return;
        }
        if (task.allowToSkip()) {
            launchNextTask();
            return;
        }
        // Steps back onto the failed task so that the next addSyncScenario retries it; no other
        // task is launched until then.
        mNextTaskIndex--;
        mState = State.PAUSED;
    }
}
