/*
 * Provides a lazily created singleton that runs work on the main thread through a Handler, or on a
 * bounded IO thread pool. Worker threads come from NamedThreadFactory, which names them by prefix
 * and a running counter so each pool's threads can be told apart in thread dumps.
 */
package com.misanix.tools.call.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 统一线程管理器，提供 UI 线程切换与 IO 任务执行
 */
public class ThreadManager {
    private static abstract class ThreadManagerHolder{
        private static final ThreadManager INSTANCE = new ThreadManager();
    }

    private final Handler mainHandler;
    /**
     * Threads beyond the core count start only after 128 tasks are queued. Once every thread up to
     * the maximum is busy and the queue is full, CallerRunsPolicy runs the task on the submitting
     * thread, which may be the main thread.
     */
    private final ExecutorService ioExecutor;
    private final ExecutorService singleExecutor;
    private final ScheduledExecutorService scheduledExecutor;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * On a 4-core device this gives 4 core and 8 maximum IO threads; single- and dual-core devices
     * get 2 and 4.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, CPU_COUNT);
    private static final int MAX_POOL_SIZE = Math.max(4, CPU_COUNT * 2);

    private ThreadManager() {
        mainHandler = new Handler(Looper.getMainLooper());

        // 通用线程池
        ioExecutor = new java.util.concurrent.ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                30L,
                TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<Runnable>(128),
                new NamedThreadFactory("io-pool-"),
                new java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy());

        // 串行单线程
        singleExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory("single-pool-"));

        // 调度线程池
        scheduledExecutor = java.util.concurrent.Executors.newScheduledThreadPool(Math.max(2, CPU_COUNT),
                new NamedThreadFactory("scheduled-pool-"));
    }

    public static ThreadManager getInstance() {
        return ThreadManagerHolder.INSTANCE;
    }

    /**
     * 在主线程执行
     */
    public void runOnUiThread(Runnable runnable) {
        // When already on the main looper, the runnable runs inline before this method returns;
        // otherwise it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

     /**
     * 在 IO 线程执行
     */
    public void runOnIoThread(Runnable runnable) {
        ioExecutor.execute(runnable);
    }

    /**
     * 简单命名线程工厂
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private final String namePrefix;
        private final java.util.concurrent.atomic.AtomicInteger threadCounter = new java.util.concurrent.atomic.AtomicInteger(1);

        NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Each factory's counter starts at 1, giving names like io-pool-1, io-pool-2.
            Thread t = new Thread(r, namePrefix + threadCounter.getAndIncrement());
            t.setDaemon(false);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

}
