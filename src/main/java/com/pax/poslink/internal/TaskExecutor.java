/*
 * A lazily created singleton owns one cached thread pool, and execute hands each task to it; the
 * pool reuses idle threads and makes new ones as needed.
 */
package com.pax.poslink.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the library's background work on a shared pool of daemon threads.
 */
public class TaskExecutor {
    private static volatile TaskExecutor instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            // The shared counter gives each new thread a distinct name: POSLink-task-1,
            // POSLink-task-2 and so on.
            Thread thread = new Thread(runnable, "POSLink-task-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        // Double-checked locking: the second check stops two racing threads from each making an
        // instance, and volatile makes the finished object visible.
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
