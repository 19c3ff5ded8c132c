/*
 * Handles the buttons on the incoming-call notification. Answer cancels the notification and opens
 * the voice or video call screen, chosen by the call type. Decline cancels the notification.
 * Swiping the notification away cancels it and stops MediaPlayerManager playback. Answer and
 * decline need a CallInfo under the "call_info" extra; if it is missing, the receiver logs an
 * error and stops.
 */
package com.misanix.tools.call.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misanix.tools.call.manager.MediaPlayerManager;
import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.utils.Logger;

/**
 * 通知栏按钮操作接收器
 */
public class CallNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "CallNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "action = " + action);

        // Comparing with the constant string first means a null action matches no branch and does
        // nothing.
        if ("com.misanix.tools.call.ACTION_ANSWER_CALL".equals(action)) {
            // 接听电话
            CallInfo callInfo = intent.getParcelableExtra("call_info");
            // Without CallInfo there is no type to choose a screen from, so the receiver returns
            // after logging.
            if (callInfo == null) {
                Logger.error(TAG, "callInfo is null");
                return;
            }
            Logger.debug(TAG, "接听通话");
            // 取消通知并启动通话界面
            startCallActivity(context, callInfo);

        } else if ("com.misanix.tools.call.ACTION_DECLINE_CALL".equals(action)) {
            // 拒绝电话
            CallInfo callInfo = intent.getParcelableExtra("call_info");
            if (callInfo == null) {
                Logger.error(TAG, "callInfo is null");
                return;
            }
            Logger.debug(TAG, "拒绝通话");
            // 拒绝通话并取消通知
            rejectCall(context, callInfo);

        } else if ("com.misanix.tools.call.ACTION_NOTIFICATION_DELETED".equals(action)) {
            // 滑动删除通知
            Logger.debug(TAG, "移除通知");
            // Only the swipe-away path stops media playback here; answer and decline just cancel
            // the notification.
            NotificationHelper.getInstance().cancelIncomingCall();
            MediaPlayerManager.getInstance().stop();
        }
    }

    /**
     * 启动呼叫界面
     *
     * @param context  上下文
     * @param callInfo 呼叫信息
     */
    private void startCallActivity(Context context, CallInfo callInfo) {
        // 取消来电通知
        NotificationHelper.getInstance().cancelIncomingCall();
        Intent callIntent;
        // 类型 2、4 为视频通话
        if (callInfo.getType()==2
                || callInfo.getType()==4) {
            callIntent = new Intent(context, ChatVideoCallActivity.class);
        } else {
            callIntent = new Intent(context, ChatVoiceCallActivity.class);
        }
        callIntent.putExtra("call_info", callInfo);
        // NEW_TASK is needed because a receiver's context is not an Activity. CLEAR_TOP reuses an
        // existing instance of the target activity and clears the activities above it.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(callIntent);
    }

    /**
     * 拒绝通话
     *
     * @param context  上下文
     * @param callInfo 呼叫信息
     */
    private void rejectCall(Context context, CallInfo callInfo) {
        // 取消来电通知
        NotificationHelper.getInstance().cancelIncomingCall();
        Logger.debug(TAG, "拒绝通话，需要通知对端");
    }
}
