/*
 * Reports the state of camera, microphone, overlay and notification permissions and opens the
 * matching system settings screens. Notification checks branch on API level: the runtime
 * permission from API 33, app-wide enablement below that, and per-channel importance and
 * lock-screen visibility from API 26. canShowNotification chains four of these checks, so changing
 * any one check's default changes its result. All methods are static and keep no state.
 */
package com.misanix.tools.call.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限工具类
 * 用于检查应用权限状态
 */
public abstract class PermissionUtils {
    
    /**
     * 获取缺失的摄像头和麦克风权限列表
     * @param context 上下文
     * @return 缺失的权限数组
     */
    public static String[] getMissingCallPermissions(Context context) {
        // Order is camera, then microphone; an empty array means both are granted.
        List<String> missingPermissions = new ArrayList<>();
        
        if (!hasCameraPermission(context)) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        
        if (!hasAudioPermission(context)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        
        return missingPermissions.toArray(new String[0]);
    }

    /**
     * 获取缺失的麦克风权限列表
     * @param context 上下文
     * @return 缺失的权限数组
     */
    public static String[] getMissingAudioPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();
        
        if (!hasAudioPermission(context)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        
        return missingPermissions.toArray(new String[0]);
    }
    
    /**
     * 检查摄像头权限
     * @param context 上下文
     * @return true 表示有权限
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) 
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 检查和通知权限
     * @param context 上下文
     * @return true 表示有权限
     */
    public static boolean areNotificationsEnabled(Context context) {
        // From API 33 notifications need the POST_NOTIFICATIONS runtime permission; earlier
        // versions only have the app-level on/off toggle that NotificationManagerCompat reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) 
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }
    
    /**
     * 检查悬浮窗权限
     * @param context 上下文
     * @return true 表示有权限
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // API 23以下默认为true
        }
        return Settings.canDrawOverlays(context);
    }
    
    /**
     * 检查麦克风权限
     * @param context 上下文
     * @return true 表示有权限
     */
    public static boolean hasAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) 
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 检查摄像头和麦克风权限（视频通话场景）
     * @param context 上下文
     * @return true 表示两个权限都有
     */
    public static boolean hasCameraAndAudio(Context context) {
        // Short-circuits: the microphone is not checked when the camera permission is missing.
        return hasCameraPermission(context) && hasAudioPermission(context);
    }

    public static boolean isLockScreenNotificationEnabled(Context context,String channelId) {
        // 首先检查基础通知权限
        if (!PermissionUtils.areNotificationsEnabled(context)) {
            Logger.debug("PermissionUtils", "通知权限未开启");
            return false; // 基础通知都没开，锁屏通知肯定不开
        }

         // From API 26 lock-screen display is a channel property: only VISIBILITY_SECRET counts as
         // hidden, so PRIVATE and PUBLIC both return true.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return false;
                }
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel != null) {
                    int lockscreenVisibility = channel.getLockscreenVisibility();
                    return lockscreenVisibility != Notification.VISIBILITY_SECRET;
                }
                // 渠道不存在时视为开启
                return true;
            } catch (Exception e) {
                // A failure here reports false, while the same kind of failure in isChannelEnabled
                // reports true.
                e.printStackTrace();
                Logger.error("PermissionUtils", "检查锁屏通知失败: " + e.getMessage());
                return false;
            }
        }

         // Below API 26 the device-wide secure setting decides, not any channel.
         return isLockScreenNotificationShown(context);
    }

    private static boolean isLockScreenNotificationShown(Context context) {
        // 读取系统锁屏通知设置
        try {
            // A missing setting defaults to 1 and reads as shown; any other value, such as 0,
            // means hidden.
            int showOnGlobal = Settings.Secure.getInt(context.getContentResolver(), "lock_screen_show_notifications", 1);
            Logger.debug("PermissionUtils", "lock_screen_show_notifications: " + showOnGlobal);
            return showOnGlobal == 1;
        } catch (Exception e) {
            e.printStackTrace();
            // 无法确定时，假设开启（用户可以在设置里确认）
            return true;
        }
    }

    
    /**
     * 打开应用设置页面
     * @param context 上下文
     */
    public static void openAppSettings(Context context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such
            // as the application or a service.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The toast is shown only after the settings activity starts without throwing.
            context.startActivity(intent);
            
            // 显示提示信息
            ToastUtils.showLong("请手动授予摄像头和麦克风权限");
            
        } catch (Exception e) {
            // 如果以上方法都失败，打开设置首页
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 打开应用通知设置页面，用户可以手动开启通知权限
     */
    public static void openNotificationSettings(Context context) {
        try {
            Intent intent;
            // API 26 added a per-app notification screen keyed by EXTRA_APP_PACKAGE; older
            // versions open the app details page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                // Reached only when both the targeted screen and the general settings screen fail
                // to start.
                Toast.makeText(context, "无法打开设置页面", Toast.LENGTH_SHORT).show();
            }
        }
    }

     /**
     * 检查渠道是否开启
     */
    public static boolean isChannelEnabled(Context context,String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Channels do not exist before API 26, so the app-wide notification state is used
            // instead.
            return PermissionUtils.areNotificationsEnabled(context);
        }
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = nm.getNotificationChannel(channelId);
                if (channel != null) {
                    // IMPORTANCE_NONE marks a blocked channel; any other importance, even MIN,
                    // counts as enabled.
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing channel, a null manager or an exception all end here and count as enabled.
        return true; // 如果检测不到，假设开启
    }

     /**
     * 判断是否支持悬浮通知（通知以悬浮窗或横幅形式展示）
     * API 26+：重要性 >= HIGH (4)
     * API 26以下：直接返回 true
     * @param context 上下文
     * @return true 表示支持悬浮通知，false 表示不支持
     */
    public static boolean isHeadsUpEnabled(Context context,String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    NotificationChannel channel = nm.getNotificationChannel(channelId);
                    if (channel != null) {
                        // IMPORTANCE_HIGH is 4, so a channel at DEFAULT (3) returns false.
                        int importance = channel.getImportance();
                        Logger.debug("PermissionUtils", "isHeadsUpNotificationEnabled importance: " + importance);
                        // HIGH 或者 CRITICAL 才支持悬浮
                        return importance >= NotificationManager.IMPORTANCE_HIGH;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unlike isChannelEnabled, a missing channel or an error counts as disabled here.
            return false; // 默认浮动禁用
        }
        return true;
    }


    /**
     * Checks run in order and stop at the first failure. On API 26+ a channel id that has not been
     * created passes the channel and lock-screen checks but fails isHeadsUpEnabled. The result
     * stays false until the channel exists with HIGH importance or above.
     */
    public static boolean canShowNotification(Context context,String channelId) {
        if (!PermissionUtils.areNotificationsEnabled(context)) {
            return false;
        }
        if (!PermissionUtils.isChannelEnabled(context,channelId)) {
            return false;
        }
        if (!PermissionUtils.isLockScreenNotificationEnabled(context,channelId)) {
            return false;
        }
        if (!PermissionUtils.isHeadsUpEnabled(context,channelId)) {
            return false;
        }
        return true;
    }

  
}
