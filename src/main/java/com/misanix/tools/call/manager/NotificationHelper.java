/*
 * Keeps one shared instance that creates three notification channels and posts, updates and
 * cancels three notifications. One is the incoming-call alert with answer and decline actions and
 * a full-screen intent. One is an ongoing call-status entry whose text is refreshed with the
 * elapsed time, and one is an ongoing tip that opens a dialog activity. init must run first: it
 * stores the application context and NotificationManager that most methods read, creates the
 * channels, and registers the receiver for the answer, decline and delete actions once. The flags
 * notificationShown and incomingShown record what has been posted, and the start and stop methods
 * also drive the matching foreground services.
 */
package com.misanix.tools.call.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.misanix.tools.call.R;
import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.helper.CallModuleHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.UserInfo;
import com.misanix.tools.call.receiver.CallNotificationReceiver;
import com.misanix.tools.call.service.CallStatusService;
import com.misanix.tools.call.service.IncomingCallService;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.ui.DialogActivity;
import com.misanix.tools.call.utils.ImageLoader;
import com.misanix.tools.call.utils.Logger;

public class NotificationHelper {
    private static final String CALL_STATUS_CHANNEL_ID = "call_status_channel";
    private static final String CALL_TIPS_CHANNEL_ID = "call_tips_channel";

    private static final String INCOMING_CALL_CHANNEL_ID = "incoming_call_channel";
    /**
     * Each notification has its own id, so each cancel call removes only its own entry and
     * re-posting under the same id replaces it in place.
     */
    private static final int NOTIFICATION_ID = 10001;
    private static final int TIPS_NOTIFICATION_ID = 10002;

    private static final int INCOMING_NOTIFICATION_ID = 20001;

    private Context context;
    private NotificationManager notificationManager;
    private CallNotificationReceiver receiver;
    /**
     * Kept from showCallStatus so updateCallStatus can change only the text and re-post the same
     * builder; it is null before that and after stopCallStatus.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set by showCallStatus and cleared by stopCallStatus; updateCallStatus does nothing while it
     * is false.
     */
    private boolean notificationShown = false;
    /**
     * Fallback record used by isIncomingActive below API 23 or when the active-notification list
     * cannot be read.
     */
    private boolean incomingShown = false;

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so every caller
     * shares the one instance created then.
     */
    private static class SingletonHolder {
        private static final NotificationHelper INSTANCE = new NotificationHelper();
    }

    public static NotificationHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        // Storing the application context keeps the singleton from holding on to an activity
        // passed in by a caller.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        createCallStatusChannel();
        createTipsChannel();
        createIncomingChannel();

        // The null check makes repeated init calls register the receiver only once.
        if (receiver == null) {
            receiver = new CallNotificationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.misanix.tools.call.ACTION_ANSWER_CALL");
            filter.addAction("com.misanix.tools.call.ACTION_DECLINE_CALL");
            filter.addAction("com.misanix.tools.call.ACTION_NOTIFICATION_DELETED");

            if (this.context != null) {
                // From API 33 a receiver can be registered as not exported, which keeps broadcasts
                // from other apps from reaching it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.context.registerReceiver(receiver, filter);
                }
            }
        }
    }

    /**
     * Before init the manager is null, so nothing is cancelled, but the log line is still written.
     */
    public void cancelTipsNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(TIPS_NOTIFICATION_ID);
        }
        Logger.debug("NotificationManager", "取消显示新消息通知 - 用于没有授权悬浮窗权限提醒");
    }

    /**
     * Returns silently before init. Start failures are logged and swallowed, so the caller gets no
     * signal.
     */
    public void startCallStatusService(CallInfo callInfo) {
        if (context == null) return;
        
        Intent intent = new Intent(context, CallStatusService.class);
        intent.putExtra("call_info", callInfo);
        try {
        // On API 26+ startForegroundService lets the app start the service while in the
        // background; the service must then call startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
            Logger.debug("NotificationManager", "启动通话状态前台服务成功");
        } catch (Exception e) {
            Logger.error("NotificationManager", "启动通话状态前台服务失败: " + e.getMessage());
        }
    }

    /**
     * High importance allows a heads-up banner. With the sound set to null, the tip alerts only by
     * vibration.
     */
    private void createTipsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "悬浮窗权限申请通知";
            String description = "显示新消息通知（横幅+锁屏）";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CALL_TIPS_CHANNEL_ID, name,
                    importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.setSound(null, null); // 不播放自定义声音
            channel.enableVibration(true);
            // The pattern waits 0 ms, then vibrates 1000 ms, pauses 1000 ms, vibrates 1000 ms and
            // pauses 1000 ms.
            channel.setVibrationPattern(new long[] { 0, 1000, 1000, 1000, 1000 });
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 重要：确保锁屏可见
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(true);
            }
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The argument is used only to read the string resource; the intent and the builder use the
     * stored application context. It does nothing before init. Because the entry is ongoing, the
     * user cannot swipe it away, and only cancelTipsNotification removes it.
     */
    public void showTipsNotification(Context context) {
        if (notificationManager == null) {
            return;
        }

        // 创建点击意图
        Intent intent = new Intent(this.context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared with the incoming-call intents, but Intent equality compares
        // the target class, so DialogActivity gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 构建通知（无标题、不可删除、直接显示文本）
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context,
                CALL_TIPS_CHANNEL_ID)
                .setContentText(context.getString(R.string.dialog_overlay_permission_description))
                .setSmallIcon(R.mipmap.ic_answer)
                .setContentIntent(pendingIntent)
                .setOngoing(true) // 设置为不可删除
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setShowWhen(false); // 不显示时间

        // 显示通知
        notificationManager.notify(TIPS_NOTIFICATION_ID, builder.build());
        Logger.debug("NotificationManager", "显示新消息通知 - 用于没有授权悬浮窗权限提醒");
    }

    /**
     * High importance plus public lock-screen visibility let the incoming call show as a banner
     * and on the lock screen. On API 26+ this channel's sound and vibration take precedence over
     * the values set on the builder.
     */
    private void createIncomingChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "来电通知";
            String description = "显示来电通知（横幅+锁屏）";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(INCOMING_CALL_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            // A non-empty ringSoundUrl wins over the system ringtone. Re-creating an existing
            // channel id updates only its name and description, so the sound chosen at first
            // creation stays in effect.
            Uri soundUri = !TextUtils.isEmpty(CallModuleConfig.ringSoundUrl)
                    ? Uri.parse(CallModuleConfig.ringSoundUrl)
                    : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            channel.setSound(soundUri, android.app.Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[] { 0, 1000, 1000, 1000, 1000 });
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 重要：确保锁屏可见
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(true);
            }
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns true only when a notification with INCOMING_NOTIFICATION_ID is currently posted. On
     * API 23+ the live list decides, so a dismissed or auto-cancelled entry gives false even if
     * incomingShown is still true.
     */
    public boolean isIncomingActive() {
        if (notificationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                android.service.notification.StatusBarNotification[] active = notificationManager
                        .getActiveNotifications();
                for (android.service.notification.StatusBarNotification sbn : active) {
                    if (sbn.getId() == INCOMING_NOTIFICATION_ID) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return incomingShown;
            }
        } else {
            return incomingShown;
        }
    }

    /**
     * Builds the four PendingIntents with request codes 0 to 3, posts the incoming notification
     * itself or through the avatar callback, and returns a Notification built with the default
     * large icon. The CallInfo and its user list must not be null.
     */
    public Notification buildIncomingNotification(Context context, CallInfo callInfo) {
        PendingIntent openCallIntent = buildOpenCallIntent(context, callInfo);
        PendingIntent deleteIntent = buildDeleteIntent(context);
        PendingIntent answerIntent = buildAnswerIntent(context, callInfo);
        PendingIntent declineIntent = buildDeclineIntent(context, callInfo);

        // An empty user list gives a null caller, which leads to the fallback name and no avatar
        // download.
        final UserInfo caller = (callInfo.getUserInfoList().isEmpty()) ? null : callInfo.getUserInfoList().get(0);
        String userName = (caller != null) ? caller.getNickname() : "未知用户";
        // A 25-character nickname becomes its first 20 characters plus an ellipsis, 21 characters
        // in all.
        if (userName != null && userName.length() > 20) {
            userName = userName.substring(0, 20) + "…";
        }

        // For a video call from Alice the text reads "Alice 邀请你视频通话".
        String callType = callInfo.isVideoType() ? "视频" : "语音";
        String contentText = userName + " 邀请你" + callType + "通话";

        Intent activityIntent;
        if (callInfo.isVideoType()) {
            activityIntent = new Intent(context, ChatVideoCallActivity.class);
        } else {
            activityIntent = new Intent(context, ChatVoiceCallActivity.class);
        }
        activityIntent.putExtra("call_info", callInfo);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // This uses the same request code 0 and the same activity class as buildOpenCallIntent.
        // Intent equality ignores extras and flags, so both resolve to one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its call_info extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Mirrors the channel's choice of sound; the builder sound and vibration matter only below
        // API 26, where there are no channels.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (!TextUtils.isEmpty(CallModuleConfig.ringSoundUrl)) {
            ringtoneUri = Uri.parse(CallModuleConfig.ringSoundUrl);
        }

        // Below API 26, PRIORITY_MAX drives the heads-up display. The full-screen intent with
        // highPriority true can open the call screen directly, for example on a locked device.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, INCOMING_CALL_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_answer)
                .setContentTitle("音视频通话")
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(openCallIntent, true)
                .setSound(ringtoneUri)
                .setVibrate(new long[] { 0, 1000, 1000, 1000, 1000 })
                .setAutoCancel(true)
                .setDeleteIntent(deleteIntent)
                .addAction(R.mipmap.ic_answer, "接听", answerIntent)
                .addAction(0, "拒绝", declineIntent);

        // The download may finish later. Its callback re-posts under the same id only if an
        // incoming notification is still active, so a call cancelled meanwhile is not shown again;
        // a null bitmap falls back to the app icon.
        String iconUrl = caller != null ? caller.getAvatarUrl() : null;
        if (iconUrl != null && !iconUrl.isEmpty()) {
            ImageLoader.getInstance().loadBitmap(iconUrl, bitmap -> {
                if (!isIncomingActive())
                    return;
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                } else {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_answer));
                }
                notificationManager.notify(INCOMING_NOTIFICATION_ID, builder.build());
                incomingShown = true;
            });
        } else {
            // Without an avatar URL the notification is posted right away with the app icon.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_answer));
            notificationManager.notify(INCOMING_NOTIFICATION_ID, builder.build());
        }

        // The returned Notification always carries the app icon. incomingShown is set here, before
        // any avatar callback runs.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_answer));
        incomingShown = true;

        return builder.build();
    }

    /**
     * Besides removing the notification, this stops the call-timeout timer, the ringtone player
     * and the incoming-call service. Before init the cancel and stopService steps are skipped, but
     * the timer and the player are still stopped.
     */
    public void cancelIncomingCall() {
        if (notificationManager != null) {
            notificationManager.cancel(INCOMING_NOTIFICATION_ID);
        }
        Logger.debug("NotificationManager", "取消来电通知");
        incomingShown = false;
        CallModuleHelper.getInstance().cancelCallTimeoutTimer();
        MediaPlayerManager.getInstance().stop();

        // 显式停止来电前台服务
        if (context != null) {
            Intent serviceIntent = new Intent(context, IncomingCallService.class);
            context.stopService(serviceIntent);
        }
    }

    /**
     * Default importance with no sound, vibration or badge keeps the call-status entry in the
     * shade without alerting.
     */
    private void createCallStatusChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "通话状态通知";
            String description = "显示通话状态的通知";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CALL_STATUS_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null before init, so callers must check before passing the result to showCallStatus.
     * get(0) needs a non-empty user list, or it throws. Type 2 opens the video activity and any
     * other value opens the voice activity; this intent carries no call_info extra.
     */
    public NotificationCompat.Builder buildCallStatusBuilder(CallInfo callInfo) {
        if (context == null) return null;
        
        int mediaType = callInfo.getType();

        Intent intent;
        if (mediaType == 2) {
            intent = new Intent(context, ChatVideoCallActivity.class);
        } else {
            intent = new Intent(context, ChatVoiceCallActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 4: with the incoming call's code 0 this extra-less intent would replace
        // the call info in that notification's open and full-screen intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 4, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A 15-character nickname becomes its first 12 characters plus an ellipsis.
        String peerUserName = callInfo.getUserInfoList().get(0).getNickname();
        if (peerUserName != null && peerUserName.length() > 12) {
            peerUserName = peerUserName.substring(0, 12) + "…";
        }

        String contentText;
        // Only getCallType() == 1 produces the invitation text; every other value shows the
        // outgoing text.
        if (callInfo.getCallType() == 1) {
            // Here only type 1 reads as a voice call; any other value, including 2, reads as a
            // video call. Bob with type 1 gives "Bob邀请你语音通话".
            String media = (mediaType == 1) ? "语音通话" : "视频通话";
            contentText = peerUserName + "邀请你" + media;
        } else {
            contentText = "呼出中...";
        }

        return new NotificationCompat.Builder(context, CALL_STATUS_CHANNEL_ID)
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.ic_answer)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setShowWhen(false);
    }

    /**
     * Needs init and a non-null builder. The builder is kept so later updates change only the
     * content text.
     */
    public void showCallStatus(NotificationCompat.Builder builder) {
        this.notificationBuilder = builder;
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        notificationShown = true;
    }

    /**
     * Ignored until showCallStatus has run and again after stopCallStatus. For Alice and 01:23 the
     * text becomes "与 Alice 通话中 01:23", and elapsed is shown exactly as passed.
     */
    public void updateCallStatus(String peerUserName, String elapsed) {
        if (notificationShown && notificationBuilder != null && context != null) {
            if (peerUserName != null && peerUserName.length() > 12) {
                peerUserName = peerUserName.substring(0, 12) + "…";
            }
            String contentText = "与 " + peerUserName + " 通话中 " + elapsed;
            notificationBuilder.setContentText(contentText);
            // Re-posting under the same id replaces the entry in place; the status channel has no
            // sound, so each tick stays silent.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * After the reset, updateCallStatus is ignored until showCallStatus runs again.
     */
    public void stopCallStatus() {
        // 取消通知
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        // 停止前台服务
        if (context != null) {
            Intent intent = new Intent(context, CallStatusService.class);
            context.stopService(intent);
        }

        // 重置状态
        notificationShown = false;
        notificationBuilder = null;
    }

    /**
     * Uses the caller's context rather than the stored one, so this works before init. Failures
     * are logged and swallowed, as in startCallStatusService.
     */
    public void startIncomingService(Context context, CallInfo callInfo) {
        Intent intent = new Intent(context, IncomingCallService.class);
        intent.putExtra("call_info", callInfo);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            Logger.debug("NotificationManager", "启动来电前台服务成功");
        } catch (Exception e) {
            Logger.error("NotificationManager", "启动来电前台服务失败: " + e.getMessage());
        }
    }

    /**
     * Used as the full-screen intent. Video calls open the video activity and all others open the
     * voice activity, with the call info attached.
     */
    private PendingIntent buildOpenCallIntent(Context context, CallInfo callInfo) {
        Intent intent;
        if (callInfo.isVideoType()) {
            intent = new Intent(context, ChatVideoCallActivity.class);
        } else {
            intent = new Intent(context, ChatVoiceCallActivity.class);
        }
        intent.putExtra("call_info", callInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The explicit component and package limit delivery to this app's receiver class. Request
     * codes 1 and 2, with their different actions, keep answer and decline as separate
     * PendingIntents, each with its own call_info.
     */
    private PendingIntent buildAnswerIntent(Context context, CallInfo callInfo) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, CallNotificationReceiver.class));
        intent.setAction("com.misanix.tools.call.ACTION_ANSWER_CALL");
        intent.putExtra("call_info", callInfo);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildDeclineIntent(Context context, CallInfo callInfo) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, CallNotificationReceiver.class));
        intent.setAction("com.misanix.tools.call.ACTION_DECLINE_CALL");
        intent.putExtra("call_info", callInfo);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The system sends this when the user dismisses the incoming notification. It carries no
     * call_info, and request code 3 keeps it apart from the other broadcasts.
     */
    private PendingIntent buildDeleteIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, CallNotificationReceiver.class));
        intent.setAction("com.misanix.tools.call.ACTION_NOTIFICATION_DELETED");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
