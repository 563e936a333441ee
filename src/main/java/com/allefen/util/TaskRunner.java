/*
 * Dispatches Runnables either to a shared pool of two threads or to a Handler on the main looper.
 * Each task is wrapped by named(), so a RuntimeException is logged under the task's tag and name
 * instead of propagating. execute and runTask only forward to runInBackground. Callers either
 * override TaskCallback.execute or subclass run() and read its fields.
 */
package com.allefen.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the app's work on the UI thread or in the background. Each task is named, with a tag, for
 * the log when it fails.
 */
public class TaskRunner {

    private static final String LOG_TAG = "com.allefen.util.TaskRunner";

    /**
     * Two threads serve every background task, so a third task waits until one of them is free.
     */
    private static final ScheduledExecutorService background = Executors.newScheduledThreadPool(2);
    private static Handler uiHandler;

    /**
     * The outcome of a task. execute() keeps success, result and msg in the fields and calls run(),
     * so a callback overrides either one.
     */
    public static class TaskCallback<T> implements Runnable {
        public boolean success;
        public T result;
        public String msg;

        public void execute(boolean success, T result, String msg) {
            this.success = success;
            this.result = result;
            this.msg = msg;
            run();
        }

        @Override
        public void run() {
        }
    }

    /**
     * The Handler is created lazily under the class lock, so a single one is shared. Binding it to
     * the main looper lets it be created from any thread.
     */
    private static synchronized Handler ui() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    private static Runnable named(final String tag, final String name, final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error(tag, name, e);
            }
        };
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once when called on the UI thread, else posts it there.
     */
    public static void runOnUiThread(String tag, String name, Runnable task) {
        if (isUiThread()) {
            // On the UI thread the task finishes before this method returns; from any other thread
            // it runs later. Callers must not rely on either order.
            named(tag, name, task).run();
        } else {
            post(tag, name, task);
        }
    }

    public static void post(String tag, String name, Runnable task) {
        ui().post(named(tag, name, task));
    }

    public static void postDelayed(String tag, String name, Runnable task, long delayMs) {
        ui().postDelayed(named(tag, name, task), delayMs);
    }

    public static void runInBackground(String tag, String name, Runnable task) {
        background.execute(named(tag, name, task));
    }

    public static void execute(String tag, String name, Runnable task) {
        runInBackground(tag, name, task);
    }

    public static void runTask(String tag, String name, Runnable task) {
        runInBackground(tag, name, task);
    }
}
