/*
 * Runs the video-call screen. bindViews routes every button to onClick and reads the local stream
 * id and token, plus the remote ones for incoming calls. initRtc publishes the local camera, and
 * once that stream is created its track is bound to the full-screen renderer. onAnswerCall starts
 * pulling the remote stream; its first video moves remote video to the full window and local video
 * to the floating one. The button handlers change the mic, camera and speaker flags and push a
 * CallStatus through CallModuleHelper, while onPause releases both renderers and onResume rebuilds
 * them with resumeVideo.
 */
package com.misanix.tools.call.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misanix.tools.call.R;
import com.misanix.tools.call.helper.CallModuleHelper;
import com.misanix.tools.call.manager.AudioSwitchManager;
import com.misanix.tools.call.manager.MediaPlayerManager;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.CallStatus;
import com.misanix.tools.call.model.CallbackEvent;
import com.misanix.tools.call.model.UserInfo;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.rtc.listeners.ConnectionEventListener;
import com.misanix.tools.call.rtc.listeners.RtcEventListener;
import com.misanix.tools.call.rtc.model.PublishStats;
import com.misanix.tools.call.rtc.utils.MediaUtils;
import com.misanix.tools.call.utils.ImageLoader;
import com.misanix.tools.call.utils.Logger;

import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * 聊天视频通话界面
 * <p>
 * 支持功能：
 * - 大小视频窗口切换
 * - 摄像头开关
 * - 麦克风开关
 * - 切换前后摄像头
 * - 最小化
 */
public class ChatVideoCallActivity extends BaseActivity {

    private static final String TAG = "ChatVideoCallActivity";
    private FrameLayout floatVideoFrame;  // 悬浮视频框（用于切换点击）
    private SurfaceViewRenderer fullVideoRenderer;    // 全屏视频渲染器
    private SurfaceViewRenderer floatVideoRenderer;    // 悬浮视频渲染器
    private LinearLayout micOpenView;   // 麦克风开
    private LinearLayout micCloseView;  // 麦克风关
    private LinearLayout cameraOpenView;    // 摄像头开
    private LinearLayout cameraCloseView;   // 摄像头关
    private LinearLayout waitAnswerMicOpenView;     // 主动呼出等待接听麦克风开
    private LinearLayout waitAnswerMicCloseView;    // 主动呼出等待接听麦克风关
    private LinearLayout waitAnswerCameraOpenView;  // 主动呼出等待接听摄像头开
    private LinearLayout waitAnswerCameraCloseView; // 主动呼出等待接听摄像头关
    private LinearLayout speakerOpenView;   // 扬声器开
    private LinearLayout speakerCloseView;  // 扬声器关
    private LinearLayout bottomControlsLayout;  // 底部控制栏区域
    private LinearLayout userInfoLayout;   // 顶部用户信息区域
    private TextView tipText;   // 提示文本

    private LinearLayout waitAnswerLayout;  // 等待接听界面
    private LinearLayout answeredLayout;    // 已接听区域

    private boolean micOn = true;   // 麦克风初始状态：开启
    private boolean cameraOn = true;   // 摄像头初始状态：开启
    private boolean speakerOn = true;    // 扬声器：开启
    private boolean localInFullScreen = true;    // 本地视频是否在全屏窗口（true=大窗口，false=小窗口）
    private ConnectionEventListener subscribeObserver; // 拉流事件监听器
    private RtcEventListener publishObserver;  // 推流事件监听器
    private String remoteStreamId;  // 远端流ID
    private String remoteToken; // 远端Token
    private String localStreamId;  // 本地流ID（摄像头视频流）
    private String localToken;  // 本地Token（用于推流）
    private MediaStream localStream;    // 本地媒体流
    private MediaStream remoteStream;   // 远端媒体流
    /**
     * Starts true so the first resumeVideo is not skipped. initFullVideo and initFloatVideo clear
     * it once a renderer is set up, and releaseVideoViews and the camera-closed branch of
     * onMediaStreamCreated set it again so the next resumeVideo rebuilds the renderers.
     */
    private boolean renderersReleased = true;   // 标记渲染器是否已释放
    private boolean networkWeak = false;    // 本端网络是否较弱
    private boolean otherNetworkWeak = false;   // 对方网络是否较弱

    /**
     * Set by the publish listener's onCameraClosed. onResume reads it to drop the old local stream
     * and resume publishing, and onMediaStreamCreated clears it after rebinding the recreated
     * stream.
     */
    private boolean cameraClosed = false;  // 摄像头是否关闭标识

    /**
     * Set by the hang-up buttons before handleHangUp runs, so that onCallStop answers the stop
     * itself instead of hanging up a second time.
     */
    private boolean hungUpByUser = false;   // 标记是否为用户主动挂断

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat_video_call;
    }

    /**
     * Looks up the controls of both the waiting and the answered layouts and routes all their
     * clicks to onClick. When call info is present, it then sends the first call status and loads
     * the stream ids and tokens used later by initRtc and startPullStream.
     */
    @Override
    protected void bindViews(CallInfo callInfo) {
        super.bindViews(callInfo);

        // 获取控件
        bottomControlsLayout = findViewById(R.id.llBottomControls);
        ImageView btnMinimize = findViewById(R.id.btnMinimize);
        ImageView ivHeadImage = findViewById(R.id.ivHeadImage);
        TextView tvNickname = findViewById(R.id.tvNickname);
        tipText = findViewById(R.id.tvTip);
        userInfoLayout = findViewById(R.id.llUserInfo);
        micOpenView = findViewById(R.id.btnMicOpen);
        micCloseView = findViewById(R.id.btnMicClose);
        LinearLayout btnCustomerInfo = findViewById(R.id.btnCustomerInfo);
        LinearLayout btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        LinearLayout btnHangUp = findViewById(R.id.btnHangUp);
        LinearLayout btnAnswer = findViewById(R.id.btnAnswer);
        speakerOpenView = findViewById(R.id.btnSpeakerOpen);
        speakerCloseView = findViewById(R.id.btnSpeakerClose);
        floatVideoFrame = findViewById(R.id.flFloatVideo);

        LinearLayout btnWaitAnswerHangUp = findViewById(R.id.btnWaitAnswerHangUp);
        waitAnswerLayout = findViewById(R.id.llWaitAnswer);
        answeredLayout = findViewById(R.id.llAnswered);
        LinearLayout btnWaitAnswerSwitchCamera = findViewById(R.id.btnWaitAnswerSwitchCamera);
        waitAnswerMicOpenView = findViewById(R.id.btnWaitAnswerMicOpen);
        waitAnswerMicCloseView = findViewById(R.id.btnWaitAnswerMicClose);
        waitAnswerCameraOpenView = findViewById(R.id.btnWaitAnswerCameraOpen);
        waitAnswerCameraCloseView = findViewById(R.id.btnWaitAnswerCameraClose);
        cameraOpenView = findViewById(R.id.btnCameraOpen);
        cameraCloseView = findViewById(R.id.btnCameraClose);

        // 设置控件
        btnMinimize.setOnClickListener(this);   // 最小化
        micOpenView.setOnClickListener(this);   // 麦克风开
        micCloseView.setOnClickListener(this);   // 麦克风关
        btnCustomerInfo.setOnClickListener(this);  // 客户资料
        btnSwitchCamera.setOnClickListener(this);  // 切换摄像头
        btnHangUp.setOnClickListener(this);   // 挂断
        btnAnswer.setOnClickListener(this);    // 接听
        speakerOpenView.setOnClickListener(this);    // 扬声器开
        speakerCloseView.setOnClickListener(this);   // 扬声器关
        btnWaitAnswerHangUp.setOnClickListener(this);   // 主动呼出等待接听挂断
        btnWaitAnswerSwitchCamera.setOnClickListener(this);    // 主动呼出等待接听切换摄像头
        waitAnswerMicOpenView.setOnClickListener(this);    // 主动呼出等待接听麦克风开
        waitAnswerMicCloseView.setOnClickListener(this);   // 主动呼出等待接听麦克风关
        waitAnswerCameraOpenView.setOnClickListener(this);   // 主动呼出等待接听摄像头开
        waitAnswerCameraCloseView.setOnClickListener(this);   // 主动呼出等待接听摄像头关
        cameraOpenView.setOnClickListener(this);     // 摄像头开
        cameraCloseView.setOnClickListener(this);    // 摄像头关
        floatVideoFrame.setOnClickListener(this);    // 点击悬浮视频框切换大小窗口

        // The listeners are attached before this check, so the buttons respond even when no call
        // info was passed; everything below dereferences callInfo.
        if (null == callInfo) {
            return;
        }

        initCallStatus();

        // 本地（自己）流ID和Token
        UserInfo localUser = callInfo.getUserInfo();
        localStreamId = localUser.getStreamId();
        localToken = localUser.getPushToken();

        // 加载用户信息
        if (callInfo.isIncomingType()) {
            // 对方用户信息
            UserInfo user = callInfo.getUserInfoList().get(0);
            // A null or empty avatar URL falls back to the bundled default image; a non-empty one
            // is loaded with that same image as its default.
            if (user.getAvatarUrl() != null && !user.getAvatarUrl().isEmpty()) {
                // 加载网络头像
                ImageLoader.getInstance().loadImageWithDefault(ivHeadImage, user.getAvatarUrl(), R.mipmap.ic_customer_info);
            } else {
                ivHeadImage.setImageResource(R.mipmap.ic_customer_info);
            }
            tvNickname.setText(user.getNickname());
            // 远端（对方）流ID和Token
            remoteStreamId = user.getStreamId();
            // For incoming calls the first user in the list is the peer whose stream is pulled;
            // otherwise these fields stay null until onAnswerCall fills them in.
            remoteToken = user.getPullToken();

            // 显示等待对方接听界面
            if (callInfo.getCallType() == 2) {
                // Only call type 2 switches to the waiting view here; other incoming types leave
                // the layouts as they are.
                showWaitingView();
            }
        }
    }

    /**
     * 初始化RTC
     */
    @Override
    protected void initRtc() {
        // Registers the publish listener and starts publishing the local stream with the id and
        // token from bindViews; the listener drives the rest of the local video setup and reports
        // the start-call result.
        Logger.debug(TAG, "initRtc");
        // 初始化RTC SDK
        WebrtcManager.getInstance().initialize(this);
        try {
            // 监听推流事件
            if (null == publishObserver) {
                // Created only once, so a repeated initRtc passes the same listener object again
                // instead of a new one.
                publishObserver = new RtcEventListener() {
                    //推流开始回调
                    @Override
                    public void onStarted() {
                        Logger.debug(TAG, "onPublishStarted");
                        CallModuleHelper.getInstance().sendStartCallResult(new CallbackEvent(0));
                    }

                    //推流错误回调
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Logger.debug(TAG, "PublishObserver onError: " + errorCode + " " + errorMsg);
                        // A publish failure is reported as the start-call result with the SDK's
                        // code and message, then the call ends with hang-up code 6.
                        CallModuleHelper.getInstance().sendStartCallResult(new CallbackEvent(errorCode, errorMsg));
                        handleHangUp(6);
                    }

                    //推流状态回调
                    @Override
                    public void onStatsReceived(PublishStats publishStats) {
                        // Stats arrive on the WebRTC signaling thread; the tip is a view, so it
                        // is updated on the UI thread.
                        runOnUiThread(() -> {
                            // Acts only when the weak-network flag differs from the stored
                            // quality, so a run of identical stats sends one status update. For
                            // example, quality 0 and a weak report set quality 1, send the status
                            // and show the weak tip; further weak reports do nothing until a
                            // normal one arrives.
                            if (publishStats.getIsWeakNetwork() != (callStatus.getCallQuality() == 1)) {
                                callStatus.setCallQuality(publishStats.getIsWeakNetwork() ? 1 : 0);
                                CallModuleHelper.getInstance().sendCallStatus(callStatus);
                                if (publishStats.getIsWeakNetwork()) {
                                    networkWeak = true;
                                    tipText.setText(getString(R.string.tip_call_network_weak));
                                } else {
                                    networkWeak = false;
                                    // On recovery the tip falls back, in order, to the peer's
                                    // weak-network tip, then an empty text once connected, or
                                    // before connection the invitation or waiting tip depending on
                                    // isOneToOneCall.
                                    tipText.setText(otherNetworkWeak ? getString(R.string.tip_call_other_network_weak) : (isConnected ? "" : callInfo.isOneToOneCall() ? getString(R.string.tip_voice_invitation) : getString(R.string.tip_waiting_for_answer)));
                                }
                            }
                        });
                    }

                    //摄像头被关闭回调
                    @Override
                    public void onCameraClosed() {
                        Logger.debug(TAG, "onCameraClosed");
                        // Only records the event; the renderers are rebound when the replacement
                        // stream reaches onMediaStreamCreated.
                        cameraClosed = true;
                    }

                    //本地媒体流创建回调
                    @Override
                    public void onMediaStreamCreated(MediaStream mediaStream) {
                        Logger.debug(TAG, "onMediaStreamCreated: " + mediaStream);
                        localStream = mediaStream;
                        Logger.debug(TAG, "onMediaStreamCreated: " + localStream.videoTracks.size() + " " + "onCameraClosed: " + cameraClosed);
                        // A stream with video arriving while cameraClosed is set replaces one
                        // whose camera was closed, so it is rebound to the existing windows
                        // instead of being treated as the first preview.
                        if (!localStream.videoTracks.isEmpty() && cameraClosed) {
                            // 摄像头被关闭后重新生成的流，恢复渲染
                            renderersReleased = true;
                            // Forcing renderersReleased lets resumeVideo pass its guard and attach
                            // the new track according to localInFullScreen.
                            resumeVideo();
                            Handler handler = new Handler(Looper.getMainLooper());
                            // Two swaps a second later leave localInFullScreen as it was but run
                            // the sink removal and re-adding twice, rebinding both tracks to the
                            // renderers as they exist by then.
                            handler.postDelayed(() -> {
                                swapVideoWindows();
                                swapVideoWindows();
                            }, 1000);
                            // The recreated stream is then made to follow the current cameraOn and
                            // micOn flags, so it matches the buttons on screen.
                            cameraClosed = false;
                            //重置摄像头状态
                            WebrtcManager.getInstance().setCameraEnabled(cameraOn);
                            //重置麦克风状态
                            WebrtcManager.getInstance().setMuted(!micOn);
                            return;
                        }
                        // The first stream with video becomes the local preview in the full
                        // window, matching the initial localInFullScreen value of true; a stream
                        // without video tracks is stored but not rendered.
                        if (!localStream.videoTracks.isEmpty()) {
                            initFullVideo();

                            localStream.videoTracks.get(0).addSink(fullVideoRenderer);
                            updateFloatStreams(localStreamId, null);
                        }
                    }
                };
            }
            // Registering before startPublish puts the listener in place for the first callbacks
            // of this publish.
            WebrtcManager.getInstance().addPublishListener(publishObserver);
            // 开始推流
            WebrtcManager.getInstance().startPublish(localStreamId, localToken, true, true);
            Logger.debug(TAG, "RTC 初始化完成，预览已启动");

        } catch (Exception e) {
            // Any exception while registering or starting the publish is reported as start-call
            // result 2001 and ends the call with hang-up code 6, the same code used by onError.
            Logger.error(TAG, "startPublishing error: " + e.getMessage());
            CallModuleHelper.getInstance().sendStartCallResult(new CallbackEvent(2001));
            handleHangUp(6);
        }
    }

    /**
     * 初始化通话状态
     */
    private void initCallStatus() {
        // Builds the first status from whether the call is one-to-one (1 or 0) plus fixed starting
        // values and sends it at once; later changes mutate this same object and resend it.
        callStatus = new CallStatus(
                callInfo.isOneToOneCall() ? 1 : 0,
                1,
                1,
                1,
                0);
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
    }

    /**
     * 初始化悬浮视频渲染器
     */
    private void initFloatVideo() {
        // Skips all work when the floating renderer already exists; eglBase is read inside the
        // block, and a missing EGL context leaves the renderer uninitialized.
        if (floatVideoRenderer == null) {
            runOnUiThread(() -> {
                EglBase eglBase = WebrtcManager.getInstance().getEglBase();
                if (null == eglBase) {
                    return;
                }
                floatVideoRenderer = findViewById(R.id.svrFloatVideo);
                // init must run before the renderer is used as a sink. release in
                // releaseVideoViews or handleHangUp undoes it, which is why the field is nulled
                // there and looked up again here.
                floatVideoRenderer.init(eglBase.getEglBaseContext(), null);
                floatVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                floatVideoRenderer.setEnableHardwareScaler(true);
                floatVideoRenderer.setMirror(false);    //悬浮窗口无需镜像
                floatVideoRenderer.setVisibility(View.VISIBLE);
                renderersReleased = false;
            });
        }
    }

    private void initFullVideo() {
        if (fullVideoRenderer == null) {
            runOnUiThread(() -> {
                EglBase eglBase = WebrtcManager.getInstance().getEglBase();
                // fullVideoRenderer is checked again inside the block because several posted calls
                // may be queued before the first one assigns it; only the first initializes the
                // view.
                if (null == eglBase || fullVideoRenderer != null) {
                    return;
                }
                fullVideoRenderer = findViewById(R.id.svrFullVideo);
                fullVideoRenderer.init(eglBase.getEglBaseContext(), null);
                fullVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                fullVideoRenderer.setEnableHardwareScaler(true);
                fullVideoRenderer.setMirror(false);
                fullVideoRenderer.setVisibility(View.VISIBLE);
                // Taps on the full-screen video go to onClick, which toggles the bottom controls
                // once the call is connected.
                fullVideoRenderer.setOnClickListener(this);
                renderersReleased = false;
            });
        }
    }

    /**
     * 释放视频渲染器
     * <p>
     * 界面暂停时，释放两路渲染器资源
     */
    private void releaseVideoViews() {
        // Each renderer is detached from both tracks before being released, so no track keeps
        // feeding a released view. The fields are then nulled so the init methods look the views
        // up again.
        runOnUiThread(() -> {
            // 移除本地视频的 sink
            if (null != localStream && !localStream.videoTracks.isEmpty()) {
                localStream.videoTracks.get(0).removeSink(fullVideoRenderer);
                localStream.videoTracks.get(0).removeSink(floatVideoRenderer);
            }
            // 移除远端视频的 sink
            if (null != remoteStream && !remoteStream.videoTracks.isEmpty()) {
                remoteStream.videoTracks.get(0).removeSink(fullVideoRenderer);
                remoteStream.videoTracks.get(0).removeSink(floatVideoRenderer);
            }
            if (fullVideoRenderer != null) {
                fullVideoRenderer.release();
                fullVideoRenderer.setVisibility(View.GONE);
                fullVideoRenderer = null;
            }
            if (floatVideoRenderer != null) {
                floatVideoRenderer.release();
                floatVideoRenderer.setVisibility(View.GONE);
                floatVideoRenderer = null;
            }

            renderersReleased = true;
        });
    }

    /**
     * 恢复视频渲染器
     * <p>
     * 返回界面后，恢复视频渲染器显示
     */
    private void resumeVideo() {
        // Returns early while the renderers are still live, so an onResume without a prior release
        // leaves the sinks alone.
        if (!renderersReleased) {
            return;  // 渲染器未释放，无需恢复
        }

        // runOnUiThread runs the block at once when already on the UI thread, so the init methods
        // called inside it set up their renderers before the sinks below are attached. The
        // floating renderer is set up only once a remote stream exists.
        runOnUiThread(() -> {
            if (localStream != null || remoteStream != null) {
                Logger.debug(TAG, "resumeVideo: svrFullVideo=" + fullVideoRenderer + ", svrFloatVideo=" + floatVideoRenderer);
                initFullVideo();
                if (remoteStream != null) {
                    initFloatVideo();
                }
            }
            // 重新添加本地视频的 sink
            if (localStream != null && !localStream.videoTracks.isEmpty()) {
                // The local track goes to whichever renderer localInFullScreen names and is
                // removed from the other; for example, false puts local video in the floating
                // window.
                VideoTrack videoTrack = localStream.videoTracks.get(0);
                videoTrack.addSink(localInFullScreen ? fullVideoRenderer : floatVideoRenderer);
                videoTrack.removeSink(localInFullScreen ? floatVideoRenderer : fullVideoRenderer);
            }
            // 重新添加远端视频的 sink
            if (remoteStream != null && !remoteStream.videoTracks.isEmpty()) {
                // The remote track takes the opposite renderer from the local one.
                VideoTrack videoTrack = remoteStream.videoTracks.get(0);
                videoTrack.addSink(localInFullScreen ? floatVideoRenderer : fullVideoRenderer);
                videoTrack.removeSink(localInFullScreen ? fullVideoRenderer : floatVideoRenderer);
            }
        });
    }

    /**
     * 开始拉对方流
     * 1. 创建 VideoRenderer
     * 2. 将远端视频流 addSink 到渲染器
     */
    private void startPullStream() {
        try {
            // Once an observer exists the subscription has already been started, so repeat calls
            // return here without subscribing again.
            if (null != subscribeObserver) {
                return;
            }
            // The observer pulls the stream named by remoteStreamId, which onAnswerCall sets
            // before calling this method.
            subscribeObserver = new ConnectionEventListener() {
                @Override
                public void onSubscribeStarted(String userId) {
                    Logger.debug(TAG, "onSubscribeStarted :" + userId);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Logger.debug(TAG, "SubscriberObserver onError: " + errorCode + " " + errorMsg);
                    // A subscribe failure is reported as the answer result with the SDK's code and
                    // message, then the call ends with hang-up code 6.
                    CallModuleHelper.getInstance().sendAnswerCallResult(new CallbackEvent(errorCode, errorMsg));
                    handleHangUp(6);
                }

                @Override
                public void onVideoStreamAvailable(String streamId, MediaStream mediaStream) {
                    Logger.debug(TAG, "onVideoStreamAvailable: " + streamId);
                    // The work is posted to the base handler, and the isConnected check inside it
                    // keeps a second available stream from reconnecting the view or restarting the
                    // timer.
                    handler.post(() -> {
                        if (isConnected) {
                            return;
                        }
                        showConnectedView();
                        startCallTimer();
                        remoteStream = mediaStream;
                        // 在后台时会重置 sink
                        if (!inBackground) {
                            // In the foreground the sinks are moved right away. The local track
                            // leaves the full renderer, whose last frame is cleared, and the
                            // remote track takes that renderer; the local track then moves into
                            // the floating renderer. In the background, resumeVideo does this
                            // later from localInFullScreen.
                            initFloatVideo();
                            // 目前localStream里面默认有一个sink
                            localStream.videoTracks.get(0).removeSink(fullVideoRenderer);
                            fullVideoRenderer.clearImage();
                            // 把两条流的视频重新关联
                            remoteStream.videoTracks.get(0).addSink(fullVideoRenderer);
                            localStream.videoTracks.get(0).addSink(floatVideoRenderer);
                        }
                        // 更新 UI
                        localInFullScreen = false;
                        // The first argument to updateFloatStreams is always the stream shown in
                        // the full window, here the remote one.
                        updateFloatStreams(streamId, localStreamId);
                    });
                }
            };
            // The observer is registered for this stream id before the subscription starts, so its
            // callbacks are in place for the first events.
            WebrtcManager.getInstance().addSubscriberObserver(remoteStreamId, subscribeObserver);
            WebrtcManager.getInstance().startSubscribe(remoteStreamId, remoteToken, true, true);
        } catch (Exception e) {
            // Any exception while registering or starting the subscription reports answer result
            // 3001 and hangs up with code 6.
            Logger.error(TAG, "startPullStream error: " + e.getMessage());
            CallModuleHelper.getInstance().sendAnswerCallResult(new CallbackEvent(3001));
            handleHangUp(6);
        }
    }

    /**
     * 显示通话连接成功后的界面
     */
    private void showConnectedView() {
        // Switches to the answered layout, shows the mic and audio-route buttons from the current
        // flags, reveals the floating frame and hides the user info. Three seconds later it hides
        // the bottom controls, which a tap on the full video brings back.
        showRoutePopup();
        tipText.setText("");
        waitAnswerLayout.setVisibility(View.GONE);
        answeredLayout.setVisibility(View.VISIBLE);
        micOpenView.setVisibility(micOn ? View.VISIBLE : View.GONE);
        micCloseView.setVisibility(micOn ? View.GONE : View.VISIBLE);
        refreshAudioRoute();
        floatVideoFrame.setVisibility(View.VISIBLE);

        userInfoLayout.setVisibility(View.GONE);
        handler.postDelayed(() -> bottomControlsLayout.setVisibility(View.INVISIBLE), 3000);
        // This flag also gates the control toggle in onClick and the tip chosen in the stats
        // callback.
        isConnected = true;
        // 发送通话状态
        callStatus.setCallState(3);
        // Sends call state 3 through the shared status, then reports a successful answer result
        // with code 0.
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
        // 通知接听结果
        CallModuleHelper.getInstance().sendAnswerCallResult(new CallbackEvent(0));
    }

    /**
     * 显示等待对方接通界面（主动呼出时）
     */
    private void showWaitingView() {
        // Like showConnectedView, it shows the answered layout and the current mic and route
        // buttons. Unlike it, it sets the waiting tip and leaves isConnected, the user info and
        // the call state untouched.
        showRoutePopup();
        tipText.setText(getString(R.string.tip_waiting_for_answer));
        waitAnswerLayout.setVisibility(View.GONE);
        answeredLayout.setVisibility(View.VISIBLE);
        micOpenView.setVisibility(micOn ? View.VISIBLE : View.GONE);
        micCloseView.setVisibility(micOn ? View.GONE : View.VISIBLE);
        refreshAudioRoute();
    }

    /**
     * 刷新音频路由按钮状态
     * <p>
     * 统一管理和刷新音频路由选择按钮
     */
    private void refreshAudioRoute() {
        // With more than two available routes the open/closed speaker pair cannot express the
        // choice, so a route menu showing the current route's name replaces it. For example, three
        // routes show the menu and two show the pair.
        List<?> availableRoutes = AudioSwitchManager.getInstance().getAvailableRoutes();
        Logger.debug(TAG, "audioList=" + availableRoutes);
        // 设备可用音频路由数量 > 2时，使用下拉列表选择
        if (availableRoutes.size() > 2) {
            speakerOpenView.setVisibility(View.GONE);
            speakerCloseView.setVisibility(View.GONE);
            speakerMenuLayout.setVisibility(View.VISIBLE);

            speakerMenuText.setText(AudioSwitchManager.getInstance().getCurrentRouteName());
            return;
        }
        // Otherwise the speaker flag is re-read from the current route, with route 2 counted as
        // speaker, the value turnOnSpeaker switches to, so the buttons follow changes reported to
        // onRouteChanged.
        speakerOn = AudioSwitchManager.getInstance().getCurrentRoute() == 2;
        speakerOpenView.setVisibility(speakerOn ? View.VISIBLE : View.GONE);
        speakerCloseView.setVisibility(speakerOn ? View.GONE : View.VISIBLE);
        speakerMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Every reported route change refreshes the buttons and the speaker flag through
     * refreshAudioRoute.
     */
    @Override
    public void onRouteChanged(int newRoute) {
        Logger.debug(TAG, "onAudioRouteChanged: " + newRoute);
        refreshAudioRoute();
    }

    /**
     * 切换摄像头
     * <p>
     * 在前置/后置摄像头之间切换，并同步通话状态
     */
    private void switchCamera() {
        // The status is resent after the switch so its camera field reflects the camera now in
        // use, as read by MediaUtils.isFrontCamera.
        WebrtcManager.getInstance().switchCamera();
        syncCallStatus();
    }

    /**
     * 交换视频窗口（大窗口和小窗口切换）
     * <p>
     * 通过移除和重新添加 sink 来切换本地和远端视频在大小窗口的显示
     */
    private void swapVideoWindows() {
        // Both branches move each track between the renderers that exist, skipping any null
        // renderer or missing track. Each then flips localInFullScreen and reports the new layout
        // with the full-window stream first.
        try {
            if (localInFullScreen) {
                // 把本地视频 sink 从全屏渲染器移除，添加到悬浮渲染器
                if (localStream != null && !localStream.videoTracks.isEmpty() && localStream.videoTracks.get(0) != null) {
                    if (fullVideoRenderer != null) {
                        localStream.videoTracks.get(0).removeSink(fullVideoRenderer);
                    }
                    if (floatVideoRenderer != null) {
                        localStream.videoTracks.get(0).addSink(floatVideoRenderer);
                    }
                }
                // 把远端视频 sink 从悬浮渲染器移除，添加到全屏渲染器
                if (remoteStream != null && !remoteStream.videoTracks.isEmpty() && remoteStream.videoTracks.get(0) != null) {
                    if (fullVideoRenderer != null) {
                        remoteStream.videoTracks.get(0).addSink(fullVideoRenderer);
                    }
                    if (floatVideoRenderer != null) {
                        remoteStream.videoTracks.get(0).removeSink(floatVideoRenderer);
                    }
                }
                // For example, starting from true the remote track ends up in the full window and
                // the pair (remote, local) is reported.
                localInFullScreen = false;
                updateFloatStreams(remoteStreamId, localStreamId);
                return;
            }

            // 把本地视频 sink 从悬浮渲染器移除，添加到全屏渲染器
            if (localStream != null && !localStream.videoTracks.isEmpty() && localStream.videoTracks.get(0) != null) {
                if (floatVideoRenderer != null) {
                    localStream.videoTracks.get(0).removeSink(floatVideoRenderer);
                }
                if (fullVideoRenderer != null) {
                    localStream.videoTracks.get(0).addSink(fullVideoRenderer);
                }
            }
            // 把远端视频 sink 从全屏渲染器移除，添加到悬浮渲染器
            if (remoteStream != null && !remoteStream.videoTracks.isEmpty() && remoteStream.videoTracks.get(0) != null) {
                if (floatVideoRenderer != null) {
                    remoteStream.videoTracks.get(0).addSink(floatVideoRenderer);
                }
                if (fullVideoRenderer != null) {
                    remoteStream.videoTracks.get(0).removeSink(fullVideoRenderer);
                }
            }
            localInFullScreen = true;
            updateFloatStreams(localStreamId, remoteStreamId);
        } catch (Exception e) {
            // A failure while moving sinks is only logged; localInFullScreen keeps its old value
            // if the exception hits before it is flipped.
            Logger.errorWithThrowable(TAG, "切换视频窗口失败", e);
        }
    }

    /**
     * 同步通话状态
     * <p>
     * 将摄像头、麦克风、音频路由状态同步出去
     */
    private void syncCallStatus() {
        // Encodes the flags: camera is 0 when off, otherwise 2 for the front camera and 1 for the
        // back; mic is 1 or 0; audio route is 2 for the speaker and 1 otherwise, the same values
        // passed to switchRoute.
        callStatus.setCameraState(cameraOn ? (MediaUtils.isFrontCamera() ? 2 : 1) : 0);
        callStatus.setMicState(micOn ? 1 : 0);
        callStatus.setAudioRouteState(speakerOn ? 2 : 1);
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
    }

    /**
     * 接听呼叫
     * <p>
     * 接听呼叫时发送已接听状态，并停止播放铃声与定时器
     */
    private void acceptCall() {
        // 发送已接听消息
        callStatus.setCallState(2);
        // Marks call state 2 and resends the status, then stops the ringtone and the timeout
        // timer; this method does not pull the remote stream, since startPullStream is called only
        // from onAnswerCall.
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
        // 停止铃声，取消定时器
        MediaPlayerManager.getInstance().stop();
        cancelTimeoutTimer();
    }

    /**
     * 关闭摄像头
     */
    private void closeCamera() {
        // Both the answered and waiting camera buttons are switched so the two layouts stay in
        // step; the flag is set first because syncCallStatus reads it.
        cameraOn = false;
        cameraOpenView.setVisibility(View.GONE);
        cameraCloseView.setVisibility(View.VISIBLE);

        waitAnswerCameraOpenView.setVisibility(View.GONE);
        waitAnswerCameraCloseView.setVisibility(View.VISIBLE);

        // The result of setCameraEnabled is only logged; the flag and buttons change even if it
        // returns false.
        boolean success = WebrtcManager.getInstance().setCameraEnabled(false);
        // 同步通话状态
        syncCallStatus();
        Logger.debug(TAG, "关闭摄像头 " + success);
    }

    private void openCamera() {
        // Mirror of closeCamera: the flag is updated before syncCallStatus reads it, and both
        // button pairs flip back.
        cameraOn = true;
        // 打开摄像头
        cameraCloseView.setVisibility(View.GONE);
        cameraOpenView.setVisibility(View.VISIBLE);

        waitAnswerCameraCloseView.setVisibility(View.GONE);
        waitAnswerCameraOpenView.setVisibility(View.VISIBLE);
        WebrtcManager.getInstance().setCameraEnabled(true);
        // 同步通话状态
        syncCallStatus();
    }

    /**
     * micOn is updated before syncCallStatus so the sent mic state is 0, and the waiting and
     * answered mic buttons stay in step.
     */
    private void muteMic() {
        // 关闭麦克风
        micOn = false;
        micOpenView.setVisibility(View.GONE);
        micCloseView.setVisibility(View.VISIBLE);

        waitAnswerMicOpenView.setVisibility(View.GONE);
        waitAnswerMicCloseView.setVisibility(View.VISIBLE);
        WebrtcManager.getInstance().setMuted(true);
        // 同步通话状态
        syncCallStatus();
    }

    /**
     * The same steps as muteMic in reverse, ending with mic state 1 in the status.
     */
    private void unmuteMic() {
        micOn = true;
        waitAnswerMicCloseView.setVisibility(View.GONE);
        waitAnswerMicOpenView.setVisibility(View.VISIBLE);
        micCloseView.setVisibility(View.GONE);
        micOpenView.setVisibility(View.VISIBLE);
        WebrtcManager.getInstance().setMuted(false);
        // 同步通话状态
        syncCallStatus();
    }

    private void turnOffSpeaker() {
        speakerOn = false;
        speakerOpenView.setVisibility(View.GONE);
        speakerCloseView.setVisibility(View.VISIBLE);

        // Route 1 is the value syncCallStatus sends when speakerOn is false.
        AudioSwitchManager.getInstance().switchRoute(1);
        syncCallStatus();
    }

    private void turnOnSpeaker() {
        speakerOn = true;
        speakerCloseView.setVisibility(View.GONE);
        speakerOpenView.setVisibility(View.VISIBLE);

        // Route 2 is the value refreshAudioRoute treats as the speaker.
        AudioSwitchManager.getInstance().switchRoute(2);
        syncCallStatus();
    }

    @Override
    public void onClick(View v) {
        // The answered and waiting layouts share handlers, so each pair of ids leads to the same
        // action. A button's id names its current state; for example, tapping btnMicOpen mutes.
        int id = v.getId();
        if (id == R.id.btnMinimize) {
            // 最小化按钮点击
            Logger.debug(TAG, "点击最小化");
            handleBackPressed();
        } else if (id == R.id.btnMicOpen || id == R.id.btnWaitAnswerMicOpen) {
            // 麦克风=》关
            Logger.debug(TAG, "麦克风=》关");
            muteMic();
        } else if (id == R.id.btnMicClose || id == R.id.btnWaitAnswerMicClose) {
            // 麦克风=》开
            Logger.debug(TAG, "麦克风=》开");
            unmuteMic();
        } else if (id == R.id.btnCameraOpen || id == R.id.btnWaitAnswerCameraOpen) {
            // 摄像头=》关
            Logger.debug(TAG, "摄像头=》关");
            closeCamera();
        } else if (id == R.id.btnCameraClose || id == R.id.btnWaitAnswerCameraClose) {
            // 摄像头=》开
            Logger.debug(TAG, "摄像头=》开");
            openCamera();
        } else if (id == R.id.btnCustomerInfo) {
            // 客户资料按钮点击
            Logger.debug(TAG, "点击客户资料");
        } else if (id == R.id.btnWaitAnswerSwitchCamera || id == R.id.btnSwitchCamera) {
            // 切换摄像头按钮点击
            Logger.debug(TAG, "点击切换摄像头");
            switchCamera();
        } else if (id == R.id.btnHangUp || id == R.id.btnWaitAnswerHangUp) {
            // 挂断按钮点击
            Logger.debug(TAG, "点击挂断");
            // The flag is set before hanging up so that onCallStop, if it follows, answers with
            // the stored status instead of hanging up again.
            hungUpByUser = true;
            handleHangUp(4);
        } else if (id == R.id.btnAnswer) {
            // 接听按钮点击
            Logger.debug(TAG, "点击接听");
            acceptCall();
        } else if (id == R.id.btnSpeakerOpen) {
            // 扬声器=》关
            Logger.debug(TAG, "扬声器=》关");
            turnOffSpeaker();
        } else if (id == R.id.btnSpeakerClose) {
            // 扬声器=》开
            Logger.debug(TAG, "扬声器=》开");
            turnOnSpeaker();
        } else if (id == R.id.btnSpeakerMenu) {
            // 选择音频路由
            Logger.debug(TAG, "点击选择音频路由");
            routePopup.show(this, speakerMenuLayout);
        } else if (id == R.id.svrFullVideo) {
            // 点击全部视频
            Logger.debug(TAG, "点击全部视频");
            // Before connection a tap on the full video does nothing; afterwards it toggles the
            // bottom controls between visible and invisible, undoing the delayed hide from
            // showConnectedView.
            if (isConnected) {
                bottomControlsLayout.setVisibility(bottomControlsLayout.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
            }
        } else if (id == R.id.flFloatVideo) {
            // 点击悬浮视频框
            Logger.debug(TAG, "点击悬浮视频框");
            swapVideoWindows();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep-screen-on is held only while the screen is in the foreground, and the renderers are
        // released whenever it leaves.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.debug(TAG, "屏幕常亮已关闭");
        releaseVideoViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.debug(TAG, "屏幕常亮已开启");
        Logger.debug(TAG, "onCameraClosed: " + cameraClosed);
        // If the camera was closed while away, the stale stream is dropped so resumeVideo() does
        // not bind its track. Publishing restarts, and the new stream arrives in
        // onMediaStreamCreated's camera-closed branch.
        if (cameraClosed) {
            localStream = null;
            WebrtcManager.getInstance().resumePublish();
        }
        // Rebuilds the renderers if onPause released them; with a null local stream, only the
        // remote track, if any, is bound.
        resumeVideo();
    }

    @Override
    protected void handleHangUp(int hangupCode) {
        // 停止视频渲染
        if (fullVideoRenderer != null) {
            // Clears each renderer's last frame before releasing it and nulls the field; the base
            // class then carries out the actual hang-up.
            fullVideoRenderer.clearImage();
            fullVideoRenderer.release();
            fullVideoRenderer = null;
        }
        if (floatVideoRenderer != null) {
            floatVideoRenderer.clearImage();
            floatVideoRenderer.release();
            floatVideoRenderer = null;
        }
        super.handleHangUp(hangupCode);
    }

    @Override
    public void onAnswerCall(UserInfo newUser) {
        // Cancels the timeout timer, then lets the answering user's stream id and token replace
        // any from bindViews before startPullStream subscribes to them.
        Logger.debug(TAG, "onAnswerCall: " + newUser.toString());
        // 停止铃声，取消定时器
        cancelTimeoutTimer();
        // 更新对方用户信息
        this.remoteStreamId = newUser.getStreamId();
        this.remoteToken = newUser.getPullToken();
        // 开始拉流
        startPullStream();
    }

    @Override
    public void onCallStop() {
        Logger.debug(TAG, "onStopCall");
        // After this side's hang-up, handleHangUp returns at its guard, so the stop is answered
        // here with the status (code 4) and the stop result; otherwise it hangs up with code 7.
        if (hungUpByUser) {
            CallModuleHelper.getInstance().sendCallStatus(callStatus);
            CallModuleHelper.getInstance().sendStopCallResult(new CallbackEvent(0));
            return;
        }
        handleHangUp(7);
    }

    @Override
    public void onNetworkChanged(int networkType, boolean connected) {
        // Network changes are only logged here.
        Logger.debug(TAG, "onNetworkStateChanged: " + networkType + " " + connected);
    }
}
