/*
 * Runs one HTTP request per execute call on a new background thread and reports the outcome to a
 * listener on the main thread. execute marks the task running and adds it to a shared set of
 * running tasks. sendRequest builds the URL, headers and body from overridable hooks, returns the
 * body of a 2xx reply and throws otherwise. onReceivedResponse or onRequestFailed then leads to
 * finalizeTask or onError, which set the final state, drop the task from the set and notify the
 * listener. stop, called directly or through the abort broadcast, disconnects the live connection
 * and silences pending callbacks.
 */
package com.velmeren.isskit.Webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebTask implements Serializable {
    public enum TaskState {
        DEFAULT,
        IN_PROGRESS,
        FINISHED,
        FAILED
    }

    public interface WebTaskListener {
        void onTaskStarted(WebTask task);

        void onTaskDataPageChanged(WebTask task, int page, int pageCount);

        void onTaskProgressChanged(WebTask task, float progress);

        void onTaskFinished(WebTask task);

        void onTaskFailed(WebTask task, Exception e);
    }

    private static final int DEFAULT_TIMEOUT_MS = 30000;
    private static final String[] METHOD_NAMES = {"GET", "POST", "PUT", "DELETE"};

    /**
     * Results are posted back to the main looper, so the response hooks and listener callbacks run
     * on the main thread.
     */
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by locking the set itself. A task stays here from execute until it finishes, fails
     * or is stopped, which is how an abort broadcast reaches it.
     */
    private static final Set<WebTask> sRunningTasks = new HashSet<>();
    private static BroadcastReceiver sAbortReceiver;

    private final int mMethod;
    private final String mResource;
    private final Map<String, Object> mParams;

    /**
     * Transient, like the connection and the run id, so a deserialized task has no listener, no
     * connection and a run id of 0.
     */
    private transient WebTaskListener mListener;
    private volatile TaskState mState = TaskState.DEFAULT;
    private volatile boolean mIsStopped;
    private transient volatile HttpURLConnection mConnection;
    /**
     * Incremented on each execute. A background result is delivered only if the id it captured
     * still matches, so a reply from an earlier run is dropped.
     */
    private transient volatile int mRunId;
    private int mTimeout = DEFAULT_TIMEOUT_MS;

    public WebTask() {
        this(0, null, null);
    }

    public WebTask(int method, String resource, Map<String, Object> params) {
        mMethod = method;
        mResource = resource;
        // Null params become an empty map, so getParams never returns null.
        mParams = params != null ? params : new HashMap<String, Object>();
    }

    public static void setAbortEvent(String eventName) {
        // One receiver is built lazily and reused for every event name passed in.
        if (sAbortReceiver == null) {
            sAbortReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    List<WebTask> tasks;
                    synchronized (sRunningTasks) {
                        // The set is copied under the lock and the tasks are stopped outside it,
                        // because stop removes each task from this same set.
                        tasks = new ArrayList<>(sRunningTasks);
                    }
                    for (WebTask task : tasks) {
                        task.stop();
                    }
                }
            };
        }
        BroadcastManager.observeBroadcast(true, eventName, sAbortReceiver);
    }

    public int getMethod() {
        return mMethod;
    }

    public String getMethodName() {
        // Maps 0 to 3 onto GET, POST, PUT and DELETE; any other value, such as 4 or -1, falls back
        // to GET.
        return mMethod >= 0 && mMethod < METHOD_NAMES.length ? METHOD_NAMES[mMethod] : METHOD_NAMES[0];
    }

    public String getResource() {
        return mResource;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public TaskState getState() {
        return mState;
    }

    public WebTaskListener getListener() {
        return mListener;
    }

    public void setListener(WebTaskListener listener) {
        mListener = listener;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeOut(int timeoutMillis) {
        mTimeout = timeoutMillis;
    }

    public boolean allowToSkip() {
        return false;
    }

    public String getUrl() {
        String baseUrl = NetworkingManager.getInstance().getBaseUrl();
        // Strips one trailing slash from the base and adds a slash only when the resource lacks
        // one. A base of "api/" with a resource of "/items" or "items" gives "api/items", and a
        // null resource gives "api/".
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String resource = mResource == null ? "" : mResource;
        return baseUrl + (resource.startsWith("/") ? "" : "/") + resource;
    }

    protected String getRequestBody() {
        return null;
    }

    protected Map<String, String> getRequestHeaders() {
        return new HashMap<>();
    }

    public void execute() {
        // A second call while the task is running is ignored, but a finished, failed or stopped
        // task can be run again.
        if (mState == TaskState.IN_PROGRESS) {
            return;
        }
        mIsStopped = false;
        mRunId++;
        synchronized (sRunningTasks) {
            sRunningTasks.add(this);
        }
        notifyListenerOfStart();
        performHttpRequest();
    }

    public void stop() {
        // Set before the disconnect, so runOnMainThread drops any callbacks already posted to the
        // main thread.
        mIsStopped = true;
        synchronized (sRunningTasks) {
            sRunningTasks.remove(this);
        }
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        // Only a running task falls back to DEFAULT; FINISHED and FAILED are kept.
        if (mState == TaskState.IN_PROGRESS) {
            mState = TaskState.DEFAULT;
        }
    }

    protected void reset() {
        mIsStopped = false;
        mState = TaskState.DEFAULT;
    }

    protected void runOnMainThread(final Runnable runnable) {
        sMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, so a stop between the two
                // still suppresses it.
                if (!mIsStopped) {
                    runnable.run();
                }
            }
        });
    }

    protected void performHttpRequest() {
        // Captured before the thread starts, so the callbacks below can tell whether execute was
        // called again in the meantime.
        final int runId = mRunId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = sendRequest();
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (runId == mRunId) {
                                onReceivedResponse(response);
                            }
                        }
                    });
                } catch (final Exception e) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (runId == mRunId) {
                                onRequestFailed(e);
                            }
                        }
                    });
                }
            }
        }, "WebTask " + getResource()).start();
    }

    protected void onRequestFailed(Exception error) {
        onError(error);
    }

    private String sendRequest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
        // Published so that stop can disconnect it from another thread while the request blocks.
        mConnection = connection;
        try {
            connection.setConnectTimeout(getTimeout());
            connection.setReadTimeout(getTimeout());
            connection.setRequestMethod(getMethodName());
            for (Map.Entry<String, String> header : getRequestHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            String body = getRequestBody();
            // Method 0 never sends a body, even if a subclass returns one.
            if (body != null && mMethod != 0) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(bytes);
                } finally {
                    outputStream.close();
                }
            }

            int statusCode = connection.getResponseCode();
            // From status 400 up, the body comes from the error stream, which may be null and is
            // then read as an empty string.
            InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = readFully(inputStream);
            // Any status outside 200 to 299 throws with the body attached, including a 3xx reply
            // read from the normal stream.
            if (statusCode < 200 || statusCode >= 300) {
                throw new WebTaskHttpException(statusCode, response);
            }
            return response;
        } finally {
            // Cleared only if no later run has replaced it with its own connection.
            if (mConnection == connection) {
                mConnection = null;
            }
            connection.disconnect();
        }
    }

    /**
     * Decodes the whole stream as UTF-8 and closes it in every case.
     */
    private static String readFully(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }

    protected static class WebTaskHttpException extends Exception {
        final String mResponse;

        WebTaskHttpException(int statusCode, String response) {
            // The message holds only the status code; the body is kept in mResponse for subclasses
            // such as JsonTask.
            super(String.format("Server responded with HTTP %d", statusCode));
            mResponse = response;
        }
    }

    protected void onReceivedResponse(String response) {
        finalizeTask();
    }

    protected void onError(Exception error) {
        LogManager.log(error, String.format("%s failed", this));
        notifyListenerOfError(error);
    }

    protected void finalizeTask() {
        notifyListenerOfFinish();
    }

    protected void notifyListenerOfStart() {
        mState = TaskState.IN_PROGRESS;
        if (mListener != null) {
            mListener.onTaskStarted(this);
        }
    }

    protected void notifyListenerOfPageChanged(int page, int pageCount) {
        if (mListener != null) {
            mListener.onTaskDataPageChanged(this, page, pageCount);
        }
    }

    protected void notifyListenerOfFinish() {
        // Each terminal notifier sets the state and leaves the running set before calling the
        // listener. A listener that calls execute again is therefore not blocked by the
        // IN_PROGRESS check.
        mState = TaskState.FINISHED;
        synchronized (sRunningTasks) {
            sRunningTasks.remove(this);
        }
        if (mListener != null) {
            mListener.onTaskFinished(this);
        }
    }

    protected void notifyListenerOfError(Exception error) {
        mState = TaskState.FAILED;
        synchronized (sRunningTasks) {
            sRunningTasks.remove(this);
        }
        if (mListener != null) {
            mListener.onTaskFailed(this, error);
        }
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", getClass().getSimpleName(), getMethodName(), getResource());
    }
}
