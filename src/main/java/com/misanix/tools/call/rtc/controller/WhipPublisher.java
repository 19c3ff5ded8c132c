/*
 * Publishes the device's local camera and microphone to a WHIP endpoint over a send-only WebRTC
 * peer connection. startPublishing builds the local stream, creates the connection and adds the
 * tracks, then chains createOffer, setLocalDescription, postOffer and handleAnswer through
 * asynchronous callbacks until the remote answer is applied and onStarted fires. A one-second
 * stats timer feeds reportStats, which forwards parsed stats and derives speaking and not-speaking
 * events from the audio level. stopPublishing and restartPublishing share the teardown of the
 * timer, connection and tracks, and both issue an HTTP DELETE of the stored resource URL. The
 * publishing, restarting and cameraClosed flags coordinate these paths, and restartIfCameraClosed
 * uses them to rebuild a session after the camera closes.
 */
package com.misanix.tools.call.rtc.controller;

import android.text.TextUtils;

import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.rtc.http.HttpSignalingClient;
import com.misanix.tools.call.rtc.http.callback.BasicCallback;
import com.misanix.tools.call.rtc.http.callback.DetailedCallback;
import com.misanix.tools.call.rtc.listeners.PublishStatsListener;
import com.misanix.tools.call.rtc.listeners.RtcEventListener;
import com.misanix.tools.call.rtc.listeners.SdpLogObserver;
import com.misanix.tools.call.rtc.model.PublishStats;
import com.misanix.tools.call.rtc.utils.MediaUtils;
import com.misanix.tools.call.rtc.utils.WebRtcStatsParser;
import com.misanix.tools.call.utils.Logger;
import com.misanix.tools.call.utils.PermissionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Each publisher drives one session at a time. Callbacks arrive on WebRTC, HTTP-client and Timer
 * threads, and they read and write the same unsynchronized fields.
 */
public class WhipPublisher {

    private final RtcEventListener listener;
    private final PeerConnectionFactory factory;

    private MediaStream mediaStream;
    private PeerConnection peerConnection;
    private String streamName;
    private String resourceId = "";
    private String resourceUrl = "";

    private Timer statsTimer;

    private boolean publishing = false;
    private boolean audioMuted = false;
    private boolean speaking = false;
    private long lastStatsTime;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean cameraClosed = false;
    private boolean restarting = false;

    /**
     * The listener may be null; every use of this field checks it before calling.
     */
    public WhipPublisher(RtcEventListener listener, PeerConnectionFactory factory) {
        this.listener = listener;
        this.factory = factory;
    }

    /**
     * The ICE servers are those earlier Link headers named. Unified Plan is needed for addTrack
     * with stream ids, RTCP must be multiplexed with RTP, and gathering continues after the first
     * candidates.
     */
    private PeerConnection.RTCConfiguration createConfiguration() {
        List<PeerConnection.IceServer> iceServers = HttpSignalingClient.getInstance().getIceServers();
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // ALL lets ICE use host, server-reflexive and relay candidates, not only relayed ones.
        config.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        return config;
    }

    public String getStreamName() {
        return streamName;
    }

    /**
     * The flow returns before the exchange finishes. Success is signalled later by onStarted, and
     * failure by onError codes 2001 to 2005. An empty name or URL fails with 2010, but reportError
     * only forwards while streamName is non-null, so on a fresh publisher that error is only
     * logged.
     */
    public void startPublishing(String streamName, String streamUrl, boolean audioEnabled, boolean videoEnabled) {
        if (TextUtils.isEmpty(streamName) || TextUtils.isEmpty(streamUrl)) {
            reportError(2010, "流标识符或流 URL 为空");
            return;
        }
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        // A new capture starts below, so a close reported by the previous one no longer applies.
        this.cameraClosed = false;

        // The old session is torn down first. stopPublishing clears streamName in its finally
        // block, which is why the new name is assigned only after this call.
        if (publishing) {
            stopPublishing();
        }

        this.streamName = streamName;

        try {
            // Only an error or a close sets cameraClosed and notifies the listener; disconnect and
            // freeze events are only logged. Nothing restarts automatically, so a caller must
            // invoke restartIfCameraClosed.
            CameraVideoCapturer.CameraEventsHandler capturerObserver = new CameraVideoCapturer.CameraEventsHandler() {
                @Override
                public void onCameraError(String errorDescription) {
                    Logger.error("WHIPPublisher", "视频采集器错误: " + errorDescription);
                    Logger.debug("WHIPPublisher", "视频权限: " + PermissionUtils.hasCameraPermission(WebrtcManager.getInstance().getAppContext()));
                    cameraClosed = true;
                    if (listener != null) {
                        listener.onCameraClosed();
                    }
                }

                @Override
                public void onCameraDisconnected() {
                    Logger.error("WHIPPublisher", "视频采集器断开");
                }

                @Override
                public void onCameraFreezed(String errorDescription) {
                    Logger.error("WHIPPublisher", "视频采集器冻结: " + errorDescription);
                }

                @Override
                public void onCameraOpening(String cameraName) {
                    Logger.debug("WHIPPublisher", "视频采集器打开中: " + cameraName);
                }

                @Override
                public void onFirstFrameAvailable() {
                    Logger.debug("WHIPPublisher", "视频采集器第一帧可用");
                    // The listener is notified here on top of the notification right after the
                    // stream is created. With video enabled it therefore receives
                    // onMediaStreamCreated twice for the same stream.
                    if (listener != null && mediaStream != null && videoEnabled) {
                        Logger.debug("WHIPPublisher", "onMediaStreamCreated: " + mediaStream);
                        listener.onMediaStreamCreated(mediaStream);
                    }
                }

                @Override
                public void onCameraClosed() {
                    Logger.debug("WHIPPublisher", "视频采集器已关闭 " + (listener != null));
                    cameraClosed = true;
                    if (listener != null) {
                        listener.onCameraClosed();
                    }
                }
            };

            mediaStream = MediaUtils.createLocalStream(WebrtcManager.getInstance().getAppContext(), factory, streamName, WebrtcManager.getInstance().getEglBase(), audioEnabled, videoEnabled, capturerObserver);
            if (listener != null && mediaStream != null) {
                Logger.debug("WHIPPublisher", "onMediaStreamCreated: " + mediaStream);
                listener.onMediaStreamCreated(mediaStream);
            }

            PeerConnection.RTCConfiguration config = createConfiguration();
            peerConnection = factory.createPeerConnection(config, new PeerConnection.Observer() {
                @Override
                public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] WHIP 连接状态: " + state);
                    if (listener != null) {
                        listener.onPeerConnectionChange(state);
                    }
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] WHIP ICE 连接状态: " + state);
                    if (listener != null) {
                        listener.onIceConnectionChange(state);
                    }
                    // Every state is forwarded to the listener. Only DISCONNECTED while a restart
                    // is in progress is reported as error 2007; FAILED and other states produce no
                    // error here.
                    if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED) {
                        if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                            if (restarting) {
                                reportError(2007, "[" + streamName + "] ICE 连接失败: " + state);
                            }
                        }
                    }
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] WHIP ICE 收集状态: " + state);
                }

                @Override
                public void onSignalingChange(PeerConnection.SignalingState state) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] WHIP 信令状态: " + state);
                    if (listener != null) {
                        listener.onSignalingChange(state);
                    }
                }

                @Override
                public void onAddStream(MediaStream stream) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] 收到流: " + stream.getId());
                }

                @Override
                public void onRemoveStream(MediaStream stream) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] 收到流: " + stream.getId());
                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] 收到轨道");
                }

                @Override
                public void onRemoveTrack(RtpReceiver rtpReceiver) {
                    Logger.debug("WHIPPublisher", "[" + streamName + "] 移除轨道");
                }

                // Candidates are never sent on their own; only the SDP passed to
                // setLocalDescription is posted to the server.
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                }

                @Override
                public void onRenegotiationNeeded() {
                }

                @Override
                public void onIceConnectionReceivingChange(boolean receiving) {
                }
            });
            // Tracks must be attached before createOffer so the offer describes them. If
            // createPeerConnection returned null, addStreamTracks skips every track and
            // createOffer's own catch reports 2001.
            addStreamTracks(mediaStream);
            // 调用 createOffer 开始信令流程
            createOffer(streamUrl);

            // 启动 Stats 定时器 - 每 1 秒收集一次 Stats
            startStatsTimer();
        } catch (Exception ex) {
            // This only catches exceptions thrown synchronously while building the stream or the
            // connection. Asynchronous failures come back through the SDP and HTTP callbacks.
            reportError(2001, "开始推流失败: " + ex.getMessage());
        }
    }

    /**
     * The offer uses empty constraints, because send direction comes from the added tracks. On
     * success the offer is applied locally, and only after that is it posted, so the posted SDP is
     * the one actually set.
     */
    private void createOffer(String streamUrl) {
        try {
            MediaConstraints mediaConstraints = new MediaConstraints();
            peerConnection.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    setLocalDescription(sdp, streamUrl);
                }

                @Override
                public void onSetSuccess() {
                    Logger.debug("WHIPPublisher", "createOffer onSetSuccess");
                }

                @Override
                public void onCreateFailure(String error) {
                    onOfferFailure(error);
                }

                @Override
                public void onSetFailure(String error) {
                    onOfferFailure(error);
                }
            }, mediaConstraints);
        } catch (Exception ex) {
            Logger.errorWithThrowable("WHIPPublisher", "发送 WHIP Offer 异常: " + ex.getMessage(), ex);
            reportError(2001, "[" + streamName + "] 发送 WHIP Offer 失败: " + ex.getMessage());
        }
    }

    /**
     * The POST waits for setLocalDescription to succeed; a failure reports 2004 and the chain
     * stops there.
     */
    private void setLocalDescription(SessionDescription sdp, String streamUrl) {
        peerConnection.setLocalDescription(
                new SdpLogObserver("WHIPPublisher", "设置本地描述",
                        () -> postOffer(sdp, streamUrl),
                        () -> reportError(2004, "[" + streamName + "] 设置本地描述失败")),
                sdp
        );
    }

    /**
     * onComplete's location argument is not passed on. handleAnswer receives the URL the offer was
     * posted to in that position, together with the Link header and the resource URL.
     */
    private void postOffer(SessionDescription sdp, String streamUrl) {
        HttpSignalingClient.getInstance().postSdpOffer(streamUrl, sdp.description, new DetailedCallback() {
            @Override
            public void onComplete(String sdpAnswer, String location, String link, String resourceUrl) {
                handleAnswer(sdpAnswer, streamUrl, link, resourceUrl);
            }

            @Override
            public void onFailure(int statusCode, String error) {
                handleHttpError(statusCode, error);
            }
        });
    }

    /**
     * Any exception here is only logged: publishing stays false and no onError fires.
     */
    private void handleAnswer(String sdpAnswer, String location, String link, String resourceUrl) {
        try {
            // This stores the endpoint the offer went to, which postOffer passes in as location.
            // restartPublishing later posts its new offer to this value, while DELETE requests go
            // to resourceUrl.
            resourceId = location;
            this.resourceUrl = resourceUrl;
            if (listener != null) {
                // onResourceCreated fires before the answer is applied, so it can precede a later
                // 2005 error.
                listener.onResourceCreated(location);
            }
            Logger.debug("WHIPPublisher", "WHIP 资源创建成功: " + location);

            // 设置远程描述（Answer）
            SessionDescription answer = new SessionDescription(
                    SessionDescription.Type.ANSWER,
                    sdpAnswer
            );
            // The connection can be null here if stopPublishing ran while the POST was in flight;
            // the answer is then dropped, but the Link servers are still recorded.
            if (peerConnection != null) {
                peerConnection.setRemoteDescription(
                        new SdpLogObserver("WHIPPublisher", "设置远程描述",
                                () -> {
                                    // Only this path sets publishing to true. A restart counts as
                                    // finished only once the new answer has been applied.
                                    publishing = true;
                                    restarting = false;
                                    if (listener != null) {
                                        listener.onStarted();
                                    }
                                },
                                () -> reportError(2005, "[" + streamName + "] 设置远程描述失败")),
                        answer
                );
            }

            // 从 Link 头部添加 ICE 服务器
            if (link != null) {
                // Servers from the Link header go to the signalling client, for the connections
                // built after this one.
                HttpSignalingClient.getInstance().addIceServersFromLinks(link);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("WHIPPublisher", "处理 SDP 交换成功异常: " + e.getMessage(), e);
        }
    }

    /**
     * Both offer-creation and offer-set failures land here. The listener is called directly rather
     * than through reportError, so it fires even when streamName is null.
     */
    private void onOfferFailure(String error) {
        Logger.error("WHIPPublisher", "WHIP 发送 Offer 失败: " + error);
        publishing = false;
        restarting = false;
        if (listener != null) {
            listener.onError(2001, "创建 Offer 失败: " + error);
        }
    }

    private void handleHttpError(int statusCode, String error) {
        // 409 maps to 2006 and also calls onPublishStreamBusy, 408 and 504 map to 2003, and
        // everything else maps to 2002. Every branch clears publishing and restarting.
        if (statusCode == 409) {
            if (listener != null) {
                listener.onPublishStreamBusy();
                listener.onError(2006, "WHIP 请求失败: " + statusCode + " " + error);
            }
            Logger.error("WHIPPublisher", "WHIP 请求失败: 流通道被占用 " + error);
        } else if (statusCode == 408 || statusCode == 504) {
            Logger.error("WHIPPublisher", "WHIP 请求超时: " + statusCode + " " + error);
            if (listener != null) {
                listener.onError(2003, "WHIP 请求超时: " + statusCode + " " + error);
            }
        } else {
            Logger.error("WHIPPublisher", "WHIP 请求失败: " + statusCode + " " + error);
            if (listener != null) {
                listener.onError(2002, "WHIP 请求失败: " + statusCode + " " + error);
            }
        }
        publishing = false;
        restarting = false;
    }

    /**
     * Each track is added with the stream's id as its only stream id, so the remote side can group
     * audio and video under one stream.
     */
    private void addStreamTracks(MediaStream stream) {
        if (stream == null) {
            return;
        }

        // 添加音频轨道 - 使用 addTrack API
        for (AudioTrack audioTrack : stream.audioTracks) {
            if (peerConnection != null) {
                peerConnection.addTrack(audioTrack, Collections.singletonList(stream.getId()));
            }
        }

        // 添加视频轨道 - 使用 addTrack API
        for (VideoTrack videoTrack : stream.videoTracks) {
            if (peerConnection != null) {
                peerConnection.addTrack(videoTrack, Collections.singletonList(stream.getId()));
            }
        }

        // 获取 senders 并设置优化参数 - 使用 addTrack 后获取的 sender
        if (peerConnection != null) {
            RtpSender videoSender = null;
            List<RtpSender> senders = peerConnection.getSenders();
            for (RtpSender sender : senders) {
                // The video sender is matched by the literal id "video_track". When no sender
                // matches, its parameters are left unchanged.
                if ("video_track".equals(sender.id())) {
                    videoSender = sender;
                    break;
                }
            }

            if (videoSender != null) {
                RtpParameters params = videoSender.getParameters();
                // Under bandwidth or CPU pressure, MAINTAIN_RESOLUTION tells WebRTC to lower the
                // frame rate instead of the resolution. The value must be written back through
                // setParameters to take effect.
                params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
                videoSender.setParameters(params);
            }
        }
    }

    /**
     * The new session is created on a different thread from the caller, inside the DELETE success
     * callback. With an empty resourceUrl the old session is torn down but no new one starts, and
     * restarting stays true.
     */
    public void restartPublishing() {
        // A restart requires a live, established session. While a restart is pending, publishing
        // is false, so a second call is rejected here.
        if (peerConnection == null || !publishing) {
            Logger.error("WHIPPublisher", "restartVideoTrack失败：PeerConnection未初始化或未推流");
            return;
        }
        try {
            // 停止推流但保持流标识符
            publishing = false;
            // Until handleAnswer succeeds or an offer or HTTP error clears it, restarting makes an
            // ICE DISCONNECTED report error 2007 and keeps restartIfCameraClosed from triggering
            // again.
            restarting = true;

            // 停止统计定时器
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }

            // 关闭 PeerConnection
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection = null;
            }

            // 释放媒体流 track
            if (mediaStream != null) {
                for (AudioTrack track : mediaStream.audioTracks) {
                    track.dispose();
                }
                for (VideoTrack track : mediaStream.videoTracks) {
                    track.dispose();
                }
                mediaStream = null;
            }
            // This is called after the tracks are disposed and before startPublishing builds a new
            // local stream; stopPublishing does not call it.
            MediaUtils.release();
            if (!TextUtils.isEmpty(resourceUrl)) {
                try {
                    // 删除旧资源成功后重新推流
                    HttpSignalingClient.getInstance().deleteResource(resourceUrl, new BasicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.debug("WHIPPublisher", "删除 WHIP 资源成功");
                            try {
                                // publishing is already false, so startPublishing does not run
                                // stopPublishing. Because resourceId holds the original WHIP
                                // endpoint, the new offer goes to the same place as before.
                                startPublishing(streamName, resourceId, audioEnabled, videoEnabled);
                            } catch (Exception ex) {
                                Logger.error("WHIPPublisher", "restartVideoTrack失败：startPublishing异常");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error) {
                            Logger.debug("WHIPPublisher", "删除 WHIP 资源失败: " + statusCode + " " + error);
                            reportError(2008, "移除推流连接异常: " + statusCode + " " + error);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("WHIPPublisher", "发送 DELETE 请求失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            reportError(2009, "停止推流失败: " + e.getMessage());
        }
    }

    /**
     * Teardown order: flags, timer, asynchronous DELETE, connection, tracks, then the stopped
     * event. The stopped event fires only if a stream name was set, so a second stop notifies
     * nothing.
     */
    public void stopPublishing() {
        try {
            // 停止推流
            publishing = false;
            restarting = false;

            // 停止 Stats 定时器
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }

            // The DELETE runs asynchronously. The resource fields are cleared right away, so a
            // DELETE failure reports 2008 but leaves nothing to retry.
            if (!TextUtils.isEmpty(resourceUrl)) {
                try {
                    HttpSignalingClient.getInstance().deleteResource(resourceUrl, new BasicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.debug("WHIPPublisher", "删除 WHIP 资源成功");
                        }

                        @Override
                        public void onFailure(int statusCode, String error) {
                            Logger.debug("WHIPPublisher", "删除 WHIP 资源失败: " + statusCode + " " + error);
                            reportError(2008, "移除推流连接异常: " + statusCode + " " + error);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("WHIPPublisher", "发送 DELETE 请求失败: " + e.getMessage());
                }

                // 清理相关状态
                resourceId = "";
                resourceUrl = "";
            }

            // 关闭 PeerConnection
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection = null;
            }

            // 释放媒体流 track
            if (mediaStream != null) {
                for (AudioTrack track : mediaStream.audioTracks) {
                    track.dispose();
                }
                for (VideoTrack track : mediaStream.videoTracks) {
                    track.dispose();
                }
                mediaStream = null;
            }
            if (listener != null && streamName != null) {
                listener.onPublishStopped();
            }
        } catch (Exception e) {
            reportError(2009, "停止推流失败: " + e.getMessage());
        } finally {
            // Clearing the name in finally also silences reportError for any DELETE failure that
            // arrives after this point.
            streamName = null;
        }
    }

    /**
     * Only the first video track is toggled, and its result is returned; false means no stream or
     * no video track. The videoEnabled field is not updated, so first-frame notices and camera
     * restarts still follow the value given at start.
     */
    public boolean setVideoEnabled(boolean enabled) {
        if (mediaStream != null && mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
            return mediaStream.videoTracks.get(0).setEnabled(enabled);
        }
        return false;
    }

    /**
     * Every audio track follows the flag. Without a stream, the call returns before recording the
     * flag or notifying the listener.
     */
    public void setAudioMuted(boolean muted) {
        if (mediaStream == null || mediaStream.audioTracks == null) {
            return;
        }
        for (AudioTrack track : mediaStream.audioTracks) {
            track.setEnabled(!muted);
        }
        // While muted, speaking detection in reportStats is skipped, so the speaking state is held
        // rather than reset.
        audioMuted = muted;
        if (listener != null) {
            if (muted) {
                listener.onMute();
            } else {
                listener.onUnmute();
            }
        }
    }

    /**
     * The given listener receives every result, including a null stats object. The speaking events
     * go to the field listener instead, since the parameter hides the field name.
     */
    public void reportStats(final PublishStatsListener listener) {
        // Read once: stop or restart on another thread may clear the field meanwhile.
        PeerConnection connection = peerConnection;
        if (connection == null) {
            return;
        }
        connection.getStats((report) -> {
            long now = System.currentTimeMillis();
            // The first report gets 0. After that the gap is wall-clock time between callbacks,
            // for example 1000 ms later gives elapsedMs 1000, which the parser uses for rates.
            long elapsedMs = (lastStatsTime > 0) ? (now - lastStatsTime) : 0L;
            lastStatsTime = now;

            PublishStats stats = WebRtcStatsParser.parseStats(report, elapsedMs, audioEnabled, videoEnabled);

            listener.onStatsReceived(stats);
            if (stats != null) {
                Double audioLevel = stats.getAudioLevel();
                if (audioLevel != null && !audioMuted) {
                    // This is edge-triggered at 0.1. Levels 0.05, 0.2, 0.3, 0.02 fire onSpeaking
                    // at 0.2 and onUnSpeaking at 0.02. Repeated samples on the same side fire
                    // nothing.
                    if (audioLevel >= 0.1) {
                        if (!speaking) {
                            speaking = true;
                            if (this.listener != null) {
                                this.listener.onSpeaking();
                            }
                        }
                    } else if (speaking) {
                        speaking = false;
                        if (this.listener != null) {
                            this.listener.onUnSpeaking();
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancelling first keeps only one timer alive. The Timer runs reportStats at once and then
     * every 1000 ms on its own background thread.
     */
    private void startStatsTimer() {
        if (statsTimer != null) {
            statsTimer.cancel();
        }

        statsTimer = new Timer();
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This callback drops null stats before forwarding them to the event listener,
                // unlike reportStats itself.
                reportStats(stats -> {
                    if (stats != null && listener != null) {
                        listener.onStatsReceived(stats);
                    }
                });
            }
        }, 0, 1000); // 每 1 秒执行一次
    }

    /**
     * This is a no-op until a local stream exists; MediaUtils does the actual switch.
     */
    public void switchCamera() {
        if (mediaStream == null) {
            return;
        }
        Logger.debug("WHIPPublisher", "切换摄像头");
        MediaUtils.switchCamera();
    }

    /**
     * All four conditions must hold: an established session, no restart pending, video requested
     * at start, and a camera error or close reported since the last startPublishing.
     */
    public void restartIfCameraClosed() {
        if (publishing && !restarting && videoEnabled && cameraClosed) {
            restartPublishing();
        }
    }

    /**
     * Errors are always logged, but they reach the listener only while streamName is non-null.
     * That means between startPublishing assigning it and stopPublishing's finally block.
     */
    private void reportError(int code, String message) {
        Logger.debug("WHIPPublisher", "WHIP 错误: " + code + " " + message);
        if (listener != null && streamName != null) {
            listener.onError(code, message);
        }
    }
}
