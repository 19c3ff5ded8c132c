/*
 * Runs keyed, delayed callbacks on the main thread through one Handler, keeping at most one live
 * task per id. postDelayedTask cancels any earlier task under the same id and wraps the new one so
 * it removes its own map entry after running. It records the wrapper so that cancelTask can pull
 * it from the Handler queue.
 */
package com.misanix.tools.call.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class DelayedTaskManager {
    private static abstract class DelayedTaskManagerHolder{
        private static final DelayedTaskManager INSTANCE = new DelayedTaskManager();
    }
    
    public static DelayedTaskManager getInstance() {
        return DelayedTaskManagerHolder.INSTANCE;
    }

    private final Handler mainHandler;
    private final ScheduledExecutorService scheduler;
    private final ConcurrentHashMap<String, Future<?>> futures;
    /**
     * Maps each id to the exact wrapper that was posted, because removeCallbacks matches by
     * Runnable identity and needs that same object.
     */
    private final ConcurrentHashMap<String, Runnable> pendingTasks;

    private DelayedTaskManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        scheduler = Executors.newScheduledThreadPool(3);
        futures = new ConcurrentHashMap<>();
        pendingTasks = new ConcurrentHashMap<>();
    }

    /**
     * 在主线程延迟执行任务
     * @param taskId 任务唯一标识（用于取消）
     * @param task 任务Runnable
     * @param delayMillis 延迟时间（毫秒）
     */
    public void postDelayedTask(String taskId, Runnable task, long delayMillis) {
        // A null id or task is ignored silently: nothing is posted and no earlier task is
        // cancelled.
        if (taskId == null || task == null) return;

        // 如果已有同名任务，先取消
        cancelTask(taskId);

        // 创建任务包装器，执行完自动清理（只清理自己：任务可能已用同一 id 重新发布）
        Runnable wrappedTask = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    pendingTasks.remove(taskId, this);
                }
            }
        };

        // 保存待执行任务（用于主线程取消）
        pendingTasks.put(taskId, wrappedTask);

        // 执行任务
        // delayMillis is measured on the Handler's uptime clock.
        mainHandler.postDelayed(wrappedTask, delayMillis);
    }

    /**
     * 取消已调度的任务
     */
    public void cancelTask(String taskId) {
        if (taskId == null) return;
        // 取消待执行任务
        Runnable pendingTask = pendingTasks.remove(taskId);
        // removeCallbacks only drops runs that are still queued, so a task already executing
        // finishes normally; its finally block then finds no entry left to remove.
        if (pendingTask != null) {
           mainHandler.removeCallbacks(pendingTask);
        }

        // 取消定时任务
        Future<?> future = futures.remove(taskId);
        if (future != null) {
            future.cancel(true);
        }
    }
}
