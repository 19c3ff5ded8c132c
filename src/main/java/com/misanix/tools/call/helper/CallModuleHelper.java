/*
 * Bridges a JS host and the native call screens through one process-wide instance. init copies the
 * settings into CallModuleConfig, prepares the managers with the application context, and watches
 * for the host's entry activity being destroyed. startCall either opens the call screen at once or
 * posts an incoming-call notification guarded by a timeout task. answerCall and stopCall pass
 * requests on to the registered CallModuleObserver. Each request stores its JS callback so the
 * matching send…Result method can reply later through invokeAndKeepAlive, and sendCallStatus
 * reports through the callback given to setCallStatusObserver.
 */
package com.misanix.tools.call.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.manager.MediaPlayerManager;
import com.misanix.tools.call.manager.NetworkStateManager;
import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.CallStatus;
import com.misanix.tools.call.model.CallbackEvent;
import com.misanix.tools.call.model.SettingInfo;
import com.misanix.tools.call.model.UserInfo;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.ui.widgets.AudioCameraPermissionDialog;
import com.misanix.tools.call.ui.widgets.OverlayPermissionDialog;
import com.misanix.tools.call.utils.CallInfoParser;
import com.misanix.tools.call.utils.DelayedTaskManager;
import com.misanix.tools.call.utils.DeviceUtils;
import com.misanix.tools.call.utils.Logger;
import com.misanix.tools.call.utils.PermissionUtils;
import com.misanix.tools.call.utils.ToastUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Arrays;

public class CallModuleHelper {

    // 单例模式实现
    private static abstract class InstanceHolder {
        /**
         * The JVM creates INSTANCE when the holder class is first touched, which happens on the
         * first getInstance call, so creation is lazy and happens only once.
         */
        private static final CallModuleHelper INSTANCE = new CallModuleHelper();
    }

    public static CallModuleHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * When this is null, answerCall and stopCall log an error and return false.
     */
    private CallModuleObserver callModuleObserver;

    public void setCallModuleObserver(CallModuleObserver observer) {
        this.callModuleObserver = observer;
    }

    /**
     * The timeout task is posted under this key in startCall and removed by it in
     * cancelCallTimeoutTimer.
     */
    private final String timeoutTaskKey = "call_timeout_notification";

    /**
     * Kept so a later init can unregister the callback it registered earlier.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private CallModuleHelper() {
    }

    /**
     * If data is null, every config default is kept, and any key that is absent leaves its value
     * unchanged. The method returns false only when something throws. A later call replaces the
     * lifecycle callback that an earlier one registered on the Application.
     */
    public boolean init(Context context, JSONObject data) {
        try {
            Logger.info("CallModuleHelper", "SDK version: 1.0 2026-07-07 11:57:22");
            if (data != null) {
                // A missing key yields null from these getters, and the null checks below then
                // leave that setting alone.
                Boolean enableDebugLog = data.getBoolean("enableDebugLog");
                Integer callTimeout = data.getInteger("callTimeout");
                String callRingSound = data.getString("callRingSound");
                String callEndSound = data.getString("callEndSound");
                //异常情况处理
                if (enableDebugLog != null) {
                    CallModuleConfig.enableDebugLog = enableDebugLog;
                    Logger.enabled = enableDebugLog;
                }
                if (callTimeout != null) {
                    // Values under 10 are raised to 10: 5 becomes 10 and 60 stays 60.
                    CallModuleConfig.callTimeout = Math.max(10, callTimeout);
                }
                if (callRingSound != null) {
                    CallModuleConfig.ringSoundUrl = callRingSound;
                }
                if (callEndSound != null) {
                    CallModuleConfig.callEndSoundUrl = callEndSound;
                }
            }
            Logger.info("CallModuleHelper", "handleInit: " + data);
            // 初始化网络监听（使用 Application context 避免内存泄漏）
            Application application = (Application) context.getApplicationContext();
            NetworkStateManager.getInstance().init(application);
            MediaPlayerManager.getInstance().init(application);
            NotificationHelper.getInstance().init(application);
            // 初始化 Toast 工具类
            ToastUtils.init(application);
            // 注册 Activity 生命周期回调
            if (lifecycleCallbacks != null) {
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    String name = activity.getClass().getName();
                    Logger.info("CallModuleHelper", "onActivityDestroyed: " + name);
                    // Only destroying the host's entry activity triggers the stop; other
                    // activities are only logged.
                    if (name.equals("io.dcloud.PandoraEntryActivity")) {
                        Logger.error("CallModuleHelper", "onActivityDestroyed: io.dcloud.PandoraEntryActivity uni-app 主页面被异常关闭，主动结束通话");
                        // With a null callback, stopCall stores null as stopCallCallback, so a
                        // later sendStopCallResult returns false.
                        stopCall(null);
                    }
                }
            };
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable("CallModuleHelper", "handleInit error", e);
            return false;
        }
    }

    /**
     * 设置通话状态回调
     */
    private UniJSCallback callStatusCallback;

    /**
     * A null argument leaves any callback already stored in place.
     */
    public boolean setCallStatusObserver(UniJSCallback onCallStatusChanged) {
        Logger.info("CallModuleHelper", "setCallStatusObserver-" + onCallStatusChanged);
        if (onCallStatusChanged == null) {
            return false;
        }
        this.callStatusCallback = onCallStatusChanged;
        return true;
    }

    private UniJSCallback startCallCallback;

    public boolean sendStartCallResult(CallbackEvent callbackEvent) {
        Logger.info("CallModuleHelper", "sendStartCallResult-" + callbackEvent.toJson());
        // Returns false until startCall has stored a callback. invokeAndKeepAlive keeps that
        // callback usable for later replies.
        if (startCallCallback != null) {
            startCallCallback.invokeAndKeepAlive(callbackEvent.toJson());
            return true;
        }
        return false;
    }


    private UniJSCallback stopCallCallback;

    public boolean sendStopCallResult(CallbackEvent callbackEvent) {
        Logger.info("CallModuleHelper", "sendStopCallResult-" + callbackEvent.toJson());
        if (stopCallCallback != null) {
            stopCallCallback.invokeAndKeepAlive(callbackEvent.toJson());
            return true;
        }
        return false;
    }

    /**
     * 更新设置
     */
    public boolean updateSetting(JSONObject data) {
        if (data == null) {
            return false;
        }
        try {
            SettingInfo settingInfo = CallInfoParser.parseSettingInfo(data);
            Logger.info("CallModuleHelper", "handleUpdateSetting: " + settingInfo);
            // Unlike init, both values are set whether or not the keys were present, as parsed by
            // CallInfoParser; the timeout gets the same clamp to at least 10.
            Logger.enabled = settingInfo.isEnableDebugLog();
            CallModuleConfig.callTimeout = Math.max(10, settingInfo.getCallTimeout());
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable("CallModuleHelper", "handleUpdateSetting error", e);
            return false;
        }
    }


    /**
     * 发送通话状态
     */
    public boolean sendCallStatus(CallStatus callStatus) {
        Logger.info("CallModuleHelper", "sendCallStatus-" + callStatus.toJson());
        if (callStatusCallback != null) {
            callStatusCallback.invokeAndKeepAlive(callStatus.toJson());
            return true;
        }
        return false;
    }


    /**
     * 拨打电话
     */
    public boolean startCall(Activity activity, JSONObject data, UniJSCallback onResultCallback) {
        Logger.info("CallModuleHelper", "handleStartCall-" + data + "-" + onResultCallback);
        // Stored before parsing so a parse failure can still report 1001 through this callback.
        this.startCallCallback = onResultCallback;
        try {
            CallInfo callInfo = CallInfoParser.parseCallInfo(data);
            // This path cancels any pending incoming notification and starts no timeout task.
            if (callInfo.isOpenPage()) {
                Intent intent = new Intent(activity, callInfo.isVoiceType() ? ChatVoiceCallActivity.class : ChatVideoCallActivity.class);
                intent.putExtra("call_info", callInfo);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                NotificationHelper.getInstance().cancelIncomingCall();
            } else {
                // If the channel cannot show notifications, the method reports 1002 and status 6
                // and returns before any service or timer is started.
                if (!PermissionUtils.canShowNotification(activity, "incoming_call_channel")) {
                    sendStartCallResult(new CallbackEvent(1002));
                    sendCallStatus(new CallStatus(6));
                    return false;
                }
                NotificationHelper.getInstance().startIncomingService(activity, callInfo);
                //开始超时定时器
                DelayedTaskManager.getInstance().postDelayedTask(timeoutTaskKey, () -> {
                    Logger.info("CallModuleHelper", "呼叫超时（" + CallModuleConfig.callTimeout + "秒）" + "，自动挂断");
                    NotificationHelper.getInstance().cancelIncomingCall();
                    sendCallStatus(new CallStatus(5));
                }, CallModuleConfig.callTimeout * 1000L);
                // Only on a locked device is a wake lock taken and the call screen launched as
                // well, with CLEAR_TOP and REORDER_TO_FRONT added to NEW_TASK.
                if (DeviceUtils.getInstance().isDeviceLocked(activity)) {
                    //休眠 拉起页面
                    DeviceUtils.getInstance().acquireWakeLock(activity);
                    Intent intent = new Intent(activity, callInfo.isVoiceType() ? ChatVoiceCallActivity.class : ChatVideoCallActivity.class);
                    intent.putExtra("call_info", callInfo);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }

            }
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable("CallModuleHelper", "handleStartCall error", e);
            sendStartCallResult(new CallbackEvent(1001));
            sendCallStatus(new CallStatus(6));
            return false;
        }
    }

    /**
     * 取消超时定时器
     */
    public void cancelCallTimeoutTimer() {
        Logger.info("CallModuleHelper", "取消呼叫超时定时器");
        DelayedTaskManager.getInstance().cancelTask(timeoutTaskKey);
    }

    /**
     * 接听
     */
    private UniJSCallback answerCallCallback;

    /**
     * The data is parsed before the observer check, so malformed data fails even when a call is in
     * progress.
     */
    public boolean answerCall(JSONObject data, UniJSCallback onResultCallback) {
        Logger.info("CallModuleHelper", "handleAnswerCall-" + data + "-" + onResultCallback);
        try {
            UserInfo userInfo = CallInfoParser.parseUserInfo(data);
            if (callModuleObserver != null) {
                // The callback is kept only when an observer exists to act on the answer.
                this.answerCallCallback = onResultCallback;
                callModuleObserver.onAnswerCall(userInfo);
                return true;
            } else {
                Logger.error("CallModuleHelper", "callModuleObserver is null, may be not in call");
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("CallModuleHelper", "handleAnswerCall error", e);
        }
        return false;
    }

    /**
     * 发送接听结果
     */
    public boolean sendAnswerCallResult(CallbackEvent callbackEvent) {
        Logger.info("CallModuleHelper", "sendAnswerCallResult-" + callbackEvent.toJson());
        if (answerCallCallback != null) {
            answerCallCallback.invokeAndKeepAlive(callbackEvent.toJson());
            return true;
        }
        return false;
    }

    /**
     * 停止通话
     */
    public boolean stopCall(UniJSCallback onResultCallback) {
        Logger.info("CallModuleHelper", "handleStopCall-" + onResultCallback);
        try {
            //不管是什么状态，先取消来电通知
            NotificationHelper.getInstance().cancelIncomingCall();
            if (callModuleObserver != null) {
                this.stopCallCallback = onResultCallback;
                callModuleObserver.onCallStop();
                return true;
            } else {
                Logger.error("CallModuleHelper", "callModuleObserver is null, may be not in call");
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("CallModuleHelper", "handleStopCall error", e);
        }
        return false;
    }

    /**
     * isVideo is unboxed in the branches below, so it must not be null.
     */
    public Boolean checkPermission(Activity activity, Boolean isVideo) {
        Logger.info("CallModuleHelper", "handleCheckPermission isVideo " + isVideo);
        // Overlay permission comes first: without it the dialog is shown, no runtime request is
        // made, and the method returns false.
        boolean hasOverlay = PermissionUtils.canDrawOverlays(activity);
        Logger.info("CallModuleHelper", "是否有悬浮窗权限：" + hasOverlay);
        if (!hasOverlay) {
            new OverlayPermissionDialog(activity).show();
        } else {
            boolean result = false;
            // Video needs camera and audio; voice needs audio only.
            if (isVideo) {
                // 视频通话权限检查
                result = PermissionUtils.hasCameraAndAudio(activity);
            } else {
                // 语音通话权限检查
                result = PermissionUtils.hasAudioPermission(activity);
            }
            if (!result) {
                // 缺少权限，获取缺少的权限列表
                String[] missingPermissions;
                if (isVideo) {
                    missingPermissions = PermissionUtils.getMissingCallPermissions(activity);
                } else {
                    missingPermissions = PermissionUtils.getMissingAudioPermissions(activity);
                }
                Logger.info("CallModuleHelper", "missingPermissions: " + Arrays.toString(missingPermissions));
                // 动态权限请求
                if (missingPermissions.length > 0) {
                    ActivityCompat.requestPermissions(activity, missingPermissions, 1001);
                }
            }
            return result;
        }
        return false;
    }

    /**
     * The dialog is built for the activity passed in on each call, so no earlier activity is kept
     * or shown on.
     */
    public void showAudioCameraPermissionDialog(Activity activity) {
        Logger.info("CallModuleHelper", "showAudioCameraPermissionDialog");
        AudioCameraPermissionDialog audioCameraPermissionDialog = new AudioCameraPermissionDialog(activity);
        // Both listener callbacks only log; any further handling is left to the dialog.
        audioCameraPermissionDialog.setListener(new AudioCameraPermissionDialog.PermissionDialogListener() {
            @Override
            public void onGoSettings() {
                Logger.info("CallModuleHelper", "AudioCameraPermission 跳转到应用详情页");
            }

            @Override
            public void onDismiss() {
                Logger.info("CallModuleHelper", "AudioCameraPermission 权限引导弹框已关闭");
            }
        });
        audioCameraPermissionDialog.show();
    }

}
