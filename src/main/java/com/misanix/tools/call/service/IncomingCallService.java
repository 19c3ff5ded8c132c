/*
 * Started with a CallInfo under "call_info" to present an incoming call. It picks the video or
 * voice call screen from the call type. On Android 10 and later it posts a foreground
 * incoming-call notification and starts the ring tone; on older releases it launches that screen
 * directly. Either way it then wakes the screen if it is off. If the extra is absent or unparcels
 * to null, it only logs an error. An exception on the chosen path falls back to a direct
 * startActivity, whose own failure is logged and swallowed.
 */
package com.misanix.tools.call.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.manager.MediaPlayerManager;
import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.utils.Logger;

/**
 * 来电前台服务
 * 用于处理来电显示逻辑
 */
public class IncomingCallService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("IncomingCallService", "来电前台服务创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("IncomingCallService", "来电前台服务启动，显示前台通知");

        // 从 Intent 中获取 CallInfo
        if (intent != null && intent.hasExtra("call_info")) {
            // The untyped getParcelableExtra is used on every API level here, with no version
            // check.
            CallInfo callInfo = intent.getParcelableExtra("call_info");
            if (callInfo != null) {
                launchCallActivity(callInfo);
            } else {
                Logger.error("IncomingCallService", "call_info为空，无法拉起Activity");
            }
        } else {
            Logger.error("IncomingCallService", "Intent中无call_info，无法拉起Activity");
        }

        // A sticky restart delivers a null intent, which lands in the error branch above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("IncomingCallService", "来电前台服务销毁");
    }

    /**
     * 拉起通话Activity
     */
    private void launchCallActivity(CallInfo callInfo) {
        Intent activityIntent;
        if (callInfo.isVideoType()) {
            activityIntent = new Intent(this, ChatVideoCallActivity.class);
        } else {
            activityIntent = new Intent(this, ChatVoiceCallActivity.class);
        }
        activityIntent.putExtra("call_info", callInfo);
        // NEW_TASK is needed because a Service has no task of its own. CLEAR_TOP with
        // REORDER_TO_FRONT brings an already running call screen forward instead of stacking
        // another. On Android 10 and later this intent is started only by the fallback in the
        // catch block.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        try {
            // On Android 10 and later the call appears through the foreground notification rather
            // than an activity launch. The ring tone plays only when a ring URL is configured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+：以前台服务通知展示来电
                startForeground(20001,
                        NotificationHelper.getInstance().buildIncomingNotification(this, callInfo));
                // 播放铃声
                if (!TextUtils.isEmpty(CallModuleConfig.ringSoundUrl)) {
                    MediaPlayerManager.getInstance().playNetworkMp3(CallModuleConfig.ringSoundUrl, true);
                }
            } else {
                // Android 10以下可以直接启动
                startActivity(activityIntent);
                Logger.debug("IncomingCallService", "直接启动Activity（Android 10以下）");
            }
            // 点亮屏幕
            wakeUpScreen();
        } catch (Exception e) {
            Logger.error("IncomingCallService", "拉起Activity失败: " + e.getMessage());
            // 兜底：直接startActivity
            try {
                startActivity(activityIntent);
            } catch (Exception ex) {
                Logger.error("IncomingCallService", "兜底启动Activity也失败: " + ex.getMessage());
            }
        }
    }

    /**
     * 点亮屏幕（屏幕未亮时）
     */
    private void wakeUpScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A lock is taken only while the screen is not interactive. ACQUIRE_CAUSES_WAKEUP turns
        // the display on, and the lock is freed by its 10000 ms timeout, since nothing here
        // releases it explicitly.
        if (pm != null && !pm.isInteractive()) {
            // 屏幕未亮：点亮屏幕
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "call:speaker::wake_lock");
            wakeLock.acquire(10000); // 10秒后释放
            Logger.debug("IncomingCallService", "点亮屏幕");
        }
    }
}
