/*
 * Shows short or long toast messages from any thread, reusing one toast so a new message replaces
 * the shown one. init must run first to store the application context, and until then display
 * calls do nothing. Calls from other threads are posted to a main-looper handler created on first
 * need.
 */
package com.misanix.tools.call.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具类
 */
public abstract class ToastUtils {

    /**
     * volatile lets the double-checked lock in getMainHandler publish the handler to other
     * threads.
     */
    private static volatile Handler mainHandler = null;
    private static Context appContext; // Toast 始终使用应用上下文，避免泄漏 Activity
    private static Toast toast; // 保存当前的Toast实例

    // 初始化，仅首次调用生效
    public static void init(Context context) {
        if (appContext == null) {
            // Once a context is stored, later init calls are ignored.
            appContext = context.getApplicationContext();
        }
    }

    // 获取主线程 Handler
    private static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (ToastUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    // 显示短时间 Toast（自动切主线程）
    public static void showShort(String message) {
        displayToast(message, Toast.LENGTH_SHORT);
    }

    // 显示长时间 Toast（自动切主线程）
    public static void showLong(String message) {
        displayToast(message, Toast.LENGTH_LONG);
    }

    // 核心显示逻辑
    private static void displayToast(String message, int duration) {
        final Context context = getAppContext();
        // Returns silently when init has not run.
        if (context == null) return;

        // 判断是否在主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast(context, message, duration);
        } else {
            // 切换到主线程
            getMainHandler().post(() -> showToast(getAppContext(), message, duration));
        }
    }

    private static void showToast(Context context, String message, int duration) {
        // Only the first call creates the toast; later calls change its text and duration.
        if (toast == null) {
            toast = Toast.makeText(context, message, duration);
        } else {
            toast.setText(message);
            toast.setDuration(duration);
        }
        toast.show();
    }

    // 获取应用上下文
    private static Context getAppContext() {
        return appContext;
    }

}
