/*
 * Answers queries about lock and screen state and briefly wakes the screen, using the
 * KeyguardManager and PowerManager system services. Both query methods return false whenever the
 * context or either service is unavailable. Callers therefore cannot tell a failed lookup from an
 * unlocked or lit device. The class is a lazily created singleton that holds no state.
 */
package com.misanix.tools.call.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

public class DeviceUtils {
    private static abstract class DeviceUtilsHolder{
        private static final DeviceUtils INSTANCE = new DeviceUtils();
    }
    
    public static DeviceUtils getInstance() {
        return DeviceUtilsHolder.INSTANCE;
    }
    
    private DeviceUtils() {
        // 私有构造函数
    }

    /**
     * 检测设备是否处于锁屏状态
     * @param context 上下文（用于获取系统服务）
     * @return true：处于锁屏状态；false：未锁屏
     */
    public boolean isDeviceLocked(Context context) {
        if (context == null) {
            Logger.error("DeviceUtils", "isDeviceLocked: context为空，判断失败");
            return false;
        }

        // 获取系统键盘管理器（核心：判断锁屏）
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // 获取电源管理器（辅助：判断屏幕是否点亮）
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (keyguardManager == null || powerManager == null) {
            Logger.error("DeviceUtils", "isDeviceLocked: 系统服务获取失败");
            return false;
        }

        // The result reflects only the keyguard; PowerManager.isInteractive is read just for the
        // log line.
        boolean isLocked = keyguardManager.isKeyguardLocked();

        // 日志打印（方便调试）
        Logger.debug("DeviceUtils", "isDeviceLocked: isKeyguardLocked=" + isLocked + ", isScreenOn=" + powerManager.isInteractive());
        return isLocked;
    }

    /**
     * 判断屏幕是否息屏
     * @param context 上下文
     * @return true-屏幕熄灭，false-屏幕亮着
     */
    public boolean isScreenOff(Context context) {
        if (context == null) {
            return false;
        }

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Only PowerManager is used below, yet a missing KeyguardManager also produces false.
        if (keyguardManager == null || powerManager == null) {
            return false;
        }

        boolean isScreenOn = powerManager.isInteractive();
        Logger.debug("DeviceUtils", "isScreenOff: isScreenOn=" + isScreenOn);

        return !isScreenOn;
    }

    /**
     * 获取屏幕唤醒锁（用于保持设备唤醒）
     * @param context 上下文
     */
    public void acquireWakeLock(Context context) {
        // 1. 获取电源管理器
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // wakeLock stays null when the power service is missing, and the delayed release below
        // then does nothing.
        PowerManager.WakeLock wakeLock = null;
        // Each call creates and acquires a fresh lock with a 10000 ms timeout, so repeated calls
        // hold separate locks that each expire on their own.
        if (powerManager != null) {
            // 2. 创建唤醒锁（锁级别：屏幕唤醒+亮屏）
            // FULL_WAKE_LOCK：屏幕和键盘全亮；ACQUIRE_CAUSES_WAKEUP：获取时点亮屏幕；ON_AFTER_RELEASE：释放后保持亮屏一段时间
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "CallApp:IncomingCall"
            );
            // 3. 获取锁（设置超时时间，避免一直亮屏耗电）
            wakeLock.acquire(10000); // 10秒超时
        }
        
        // 创建final变量供lambda使用
        final PowerManager.WakeLock finalWakeLock = wakeLock;
        // 4. 10秒后释放唤醒锁（超时后可能已自动释放）
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The acquire timeout and this post both use 10000 ms, so the lock may already be
            // released; checking isHeld avoids calling release on a lock that is no longer held,
            // which would throw.
            if (finalWakeLock != null && finalWakeLock.isHeld()) {
                finalWakeLock.release();
            }
        }, 10000);
    }
}
