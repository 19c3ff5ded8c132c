/*
 * Shared base for the voice and video call screens. onCreate sets lock-screen and wake window
 * flags and reads the CallInfo, finishing at once if it is invalid. It then binds views, registers
 * as module observer and network listener, arms a no-answer timeout, registers a screen receiver,
 * and either initialises RTC or asks for missing permissions. Leaving the screen normally
 * minimises the call into a floating window, which needs the overlay permission; permissionPending
 * and hungUp gate that path. onDestroy undoes the registrations and releases the shared managers.
 */
package com.misanix.tools.call.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;

import com.misanix.tools.call.R;
import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.helper.CallModuleHelper;
import com.misanix.tools.call.helper.CallModuleObserver;
import com.misanix.tools.call.manager.AudioSwitchManager;
import com.misanix.tools.call.manager.FloatWindowManager;
import com.misanix.tools.call.manager.MediaPlayerManager;
import com.misanix.tools.call.manager.NetworkStateManager;
import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.CallStatus;
import com.misanix.tools.call.model.CallbackEvent;
import com.misanix.tools.call.receiver.ScreenStateReceiver;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.ui.widgets.AudioCameraPermissionDialog;
import com.misanix.tools.call.ui.widgets.AudioRoutePopup;
import com.misanix.tools.call.ui.widgets.OverlayPermissionDialog;
import com.misanix.tools.call.utils.DelayedTaskManager;
import com.misanix.tools.call.utils.DeviceUtils;
import com.misanix.tools.call.utils.ImageLoader;
import com.misanix.tools.call.utils.Logger;
import com.misanix.tools.call.utils.PermissionUtils;
import com.misanix.tools.call.utils.TimeFormatter;
import com.misanix.tools.call.utils.ToastUtils;

import java.util.Arrays;

/**
 * onClick and the observer, network and audio-route callbacks are not implemented here, so
 * concrete subclasses supply them along with getLayoutResId and initRtc.
 */
public abstract class BaseActivity extends Activity implements
        View.OnClickListener,
        CallModuleObserver,
        NetworkStateManager.NetworkStateListener,
        AudioSwitchManager.AudioRouteListener {

    /**
     * Never set in this class; showFloatWindow reads it to choose between the elapsed duration and
     * the waiting-for-answer text.
     */
    protected boolean isConnected; // 是否已接通
    protected CallInfo callInfo; // 通话数据
    /**
     * Reused object that handleHangUp and switchAudioRoute update and send through
     * CallModuleHelper. Both dereference it, so it must be set before either runs.
     */
    protected CallStatus callStatus; // 状态信息
    /**
     * Set when the call is being torn down, by handleHangUp or by dismissing the permission guide.
     * Afterwards handleHangUp does nothing and showFloatWindow returns early.
     */
    protected boolean hungUp = false; // 是否已经调用过hangUp
    /**
     * Set in onPause and cleared in onResume, so onResume hides the floating window only after a
     * real pause.
     */
    protected boolean inBackground = false;

    //是否有权限弹窗或者去系统设置正在进行中（用于让 onPause 不要自动填充正在进行的通话）
    protected boolean permissionPending = false;
    /**
     * Created only after parseCallInfo succeeds, so it stays null when onCreate bails out early.
     * The call timer posts on it, and onDestroy clears all its callbacks.
     */
    protected Handler handler;

    private ScreenStateReceiver screenStateReceiver;
    //通话时长相关
    private int elapsedSeconds = 0;
    /**
     * Keeps startCallTimer from starting twice. Once stopCallTimer clears it, a tick already
     * queued exits without rescheduling.
     */
    private boolean isTiming = false;
    private TextView durationText;

    //用于显示悬浮窗时，展示用
    protected String primaryStreamId;
    /**
     * updateFloatStreams stores both ids so a floating window shown later renders the same
     * streams; they are null until the first update.
     */
    protected String secondaryStreamId;

    // 音频路由菜单
    protected LinearLayout speakerMenuLayout;
    protected ImageView speakerMenuIcon;
    protected TextView speakerMenuText;

    private AudioCameraPermissionDialog audioCameraPermissionDialog;
    private OverlayPermissionDialog overlayPermissionDialog;

    /**
     * Created lazily by showRoutePopup together with AudioSwitchManager setup; null means that
     * setup has not happened yet.
     */
    protected AudioRoutePopup routePopup;

    //呼叫超时任务的key，超时自动挂断
    private final String timeoutTaskKey = "call_timeout_activity";

    //用于更新通话时长
    private Runnable callTimerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window and lock-screen flags are applied before the layout is set and before the call
        // data is checked.
        setupWindowFlags();
        setContentView(getLayoutResId());

        // 取消来电通知
        NotificationHelper.getInstance().cancelIncomingCall();

        // On invalid data parseCallInfo has already reported the failure and finished the task.
        // The rest of setup is skipped, so the handler, back callback, receiver and timeout are
        // never created.
        if (!parseCallInfo()) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());

        registerBackCallback();

        bindViews(callInfo);

        // Makes this activity the module's callback target; onDestroy resets it to null.
        CallModuleHelper.getInstance().setCallModuleObserver(this);

        //设置网络监听
        NetworkStateManager.getInstance().startListening();
        NetworkStateManager.getInstance().addListener(this);

        //开始超时定时器
        startTimeoutTimer();

        //注册屏幕广播接收器
        registerScreenReceiver();

        //检查权限并初始化RTC
        checkPermissionsAndInit();
    }

    protected abstract int getLayoutResId();

    /**
     * Called directly from checkPermissionsAndInit once the needed permissions are present. That
     * happens in onCreate or after a full grant in onRequestPermissionsResult.
     */
    protected abstract void initRtc();
    /**
     * 检查必需权限，初始化RTC
     */
    private void checkPermissionsAndInit() {
        // 根据实际场景检测必要权限
        boolean isVoiceOnly = callInfo.isVoiceType();
        // Voice calls need only audio; any other call type needs camera and audio. Example: a
        // video call with audio granted but camera denied gives false, and the request covers what
        // getMissingCallPermissions reports.
        boolean hasCallPerms = (isVoiceOnly && PermissionUtils.hasAudioPermission(this)) ||
                (!isVoiceOnly && PermissionUtils.hasCameraAndAudio(this));
        //有权限
        if (hasCallPerms) {
            Logger.info("BaseActivity", "权限已有，初始化 RTC");
            initRtc();
        //没有权限
        } else {
            Logger.info("BaseActivity", "权限缺失，请求权限");
            permissionPending = true;
            String[] missingPermissions = isVoiceOnly ? PermissionUtils.getMissingAudioPermissions(this) : PermissionUtils.getMissingCallPermissions(this);
            Logger.info("BaseActivity", "missingPermissions: " + Arrays.toString(missingPermissions));
            // With an empty missing list no request is made, and permissionPending stays set.
            if (missingPermissions.length > 0) {
                // Request code 1001 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this,
                        missingPermissions,
                        1001);
            }
        }
    }

    private void registerScreenReceiver() {
        //注册屏幕广播接收器
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);       // 屏幕关闭/熄灭
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);        // 屏幕点亮（唤醒）
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);     // 锁屏被解锁
            registerReceiver(screenStateReceiver, screenFilter);
        }
    }

    @Override
    public void onBackPressed() {
        // 不调用 super.onBackPressed()，禁止 Activity 自行处理返回
        // 统一由 handleBackPressed() 处理（返回不关闭页面）
        handleBackPressed();
    }

    private void registerBackCallback() {
        //用 Android 13+原生 API 拦截返回键
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later this callback handles back gestures, so both back paths
            // reach handleBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBackPressed
            );
        }
    }

    /**
     * Back never closes the screen. By default it only tries to minimise into the floating window,
     * which showFloatWindow may decline.
     */
    protected void handleBackPressed() {
        Logger.info("BaseActivity", "handleBackPressed: 返回键被按下");
        showFloatWindow();
    }

    private void setupWindowFlags() {
        Window window = getWindow();
        //设置状态栏沉浸式
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // The layout draws edge to edge behind the system bars, so it must handle insets itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Android 8.1+：直接设置Activity属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);   // 允许在锁屏界面之上显示
            setTurnScreenOn(true);     // 来电时自动点亮屏幕
        } else {
            // Android 8.0及以下：通过Window Flags设置
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED          // 允许在锁屏之上显示
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        //唤醒屏幕
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE keeps it on
        // briefly after the release that follows right away, so the 10 second timeout is only an
        // upper bound.
        if (powerManager != null) {
            //唤醒屏幕
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "CallApp:IncomingCall");
            wakeLock.acquire(10 * 1000L); // 10秒自动释放
            //释放屏幕锁
            wakeLock.release();
        }

        // 解除键盘锁并保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Keeps the display on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reads the CallInfo from the "call_info" extra, using the typed overload on Android 13 and
     * later. A missing bundle, a null CallInfo or an empty user list all count as invalid. In that
     * case it reports result event 1005 and status 4, finishes the task and returns false. For a
     * valid call it starts the looping ring tone when the call type is 1 and a URL is set, starts
     * the call-status service and returns true.
     */
    protected boolean parseCallInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                callInfo = bundle.getParcelable("call_info", CallInfo.class);
            } else {
                callInfo = bundle.getParcelable("call_info");
            }
        }
        //如果callInfo为空，显示吐司并结束页面
        if (callInfo == null || callInfo.getUserInfoList().isEmpty()) {
            ToastUtils.showShort("数据异常");
            CallModuleHelper.getInstance().sendStartCallResult(new CallbackEvent(1005));
            CallModuleHelper.getInstance().sendCallStatus(new CallStatus(4));
            finishAndRemoveTask();
            return false;
        }

        if (callInfo.getCallType() == 1 && !TextUtils.isEmpty(CallModuleConfig.ringSoundUrl)) {
            //播放铃声
            Logger.info("BaseActivity", "开始播放铃声");
            MediaPlayerManager.getInstance().playNetworkMp3(CallModuleConfig.ringSoundUrl, true);
        }
        //显示前台通知(显示通话状态)
        NotificationHelper.getInstance().startCallStatusService(callInfo);
        return true;
    }

    /**
     * Does only one-time setup. It initialises AudioSwitchManager for the call type, registers
     * this activity as route listener and sends the popup's choices to switchAudioRoute; later
     * calls do nothing.
     */
    protected void showRoutePopup() {
        if (routePopup == null) {
            AudioSwitchManager.getInstance().init(this, callInfo.isVideoType());
            AudioSwitchManager.getInstance().setRouteListener(this);
            routePopup = new AudioRoutePopup();
            routePopup.setListener(this::switchAudioRoute);
        }
    }

    /**
     * onCreate may have returned before creating the receiver or handler, so those steps check for
     * null. Teardown stops the timer, clears pending callbacks, closes dialogs and the floating
     * window, and cancels the timeout. It then releases the audio, network, notification, media
     * and RTC singletons.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("BaseActivity", "onDestroy");

        // 移除广播接收器
        if (screenStateReceiver != null) {
            unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }

        // stopCallTimer also stops the call-status notification.
        stopCallTimer();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (overlayPermissionDialog != null) {
            overlayPermissionDialog.dismiss();
        }
        if (audioCameraPermissionDialog != null) {
            audioCameraPermissionDialog.dismiss();
        }

        dismissFloatWindow();

        cancelTimeoutTimer();

        ImageLoader.getInstance().clearCache();

        routePopup = null;
        AudioSwitchManager.getInstance().release();

        NetworkStateManager.getInstance().stopListening();
        NetworkStateManager.getInstance().removeListener(this);

        // Stops module callbacks from reaching this destroyed activity.
        CallModuleHelper.getInstance().setCallModuleObserver(null);


        NotificationHelper.getInstance().cancelIncomingCall();
        NotificationHelper.getInstance().cancelTipsNotification();
        MediaPlayerManager.getInstance().stop();

        //退出悬浮窗
        FloatWindowManager.getInstance().hide();

        WebrtcManager.getInstance().release();
    }

    /**
     * Acts only on a resume that follows onPause. A pending permission flow counts as finished,
     * and the tips notification is cancelled once overlay permission exists. The floating window
     * is hidden because the call screen is visible again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("BaseActivity", "onResume: 回到前台");
        if (inBackground) {
            inBackground = false;
            if (permissionPending) {
                permissionPending = false;
                //有悬浮窗权限时取消tips通知
                if (PermissionUtils.canDrawOverlays(this)) {
                    NotificationHelper.getInstance().cancelTipsNotification();
                }
            }
            dismissFloatWindow();
        }
    }

    /**
     * Decides what leaving the screen means, in order. With the permission guide up, the call
     * ends. With the overlay dialog up or a permission flow pending, nothing happens. Without
     * overlay permission it shows a toast and a tips notification. Otherwise it minimises into the
     * floating window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("BaseActivity", "onPause: 进入后台");
        inBackground = true;
        //如果权限弹窗正在显示，直接挂断
        if (audioCameraPermissionDialog != null && audioCameraPermissionDialog.isShowing()) {
            // Leaving the screen while the permission guide is up ends the call by dismissing the
            // guide, whose listener reports 1003 and status 4 once (onDestroy's dismiss then finds
            // it closed).
            audioCameraPermissionDialog.dismiss();
            return;
        }
        //悬浮窗权限弹窗正在显示时不处理
        if (overlayPermissionDialog != null && overlayPermissionDialog.isShowing()) {
            return;
        } else if (permissionPending) {
            //正在请求权限中，不处理
            return;
        }
        //没有悬浮窗权限
        if (!PermissionUtils.canDrawOverlays(this)) {
            ToastUtils.showShort("没有悬浮窗权限,进入最小化模式失败。");
            //显示tips
            NotificationHelper.getInstance().showTipsNotification(this);
            return;
        }
        // 显示悬浮窗
        showFloatWindow();
    }

    /**
     * 显示悬浮窗
     */
    private void showFloatWindow() {
        // 正在权限弹窗中，不执行
        if (permissionPending) {
            return;
        }
        // A call that is ending gets no floating window.
        if (hungUp) {
            return;
        }
        //监测屏幕灭屏，不显示悬浮窗
        if (DeviceUtils.getInstance().isScreenOff(this)) {
            // While the screen is off or locked the call screen stays in place, shown over the
            // keyguard by the window flags set in onCreate.
            Logger.info("BaseActivity", "屏幕熄灭，不显示悬浮窗");
            return;
        }
        //校验设备
        if (DeviceUtils.getInstance().isDeviceLocked(this)) {
            Logger.info("BaseActivity", "屏幕锁定，不显示悬浮窗");
            return;
        }
        //有悬浮窗权限
        if (checkOverlayPermission()) {
            // checkOverlayPermission returns false and shows its dialog when permission is
            // missing, so the task is moved back only when a window can actually be shown.
            NotificationHelper.getInstance().cancelTipsNotification();
            Logger.info("BaseActivity", "显示悬浮窗");
            ToastUtils.showShort("通话继续在后台进行");
            FloatWindowManager.getInstance().show(this, callInfo.getType(), primaryStreamId, secondaryStreamId);
            FloatWindowManager.getInstance().setDurationText(isConnected ? TimeFormatter.formatDuration(elapsedSeconds) : getString(R.string.tip_float_waiting_for_answer));
            //最小化该Activity
            moveTaskToBack(true);
        }
    }

    /**
     * Clears permissionPending first. For request 1001, a full grant re-runs
     * checkPermissionsAndInit, which then calls initRtc. Any denial sets permissionPending again
     * and opens the guide dialog. An empty grantResults array, as when the request is interrupted,
     * passes this loop as granted, so the re-check either initialises or requests again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionPending = false; // 已从系统回调返回

        if (requestCode == 1001) {
            // 检查是否所有必要权限都已授予
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // 权限已授予，重新检查并初始化
                checkPermissionsAndInit();
            } else {
                // 权限被拒绝，提示用户
                Logger.error("BaseActivity", "权限被拒绝，无法启动视频预览");
                permissionPending = true;
                // 弹出权限引导弹窗，用户点击"去设置"可手动开启
                showAudioPermissionGuide();
            }
        }
    }

    /**
     * The dialog and its listener are created once and reused. Dismissing it ends the call without
     * the toast or end sound of handleHangUp, setting hungUp directly. Go-to-settings only sets
     * permissionPending.
     */
    private void showAudioPermissionGuide() {
        if (audioCameraPermissionDialog == null) {
            audioCameraPermissionDialog = new AudioCameraPermissionDialog(this);
            audioCameraPermissionDialog.setListener(new AudioCameraPermissionDialog.PermissionDialogListener() {
                @Override
                public void onDismiss() {
                    Logger.info("BaseActivity", "AudioCameraPermission 权限引导弹框已关闭");
                    hungUp = true;
                    CallModuleHelper.getInstance().sendStartCallResult(new CallbackEvent(1003));
                    CallModuleHelper.getInstance().sendCallStatus(new CallStatus(4));
                    finishAndRemoveTask();
                }

                @Override
                public void onGoSettings() {
                    // 用户点击去设置：设置 permissionPending -> true
                    permissionPending = true;
                    Logger.info("BaseActivity", "AudioCameraPermission 跳转到应用详情页");
                }
            });
        }
        audioCameraPermissionDialog.show();
    }

    /**
     * 绑定基础控件
     */
    protected void bindViews(CallInfo callInfo) {
        // 绑定基础通话控件
        durationText = findViewById(R.id.tvCallDuration);
        // 绑定音频路由控件
        speakerMenuLayout = findViewById(R.id.btnSpeakerMenu);
        speakerMenuIcon = findViewById(R.id.ivSpeakerMenu);
        speakerMenuText = findViewById(R.id.tvSpeakerMenu);
        // Every subclass layout must contain the speaker menu views, since the listener is set
        // without a null check; clicks go to this activity's onClick.
        speakerMenuLayout.setOnClickListener(this);
    }

    /**
     * 取消超时定时器
     */
    protected void cancelTimeoutTimer() {
        // Cancelling by key removes the pending no-answer hang-up; onDestroy calls this, and
        // subclasses can too.
        Logger.info("BaseActivity", "取消呼叫超时定时器");
        DelayedTaskManager.getInstance().cancelTask(timeoutTaskKey);
    }

    /**
     * 开启超时定时器
     */
    private void startTimeoutTimer() {
        // callTimeout is in seconds, so a value of 60 becomes a 60000 ms delay. When it fires,
        // handleHangUp(5) runs, which does nothing if the call has already ended.
        Logger.info("BaseActivity", "启动呼叫超时定时器（" + CallModuleConfig.callTimeout + "秒）");
        DelayedTaskManager.getInstance().postDelayedTask(
                timeoutTaskKey,
                () -> {
                    Logger.info("BaseActivity", "呼叫超时（" + CallModuleConfig.callTimeout + "秒），自动挂断");
                    handleHangUp(5); // 无人接听自动挂断
                },
                CallModuleConfig.callTimeout * 1000L
        );
    }

    /**
     * Returns true only when the app can draw overlays. Otherwise it shows the overlay dialog,
     * created once and reused, and returns false.
     */
    protected boolean checkOverlayPermission() {
        Logger.info("BaseActivity", "checkOverlayPermission");
        if (!PermissionUtils.canDrawOverlays(this)) {
            if (overlayPermissionDialog == null) {
                overlayPermissionDialog = new OverlayPermissionDialog(this);
                overlayPermissionDialog.setListener(new OverlayPermissionDialog.OverlayPermissionListener() {
                    @Override
                    public void onDismiss() {
                        Logger.info("BaseActivity", "OverlayPermission 弹框已关闭");
                    }

                    @Override
                    public void onGoSettings() {
                        Logger.info("BaseActivity", "OverlayPermission 用户点击了去设置");
                        permissionPending = true; // 设置标志，防止onPause重复处理
                    }
                });
            }
            overlayPermissionDialog.show();
            return false;
        }
        return true;
    }

    //挂断逻辑
    protected void handleHangUp(int state) {
        //已挂断，不再执行
        if (hungUp) {
            // Later calls, such as a timeout firing after a manual hang-up, stop here.
            Logger.debug("BaseActivity", "handleHangUp callState=" + callStatus.getCallState());
            return;
        }
        // hungUp is set before any reporting, so status and stop result go out once. The state,
        // e.g. 5 from the timeout, is stored in callStatus and sent, followed by stop result 0,
        // and then the task finishes.
        hungUp = true;
        ToastUtils.showShort("通话已结束");
        if (!TextUtils.isEmpty(CallModuleConfig.callEndSoundUrl)) {
            //播放通话结束音
            MediaPlayerManager.getInstance().playNetworkMp3(CallModuleConfig.callEndSoundUrl, false);
        }

        callStatus.setCallState(state);
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
        CallModuleHelper.getInstance().sendStopCallResult(new CallbackEvent(0));
        finishAndRemoveTask();
    }

    /**
     * Existing windows pick up the new streams through updateStreams, and later ones read these
     * fields.
     */
    protected void updateFloatStreams(String primaryStreamId, String secondaryStreamId) {
        this.primaryStreamId = primaryStreamId;
        this.secondaryStreamId = secondaryStreamId;
        // Stores the stream ids for later floating windows and updates one already showing.
        FloatWindowManager.getInstance().updateStreams(primaryStreamId, secondaryStreamId);
    }

    protected void dismissFloatWindow() {
        Logger.info("BaseActivity", "关闭悬浮窗");
        FloatWindowManager.getInstance().hide();
    }

    /**
     * 启动通话计时器
     */
    protected void startCallTimer() {
        // Shows zero at once, then ticks every 1000 ms on the main handler. Each tick increments
        // elapsedSeconds, refreshes every display and reschedules itself, so after three ticks the
        // value is 3. Needs the handler, which exists only if onCreate got past parseCallInfo.
        if (isTiming) return;
        isTiming = true;
        elapsedSeconds = 0;
        updateDuration(TimeFormatter.formatDuration(elapsedSeconds));

        callTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isTiming) return;
                elapsedSeconds++;
                updateDuration(TimeFormatter.formatDuration(elapsedSeconds));
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(callTimerRunnable, 1000);
        Logger.info("BaseActivity", "通话计时开始");
    }

    /**
     * 停止通话计时器
     */
    protected void stopCallTimer() {
        // isTiming is cleared before callbacks are removed, so a tick that still runs returns
        // without rescheduling. elapsedSeconds is kept for the log and any later floating window.
        isTiming = false;
        if (handler != null && callTimerRunnable != null) {
            handler.removeCallbacks(callTimerRunnable);
        }
        NotificationHelper.getInstance().stopCallStatus();
        Logger.info("BaseActivity", "通话计时停止，总时长：" + TimeFormatter.formatDuration(elapsedSeconds));
    }

    /**
     * 更新通话时长显示
     */
    protected void updateDuration(String duration) {
        //设置悬浮窗时长
        FloatWindowManager.getInstance().setDurationText(duration);
        //更新通知栏时长（通知栏）
        String title = callInfo.isIncomingType() ? callInfo.getUserInfoList().get(0).getNickname() : callInfo.getRoomName();
        // Incoming calls title the notification with the first user's nickname, other calls with
        // the room name. The list is non-empty because parseCallInfo rejects an empty one.
        NotificationHelper.getInstance().updateCallStatus(title, duration);
        //修改顶部时长TextView
        if (durationText != null) {
            durationText.setText(duration);
        }
    }

    /**
     * 根据路由状态位更新按钮上方的标签名称
     * 2: 扬声器, 3: 蓝牙, 4: 有线耳机, 其他: 听筒
     */
    private void updateAudioRouteLabel(int routeState) {
        // Returns quietly if bindViews has not bound the label.
        if (speakerMenuText == null) return;

        switch (routeState) {
            case 2:
                speakerMenuText.setText(getString(R.string.call_speaker));
                break;
            case 3:
                speakerMenuText.setText(getString(R.string.call_bluetooth));
                break;
            case 4:
                speakerMenuText.setText(getString(R.string.call_headset));
                break;
            default:
                speakerMenuText.setText(getString(R.string.call_receiver));
                break;
        }
    }

    // ==================== 音频模式切换 ====================

    /**
     * 切换音频模式
     */
    protected void switchAudioRoute(int routeState) {
        // Only a successful switch updates the label and sends the new route in callStatus. On
        // failure both keep the previous route and a toast is shown.
        Logger.info("BaseActivity", "switchAudioRoute: " + routeState);
        if (AudioSwitchManager.getInstance().switchRoute(routeState)) {
            updateAudioRouteLabel(routeState);
            // 发送通话状态
            callStatus.setAudioRouteState(routeState);
            CallModuleHelper.getInstance().sendCallStatus(callStatus);
        } else {
            ToastUtils.showShort("切换失败，请检查设备连接");
        }
    }
}
