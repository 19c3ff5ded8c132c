/*
 * Runs the voice call screen on top of BaseActivity. initRtc publishes this side's audio using the
 * stream id and token that bindViews reads from the CallInfo. When the peer answers, onAnswerCall
 * hands over the peer's stream and startPullStream subscribes to it. Mic and speaker changes flip
 * a pair of button layouts, update a flag and copy it into the shared callStatus, which is resent
 * through CallModuleHelper. Publisher stats rewrite the tip text whenever this side's weak-network
 * state changes. Both listeners and initRtc read views and stream fields set in bindViews, so
 * bindViews has to have run first.
 */
package com.misanix.tools.call.ui;

import android.view.View;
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
import com.misanix.tools.call.utils.ImageLoader;
import com.misanix.tools.call.utils.Logger;

import java.util.List;

import org.webrtc.MediaStream;

/**
 * 语音通话
 */
public class ChatVoiceCallActivity extends BaseActivity {

    private static final String TAG = "ChatVoiceCallActivity";

    /**
     * Tracks whether the microphone is live. It decides which of the two mic buttons is visible,
     * and it sets the micState sent in callStatus (1 when on, 0 when off).
     */
    private boolean micOn = true;

    /**
     * 扬声器开启
     */
    private boolean speakerOn = false;

    //互动语音房间信息
    private String publishToken, publishStreamId;
    /**
     * The peer's stream id and pull token. bindViews fills them for incoming calls, onAnswerCall
     * overwrites them, and startPullStream reads them.
     */
    private String pullToken, pullStreamId;

    //对方当前网络是否弱
    private boolean otherNetworkWeak = false;
    //当前网络是否弱
    private boolean networkWeak = false;

    /**
     * Shows network and waiting hints. It is cleared once the call connects and rewritten by the
     * publish stats callback.
     */
    private TextView tipText;

    /**
     * Each mic and speaker state has its own button layout, and only one of each pair is visible.
     * Tapping the visible one switches to the other state.
     */
    private LinearLayout waitAnswerLayout, answeredLayout, micOnLayout, micOffLayout, speakerOnLayout, speakerOffLayout;

    /**
     * Set only by a hang-up tap, just before handleHangUp(4). A later onCallStop then reports the
     * stop result instead of hanging up again with code 7.
     */
    private boolean hungUpByUser = false;

    /**
     * Built once and reused, so repeated initRtc calls register the same object rather than a
     * fresh one each time.
     */
    private RtcEventListener publishListener;

    /**
     * Built once like publishListener, so repeated startPullStream calls register the same
     * observer instance.
     */
    private ConnectionEventListener pullListener;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat_voice_call;
    }

    /**
     * Sets up WebrtcManager and starts publishing this side's audio. A thrown setup exception and
     * a later publish onError both end the call with code 6; onError also reports the error code
     * to CallModuleHelper first.
     */
    @Override
    protected void initRtc() {
        Logger.debug(TAG, "initRtc");
        WebrtcManager.getInstance().initialize(this);
        try {
            //设置事件监听
            if (null == publishListener) {
                publishListener = new RtcEventListener() {
                    @Override
                    public void onStarted() {
                        Logger.debug(TAG, "onPublishStarted");
                        // Code 0 reports a successful start.
                        CallModuleHelper.getInstance().sendStartCallResult(new CallbackEvent(0));

                    }

                    @Override
                    public void onError(int code, String message) {
                        Logger.debug(TAG, "onError: " + code + " " + message);
                        CallModuleHelper.getInstance().sendStartCallResult(new CallbackEvent(code, message));
                        //有错误，关闭界面
                        handleHangUp(6);

                    }

                    // Work happens only when the weak flag differs from the stored quality.
                    // Example: with callQuality 0, a weak report makes true differ from false, so
                    // quality becomes 1, the status is sent and the weak tip shows. The next weak
                    // report matches and changes nothing.
                    @Override
                    public void onStatsReceived(PublishStats data) {
                        // Stats arrive on the WebRTC signaling thread; the tip is a view, so it
                        // is updated on the UI thread.
                        runOnUiThread(() -> {
                            //网络变化 (计算之前的网络状态，是否跟当前一致)
                            if (data.getIsWeakNetwork() != (callStatus.getCallQuality() == 1)) {
                                //当前弱网络
                                callStatus.setCallQuality(data.getIsWeakNetwork() ? 1 : 0);
                                CallModuleHelper.getInstance().sendCallStatus(callStatus);

                                if (data.getIsWeakNetwork()) {
                                    networkWeak = true;
                                    tipText.setText(getString(R.string.tip_call_network_weak));
                                } else {
                                    networkWeak = false;
                                    // On recovery, the tip shows the peer's weak warning if that
                                    // flag is set. Otherwise it is empty once connected, or else
                                    // shows the invitation text for a one-to-one call and the
                                    // waiting text for other calls.
                                    tipText.setText(otherNetworkWeak ? getString(R.string.tip_call_other_network_weak) : (isConnected ? "" : callInfo.isOneToOneCall() ? getString(R.string.tip_voice_invitation) : getString(R.string.tip_waiting_for_answer)));
                                }
                            }
                        });
                    }
                };
            }
            // Registered before startPublish, so the listener is in place when publishing begins.
            WebrtcManager.getInstance().addPublishListener(publishListener);
            // 启动预览、连接RTC
            WebrtcManager.getInstance().startPublish(publishStreamId, publishToken, true, false);
            Logger.debug(TAG, "RTC 初始化完成，预览已启动");
        } catch (Exception e) {
            Logger.error(TAG, "startPublishing error: " + e.getMessage());
            handleHangUp(6);
        }

    }

    /**
     * Each mic and speaker button is named for the state it shows, so tapping the "open" one turns
     * that feature off and the "close" one turns it on. Both hang-up buttons mark the hang-up as
     * the user's before ending with code 4.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnMinimize) {
            Logger.debug(TAG, "点击最小化");
            handleBackPressed();
        } else if (id == R.id.btnMicOpen) {
            Logger.debug(TAG, "麦克风=》关");
            muteMic();
        } else if (id == R.id.btnMicClose) {
            Logger.debug(TAG, "麦克风=》开");
            unmuteMic();
        } else if (id == R.id.btnCustomerInfo) {
            // Only logs; no further action is taken here.
            Logger.debug(TAG, "点击客户资料");
        } else if (id == R.id.btnHangUp || id == R.id.btnWaitAnswerHangUp) {
            Logger.debug(TAG, "点击挂断");
            hungUpByUser = true;
            handleHangUp(4);
        } else if (id == R.id.btnAnswer) {
            Logger.debug(TAG, "点击接听");
            answerCall();
        } else if (id == R.id.btnSpeakerOpen) {
            Logger.debug(TAG, "扬声器=》关");
            routeToEarpiece();
        } else if (id == R.id.btnSpeakerClose) {
            Logger.debug(TAG, "扬声器=》开");
            routeToSpeaker();
        } else if (id == R.id.btnSpeakerMenu) {
            Logger.debug(TAG, "点击选择音频路由");
            // The route popup is anchored to the speaker menu layout, which refreshAudioRoute
            // shows only when more than two routes exist.
            routePopup.show(this, speakerMenuLayout);
        }
    }

    /**
     * Looks up the views, wires every button to onClick and, when a CallInfo is present, creates
     * and sends the initial callStatus before reading the stream fields.
     */
    @Override
    protected void bindViews(CallInfo callInfo) {
        super.bindViews(callInfo);
        ImageView btnMinimize = findViewById(R.id.btnMinimize);
        ImageView ivHeadImage = findViewById(R.id.ivHeadImage);
        TextView tvNickname = findViewById(R.id.tvNickname);
        //网络情况
        tipText = findViewById(R.id.tvTip);
        //麦克风
        micOnLayout = findViewById(R.id.btnMicOpen);
        micOffLayout = findViewById(R.id.btnMicClose);
        //客户资料
        LinearLayout customerInfoLayout = findViewById(R.id.btnCustomerInfo);
        LinearLayout btnHangUp = findViewById(R.id.btnHangUp);
        //接听
        LinearLayout btnAnswer = findViewById(R.id.btnAnswer);
        //扬声器
        speakerOnLayout = findViewById(R.id.btnSpeakerOpen);
        speakerOffLayout = findViewById(R.id.btnSpeakerClose);

        //waitting
        waitAnswerLayout = findViewById(R.id.llWaitAnswer);
        answeredLayout = findViewById(R.id.llAnswered);
        LinearLayout btnWaitAnswerHangUp = findViewById(R.id.btnWaitAnswerHangUp);

        btnMinimize.setOnClickListener(this);
        micOnLayout.setOnClickListener(this);
        micOffLayout.setOnClickListener(this);
        customerInfoLayout.setOnClickListener(this);
        btnHangUp.setOnClickListener(this);
        btnAnswer.setOnClickListener(this);
        speakerOnLayout.setOnClickListener(this);
        speakerOffLayout.setOnClickListener(this);
        btnWaitAnswerHangUp.setOnClickListener(this);

        // This side's stream and token are filled for every call; the pull fields only for
        // incoming calls, otherwise they stay null here.
        if (null != callInfo) {
            createCallStatus();
            //获取自己的信息
            UserInfo myInfo = callInfo.getUserInfo();
            // Assumes the CallInfo carries this side's UserInfo; a null one would throw here.
            publishStreamId = myInfo.getStreamId();
            publishToken = myInfo.getPushToken();
            if (callInfo.isIncomingType()) {
                // For an incoming call, the first entry of the user list is taken as the caller,
                // so the list must not be empty.
                UserInfo peerInfo = callInfo.getUserInfoList().get(0);
                String headImage = peerInfo.getAvatarUrl();
                Logger.debug(TAG, "headImage=" + headImage);
                // A null or empty avatar URL shows the default customer icon without calling the
                // loader.
                if (null == headImage || headImage.isEmpty()) {
                    ivHeadImage.setImageResource(R.mipmap.ic_customer_info);
                } else {
                    ImageLoader.getInstance().loadImageWithDefault(ivHeadImage, headImage, R.mipmap.ic_customer_info);
                }
                tvNickname.setText(peerInfo.getNickname());

                pullStreamId = peerInfo.getStreamId();
                pullToken = peerInfo.getPullToken();

                // For an incoming call of type 2, the answered layout with the waiting tip is
                // shown at once instead of the answer buttons.
                if (callInfo.getCallType() == 2) {
                    showWaiting();
                }

            }
        }
    }

    @Override
    public void onRouteChanged(int newRouteType) {
        Logger.debug(TAG, "onAudioRouteChanged: " + newRouteType);
        refreshAudioRoute();
    }

    @Override
    public void onAnswerCall(UserInfo userInfo) {
        Logger.debug(TAG, "onAnswerCall: " + userInfo.toString());
        cancelTimeoutTimer();
        //被接听，就可以去拉取 对方的流
        pullStreamId = userInfo.getStreamId();
        pullToken = userInfo.getPullToken();
        //拉流
        startPullStream();
    }

    @Override
    public void onCallStop() {
        Logger.debug(TAG, "onStopCall");
        // After this side's hang-up, handleHangUp returns at its guard, so the stop is answered
        // here with the status (code 4) and the stop result; otherwise it hangs up with code 7.
        if (hungUpByUser) {
            // The status sent here reflects the last values stored in callStatus.
            CallModuleHelper.getInstance().sendCallStatus(callStatus);
            CallModuleHelper.getInstance().sendStopCallResult(new CallbackEvent(0));
            return;
        }
        handleHangUp(7);
    }

    @Override
    public void onNetworkChanged(int networkType, boolean connected) {
        Logger.debug(TAG, "onNetworkStateChanged: " + networkType + " " + connected);
    }

    /**
     * Runs once the peer's audio arrives. It does the same layout swap as showWaiting, then marks
     * the call connected, which empties the recovered-network tip, sets call state 3 and reports
     * the answer as successful.
     */
    private void showCalling() {
        showRoutePopup();
        tipText.setText("");
        waitAnswerLayout.setVisibility(View.GONE);
        answeredLayout.setVisibility(View.VISIBLE);
        micOnLayout.setVisibility(micOn ? View.VISIBLE : View.GONE);
        micOffLayout.setVisibility(micOn ? View.GONE : View.VISIBLE);

        refreshAudioRoute();

        isConnected = true;
        callStatus.setCallState(3);
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
        CallModuleHelper.getInstance().sendAnswerCallResult(new CallbackEvent(0));
    }

    /**
     * Same layout as showCalling but with the waiting tip, and it leaves the call state and
     * connection flag unchanged.
     */
    private void showWaiting() {
        showRoutePopup();
        tipText.setText(getString(R.string.tip_waiting_for_answer));
        waitAnswerLayout.setVisibility(View.GONE);
        answeredLayout.setVisibility(View.VISIBLE);
        micOnLayout.setVisibility(micOn ? View.VISIBLE : View.GONE);
        micOffLayout.setVisibility(micOn ? View.GONE : View.VISIBLE);

        refreshAudioRoute();
    }

    /**
     * With more than two routes, such as earpiece, speaker and a headset (3), the two toggle
     * buttons give way to a menu labelled with the current route's name. With two or fewer,
     * speakerOn is re-read as "current route equals 2", so the toggle matches the real route.
     */
    private void refreshAudioRoute() {
        List<?> audioList = AudioSwitchManager.getInstance().getAvailableRoutes();
        Logger.debug(TAG, "audioList=" + audioList);
        if (audioList.size() > 2) {
            //走路由选择
            speakerOnLayout.setVisibility(View.GONE);
            speakerOffLayout.setVisibility(View.GONE);
            speakerMenuLayout.setVisibility(View.VISIBLE);
            speakerMenuText.setText(AudioSwitchManager.getInstance().getCurrentRouteName());
        } else {
            speakerOn = AudioSwitchManager.getInstance().getCurrentRoute() == 2;
            speakerOnLayout.setVisibility(speakerOn ? View.VISIBLE : View.GONE);
            speakerOffLayout.setVisibility(speakerOn ? View.GONE : View.VISIBLE);
            //走原来的方式
            speakerMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 同步通话状态
     */
    private void syncCallStatus() {
        callStatus.setMicState(micOn ? 1 : 0);
        // speakerOn maps to route value 2 and off to 1. These are the same values passed to
        // switchRoute and compared in refreshAudioRoute.
        callStatus.setAudioRouteState(speakerOn ? 2 : 1);
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
    }

    /**
     * Sets call state 2, stops the playing media and cancels the timeout. It does not subscribe to
     * the peer; in this class, only onAnswerCall starts the pull.
     */
    private void answerCall() {
        callStatus.setCallState(2);
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
        MediaPlayerManager.getInstance().stop();
        cancelTimeoutTimer();
    }

    /**
     * The flag changes before syncCallStatus, because the status is built from micOn at send time;
     * reversing the order would send the old value.
     */
    private void muteMic() {
        micOn = false;
        micOnLayout.setVisibility(View.GONE);
        micOffLayout.setVisibility(View.VISIBLE);
        WebrtcManager.getInstance().setMuted(true);
        syncCallStatus();
    }

    private void unmuteMic() {
        micOn = true;
        micOffLayout.setVisibility(View.GONE);
        micOnLayout.setVisibility(View.VISIBLE);
        WebrtcManager.getInstance().setMuted(false);
        syncCallStatus();
    }

    /**
     * speakerOn is set before syncCallStatus for the same reason as in muteMic, so the sent route
     * value (1 here) matches the switch.
     */
    private void routeToEarpiece() {
        speakerOn = false;
        speakerOnLayout.setVisibility(View.GONE);
        speakerOffLayout.setVisibility(View.VISIBLE);
        AudioSwitchManager.getInstance().switchRoute(1);
        syncCallStatus();
    }

    private void routeToSpeaker() {
        speakerOn = true;
        speakerOffLayout.setVisibility(View.GONE);
        speakerOnLayout.setVisibility(View.VISIBLE);
        AudioSwitchManager.getInstance().switchRoute(2);
        syncCallStatus();
    }

    /**
     * The first argument is 1 for a one-to-one call, otherwise 0. The object lives in the shared
     * callStatus field, which later steps mutate and resend.
     */
    private void createCallStatus() {
        callStatus = new CallStatus(callInfo.isOneToOneCall() ? 1 : 0,
                1, 0,
                1, 0);
        CallModuleHelper.getInstance().sendCallStatus(callStatus);
    }

    /**
     * The observer is registered for pullStreamId before startSubscribe. A subscribe onError only
     * reports a failed answer and does not hang up, while a thrown exception here ends the call
     * with code 6.
     */
    private void startPullStream() {
        try {
            if (null == pullListener) {
                pullListener = new ConnectionEventListener() {
                    @Override
                    public void onAudioStreamAvailable(String userId, MediaStream stream) {
                        Logger.debug(TAG, "onAudioStreamAvailable: " + userId);
                        // Posting to handler moves the view changes and timer start out of the
                        // WebRTC callback. updateFloatStreams gets the peer's user id along with
                        // this side's stream id.
                        handler.post(() -> {
                            showCalling();
                            startCallTimer();
                            updateFloatStreams(userId, publishStreamId);
                        });
                    }

                    @Override
                    public void onSubscribeStarted(String userId) {
                        Logger.debug(TAG, "onSubscribeStarted :" + userId);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Logger.debug(TAG, "onError: " + code + " " + desc);
                        CallModuleHelper.getInstance().sendAnswerCallResult(new CallbackEvent(code, desc));
                    }
                };
            }
            WebrtcManager.getInstance().addSubscriberObserver(pullStreamId, pullListener);
            WebrtcManager.getInstance().startSubscribe(pullStreamId, pullToken, false, true);
        } catch (Exception e) {
            Logger.error(TAG, "startPullStream error: " + e.getMessage());
            handleHangUp(6);
        }
    }
}
