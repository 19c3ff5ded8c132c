/*
 * Runs one receive-only WHEP subscription: startSubscribing builds a PeerConnection with recv-only
 * transceivers, then createOffer, setLocalDescription and postOffer chain asynchronously until the
 * offer SDP is posted through the HttpSignalingClient singleton. handleAnswer applies the server's
 * answer, records the endpoint as the resource for trickled ICE candidates, and passes any Link
 * header to the singleton so its ICE servers apply to later connections. Incoming tracks are
 * reported to the ConnectionEventListener, and failures are reported as numeric codes through
 * reportError or handleHttpError. The subscribing flag, peerConnection, resourceId and streamName
 * are shared between these callbacks and stop(), which tears the session down.
 */
package com.misanix.tools.call.rtc.controller;

import android.text.TextUtils;

import com.misanix.tools.call.rtc.http.HttpSignalingClient;
import com.misanix.tools.call.rtc.http.callback.DetailedCallback;
import com.misanix.tools.call.rtc.http.callback.ResultCallback;
import com.misanix.tools.call.rtc.listeners.ConnectionEventListener;
import com.misanix.tools.call.rtc.listeners.SdpLogObserver;
import com.misanix.tools.call.utils.Logger;

import java.util.List;
import java.util.Timer;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * 流订阅器
 * <p>
 * 负责管理单个流的WebRTC拉流（订阅）连接。
 * <p>
 * 主要功能：
 * - 创建WebRTC PeerConnection
 * - 创建并发送WHEP Offer
 * - 处理Answer
 * - 处理ICE候选
 * - 管理拉流状态
 * <p>
 * PeerConnection 配置的 iceServers 来自之前应答的 Link 头。
 */
public class StreamSubscriber {

    /**
     * Used as the log tag and also passed to SdpLogObserver, so SDP results are logged under the
     * same tag.
     */
    private static final String TAG = "WHEPSubscriber";

    private final ConnectionEventListener listener;

    /**
     * Set to true when offer creation starts and again when the answer is applied. It is cleared
     * by stop, handleHttpError and onOfferFailure. startSubscribing reads it to choose between a
     * full stop() and a silent dispose of the old connection.
     */
    private boolean subscribing = false;
    private PeerConnection peerConnection;
    private Timer statsTimer;
    /**
     * Stays empty until an answer arrives, and sendIceCandidate drops candidates while it is
     * empty. It holds the WHEP endpoint URL, not the resource URL from the response.
     */
    private String resourceId;

    /**
     * Assigned by startSubscribing and cleared in stop's finally block. When it is null, stop does
     * not call onSubscribeStopped.
     */
    private String streamName;

    /**
     * Captured in onAddTrack by track kind. stop disposes their tracks. If audio and video share
     * one stream, both fields refer to it.
     */
    private MediaStream videoStream;
    private MediaStream audioStream;

    public StreamSubscriber(ConnectionEventListener listener) {
        // Starting empty means candidates gathered before the first answer are not sent.
        this.resourceId = "";
        this.listener = listener;
    }

    /**
     * 发送 WHEP 请求，然后处理服务器返回的 Answer
     *
     * @param sdp 本地 SDP
     */
    private void postOffer(SessionDescription sdp, String whepEndpoint) {
        // 使用 HttpSignalingClient 构建和发送请求
        HttpSignalingClient.getInstance()
                .postSdpOffer(whepEndpoint, sdp.description, new DetailedCallback() {

                    @Override
                    public void onComplete(String sdpAnswer, String location, String link, String resourceUrl) {
                        // The response's location and resourceUrl are ignored. The endpoint itself
                        // becomes the resource id, and only the Link header is passed on.
                        handleAnswer(sdpAnswer, whepEndpoint, link);
                    }

                    @Override
                    public void onFailure(int errorCode, String errMsg) {
                        // Timeouts and other HTTP failures are told apart in handleHttpError.
                        handleHttpError(errorCode, errMsg);
                    }
                });

    }


    /**
     * 停止拉流并释放资源
     */
    public void stop() {
        // Teardown order is: cancel the timer, close the connection, dispose the tracks, then
        // dispose the connection.
        try {
            subscribing = false;

            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }

            // 停止 WebRTC 连接
            PeerConnection connection = peerConnection;
            // peerConnection is nulled right after closing, so an answer that arrives later
            // returns early in handleAnswer. The local copy keeps the connection available for
            // dispose() after the tracks are released.
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection = null;
            }

            // 释放流资源
            if (videoStream != null) {
                for (VideoTrack track : videoStream.videoTracks) {
                    track.dispose();
                }
                videoStream = null;
            }
            if (audioStream != null) {
                for (AudioTrack track : audioStream.audioTracks) {
                    track.dispose();
                }
                audioStream = null;
            }
            // The closed connection's native objects are freed once its tracks are gone.
            if (connection != null) {
                connection.dispose();
            }

            // 通知监听器
            if (listener != null && streamName != null) {
                listener.onSubscribeStopped(streamName);
            }

        } catch (Exception e) {
            // If cleanup throws before the listener call, onSubscribeStopped is skipped and error
            // 3007 is reported instead.
            reportError(3007, "停止拉流失败: " + e.getMessage());
        } finally {
            // streamName is cleared in finally, even if cleanup throws. A second stop() then skips
            // onSubscribeStopped, so the listener is told only once per session.
            streamName = null;
        }
    }

    /**
     * 创建 WHEP Offer
     */
    private void createOffer(final String endpoint) {
        try {
            // The constraints are empty. Whether the offer contains audio or video depends only on
            // the transceivers added in startSubscribing.
            MediaConstraints constraints = new MediaConstraints();

            // Set before the offer exists, so a restart during negotiation goes through stop() and
            // the listener is told the previous stream stopped.
            subscribing = true;

            peerConnection.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    // Only a created offer moves on to setLocalDescription, which posts the offer
                    // once the description is set.
                    setLocalDescription(sessionDescription, endpoint);
                }

                @Override
                public void onSetSuccess() {
                    Logger.debug(TAG, "createOffer onSetSuccess");
                }

                @Override
                public void onCreateFailure(String s) {
                    // Creation and set failures both end in error 3001 and clear subscribing.
                    onOfferFailure(s);
                }

                @Override
                public void onSetFailure(String s) {
                    onOfferFailure(s);
                }
            }, constraints);

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "发送 WHEP 请求异常: " + e.getMessage(), e);
            // This also catches a null peerConnection. If the factory returned null, createOffer
            // throws a NullPointerException here, which is reported as 3001.
            reportError(3001,
                    "[" + streamName + "] 发送 WHEP 请求失败: " + e.getMessage());
        }
    }

    /**
     * 启动单个流的拉流会话
     */
    public void startSubscribing(String streamName, String streamUrl, boolean isVideoEnable, boolean isAudioEnable, PeerConnectionFactory peerConnectionFactory) {
        // TextUtils.isEmpty is true for both null and "", so either missing value is rejected with
        // 2010 before any connection is touched.
        if (TextUtils.isEmpty(streamUrl) || TextUtils.isEmpty(streamName)) {
            reportError(2010, "流标识符或流 URL 为空");
            return;
        }

        try {
            // A previous attempt that failed has subscribing false but still holds its connection,
            // so it is disposed without a stop notification.
            if (subscribing) {
                stop();
            } else if (peerConnection != null) {
                // A failed attempt leaves its connection open: it is freed without reporting a
                // stop.
                peerConnection.dispose();
            }
            // Assigned after stop(), because stop's finally block clears this field.
            this.streamName = streamName;
            // Inside this observer, streamName is the captured parameter, not the field, so logs
            // and listener calls keep this session's name even after stop() clears the field.
            peerConnection = peerConnectionFactory.createPeerConnection(createConfiguration(), new PeerConnection.Observer() {
                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    Logger.debug(TAG, "[" + streamName + "] WHEP 信令状态: " + signalingState);
                    if (listener != null) {
                        listener.onSignalingChange(signalingState);
                    }
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    Logger.debug(TAG, "[" + streamName + "] WHEP ICE 连接状态: " + iceConnectionState);
                    // 通知 ICE 连接状态变化（包括 COMPLETED）
                    if (listener != null) {
                        listener.onIceConnectionChange(iceConnectionState);
                    }
                    // FAILED and DISCONNECTED both report 3006. The connection is left open, and
                    // cleanup is up to the caller.
                    if (iceConnectionState == PeerConnection.IceConnectionState.FAILED ||
                            iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        reportError(3006,
                                "[" + streamName + "] ICE 连接失败: " + iceConnectionState);
                    }
                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {

                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

                    Logger.debug(TAG, "[" + streamName + "] WHEP ICE 收集状态: " + iceGatheringState);
                }

                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    try {
                        // Each local candidate is trickled to the server. Before an answer sets
                        // resourceId, candidates are dropped, not queued.
                        sendIceCandidate(iceCandidate);
                    } catch (Exception e) {
                        Logger.error(TAG, "发送 ICE 候选异常: " + e.getMessage());
                    }
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

                }

                @Override
                public void onAddStream(MediaStream mediaStream) {
                    Logger.debug(TAG, "[" + streamName + "] 收到流: " + mediaStream.getId());
                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {
                    Logger.debug(TAG, "[" + streamName + "] 移除流: " + mediaStream.getId());
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {

                }

                @Override
                public void onRenegotiationNeeded() {

                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                    Logger.debug(TAG, "[" + streamName + "] 收到轨道");
                    if (rtpReceiver.track() != null) {
                        Logger.debug(TAG, "[" + streamName + "] 收到轨道: " + rtpReceiver.track().kind());
                    }
                    // Only the first associated stream is used. For example, a video track in
                    // stream S sets videoStream to S and calls onVideoStreamAvailable(name, S). An
                    // audio track in the same S also sets audioStream to S.
                    if (mediaStreams.length > 0) {
                        MediaStream mediaStream = mediaStreams[0];
                        if (rtpReceiver.track() != null && rtpReceiver.track().kind().equals("video")) {
                            Logger.debug(TAG, "[" + streamName + "] WHEP 视频流已就绪");
                            videoStream = mediaStream;
                            if (listener != null) {
                                listener.onVideoStreamAvailable(streamName, mediaStream);
                            }
                        }
                        if (rtpReceiver.track() != null && rtpReceiver.track().kind().equals("audio")) {
                            Logger.debug(TAG, "[" + streamName + "] WHEP 音频流已就绪");
                            audioStream = mediaStream;
                            if (listener != null) {
                                listener.onAudioStreamAvailable(streamName, mediaStream);
                            }
                        }
                    }
                }

                @Override
                public void onRemoveTrack(RtpReceiver rtpReceiver) {
                    Logger.debug(TAG, "[" + streamName + "] 移除轨道");
                }

                @Override
                public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                    Logger.debug(TAG, "[" + streamName + "] WHEP 连接状态: " + newState);
                }
            });

            // WHEP：直接接收，无需添加轨道
            if (peerConnection != null) {
                // Audio is added before video, so in the unified-plan offer the audio m-section
                // comes first. With both flags false, the offer has no media sections.
                if (isAudioEnable) {
                    peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                }
                if (isVideoEnable) {
                    peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                }
            }
            // 创建 Offer
            createOffer(streamUrl);

        } catch (Exception e) {
            reportError(3001,
                    "开始拉流失败: " + e.getMessage());
        }
    }

    /**
     * 处理 HTTP 错误
     *
     * @param httpCode HTTP 错误码
     * @param message  错误信息
     */
    private void handleHttpError(int httpCode, String message) {
        Logger.error(TAG, "WHEP 请求失败: " + httpCode + " " + message);
        // Only 408 and 504 are treated as timeouts (3003). Any other code, for example 404,
        // reports 3002.
        if (httpCode == 408 || httpCode == 504) {
            Logger.error(TAG, "WHIP 请求超时: " + httpCode + " " + message);
            if (listener != null) {
                listener.onError(3003, "WHIP 请求超时: " + httpCode + " " + message);
            }
        } else {
            Logger.error(TAG, "WHIP 请求失败: " + httpCode + " " + message);
            if (listener != null) {
                listener.onError(3002, "WHIP 请求失败: " + httpCode + " " + message);
            }
        }
        // The connection stays open. The next startSubscribing sees subscribing false and disposes
        // it without calling stop().
        subscribing = false;
    }

    /**
     * 创建 RTC 配置，iceServers 来自 HttpSignalingClient
     */
    private PeerConnection.RTCConfiguration createConfiguration() {
        // Without STUN or TURN servers from a Link header, only host candidates are gathered.
        // GATHER_CONTINUALLY keeps gathering after network changes, so onIceCandidate can fire
        // later in the session.
        List<PeerConnection.IceServer> iceServers = HttpSignalingClient.getInstance().getIceServers();
        // The ICE server list is read for each new connection. Servers that handleAnswer adds from
        // a Link header take effect on the next subscription, not the current one.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // BALANCED bundles each media type onto a shared transport. REQUIRE makes RTCP share the
        // RTP port.
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // ALL lets relay, server-reflexive and host candidates be used.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        return config;
    }

    private void setLocalDescription(SessionDescription sessionDescription, String endpoint) {
        // The offer is posted as soon as the local description is set, without waiting for ICE
        // gathering. Candidates gathered later arrive only through sendIceCandidate.
        peerConnection.setLocalDescription(new SdpLogObserver(TAG, "WHEP 设置本地描述",
                        () -> {
                            postOffer(sessionDescription, endpoint);
                        },
                        () -> {
                            reportError(3004,
                                    "[" + streamName + "] 设置本地描述失败");
                        }),
                sessionDescription);
    }

    private void handleAnswer(String answerSdp, String endpoint, String link) {
        // stop() may have run while the offer was in flight: there is no connection to answer.
        if (peerConnection == null) {
            return;
        }
        // From here on, sendIceCandidate sends candidates to this endpoint.
        this.resourceId = endpoint;

        if (listener != null) {
            // onResourceCreated fires before the remote description has been applied, so it can be
            // called even when applying the answer later fails with 3005.
            listener.onResourceCreated(endpoint);
        }
        Logger.debug(TAG, "WHEP 资源创建成功: " + endpoint);
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, answerSdp);
        // The remote description is applied asynchronously. The ICE server update below runs
        // without waiting for it and regardless of its result.
        peerConnection.setRemoteDescription(new SdpLogObserver(TAG, "WHEP 设置远程描述",
                        () -> {
                            // onSubscribeStarted is sent only after the answer is applied.
                            // subscribing was already true from createOffer, and is set again
                            // here.
                            subscribing = true;
                            if (listener != null) {
                                listener.onSubscribeStarted(streamName);
                            }
                        },
                        () -> {
                            reportError(3005,
                                    "[" + streamName + "] 设置远程描述失败");
                        }),
                answer);
        // The Link header is forwarded only when the response carried one.
        if (link != null) {
            // This updates the shared singleton's server list. The current connection's
            // configuration is not changed here.
            HttpSignalingClient.getInstance().addIceServersFromLinks(link);
        }
    }


    /**
     * Offer 失败处理
     */
    private void onOfferFailure(String error) {
        // Used for both createOffer failure paths, so error 3001 here cannot be told apart from a
        // 3001 caused by an exception.
        Logger.error(TAG, "WHEP 创建 Offer 失败: " + error);
        if (listener != null) {
            listener.onError(3001, "创建 Offer 失败: " + error);
        }
        subscribing = false;
    }

    /**
     * 发送 ICE 候选给服务器
     */
    private void sendIceCandidate(IceCandidate candidate) {
        // Null and empty are both treated as having no resource yet, and the candidate is dropped.
        if (resourceId == null || resourceId.isEmpty()) {
            return;
        }
        try {
            // The result is only logged at debug level. A failed candidate is not retried, and no
            // listener error is raised.
            HttpSignalingClient.getInstance().sendIceCandidate(resourceId, candidate, new ResultCallback() {
                @Override
                public void onSuccess() {
                    Logger.debug(TAG, "发送 ICE 候选成功");
                }

                /** 失败 */
                @Override
                public void onFailure(int code, String message) {
                    Logger.debug(TAG, "发送 ICE 候选失败: " + code + " " + message);
                }
            });
        } catch (Exception e) {
            Logger.debug(TAG, "发送 ICE 候选异常: " + e.getMessage());
        }
    }

    /**
     * 上报错误
     */
    private void reportError(int errorCode, String errorMessage) {
        // The message is logged at debug level only, then passed to the listener with its code
        // unchanged.
        Logger.debug(TAG, "WHEP 错误: " + errorMessage);
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
    }
}
