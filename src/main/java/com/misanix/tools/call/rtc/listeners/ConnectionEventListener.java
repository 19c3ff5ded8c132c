package com.misanix.tools.call.rtc.listeners;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Per-peer callbacks keyed by targetId. Only onConnected and onError must be implemented, and the
 * rest default to no-ops. The ICE, signaling and message callbacks carry no targetId.
 */
public interface ConnectionEventListener {
    /**
     * 远端连接建立通知
     * @param targetId 远端连接ID
     */
    void onConnected(String targetId);

    /**
     * 远端媒体流到达通知
     * @param targetId 远端连接ID
     * @param stream 媒体流
     */
    default void onRemoteStreamAdded(String targetId, MediaStream stream) {
    }

    /**
     * 远端音频流到达通知
     * @param targetId 远端连接ID
     * @param stream 媒体流
     */
    default void onAudioStreamAvailable(String targetId, MediaStream stream) {
    }

    /**
     * 对端离开通知
     * @param targetId 远端连接ID
     */
    default void onPeerLeft(String targetId) {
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
     * 收到消息通知
     * @param msg 消息内容
     */
    default void onMessage(String msg) {
    }

    /**
     * 错误通知
     * @param code 错误码
     * @param msg 错误描述
     */
    void onError(int code, String msg);
}
