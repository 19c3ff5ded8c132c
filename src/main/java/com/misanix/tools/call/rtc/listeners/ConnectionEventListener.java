package com.misanix.tools.call.rtc.listeners;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Per-peer callbacks keyed by targetId. Only onSubscribeStarted and onError must be implemented,
 * and the rest default to no-ops. The ICE, signaling and resource callbacks carry no targetId.
 */
public interface ConnectionEventListener {
    /**
     * 开始拉流通知
     * @param targetId 远端连接ID
     */
    void onSubscribeStarted(String targetId);

    /**
     * 远端视频流到达通知
     * @param targetId 远端连接ID
     * @param stream 媒体流
     */
    default void onVideoStreamAvailable(String targetId, MediaStream stream) {
    }

    /**
     * 远端音频流到达通知
     * @param targetId 远端连接ID
     * @param stream 媒体流
     */
    default void onAudioStreamAvailable(String targetId, MediaStream stream) {
    }

    /**
     * 停止拉流通知
     * @param targetId 远端连接ID
     */
    default void onSubscribeStopped(String targetId) {
    }

    /**
     * ICE连接状态变化通知
     * @param state ICE连接状态
     */
    default void onIceConnectionChange(PeerConnection.IceConnectionState state) {
    }

    /**
     * 信令状态变化通知
     * @param state 信令状态
     */
    default void onSignalingChange(PeerConnection.SignalingState state) {
    }

    /**
     * 拉流资源创建通知
     * @param resourceUrl 拉流资源地址
     */
    default void onResourceCreated(String resourceUrl) {
    }

    /**
     * 错误通知
     * @param code 错误码
     * @param msg 错误描述
     */
    void onError(int code, String msg);
}
