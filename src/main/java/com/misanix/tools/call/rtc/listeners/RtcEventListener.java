package com.misanix.tools.call.rtc.listeners;

import com.misanix.tools.call.rtc.model.PublishStats;

import org.webrtc.MediaStream;

/**
 * RTC 连接生命周期监听接口。
 * <p>
 * 提供连接建立/断开、流事件、ICE/Peer 状态变化和错误回调等。
 */
public interface RtcEventListener {
    /** 连接启动 */
    void onStarted();

    /** 推流资源创建回调 */
    default void onResourceCreated(String resourceUrl) {
    }

    /** 连接错误回调 */
    void onError(int code, String desc);

    /** 本地媒体流创建回调 */
    default void onMediaStreamCreated(MediaStream stream) {
    }

    /** ICE 连接状态变更 */
    default void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState state) {
    }

    /** Peer 连接状态变更 */
    default void onPeerConnectionChange(org.webrtc.PeerConnection.PeerConnectionState state) {
    }

    /** 信令状态变更 */
    default void onSignalingChange(org.webrtc.PeerConnection.SignalingState state) {
    }

    /** 停止说话 */
    default void onUnSpeaking() {
    }

    /** 推流通道被占用 */
    default void onPublishStreamBusy() {
    }

    /** 正在说话 */
    default void onSpeaking() {
    }

    /** 已静音 */
    default void onMute() {
    }

    /** 推流停止 */
    default void onPublishStopped() {
    }

    /** 已取消静音 */
    default void onUnmute() {
    }

    /** 摄像头已关闭 */
    default void onCameraClosed() {
    }

    /** 统计信息上报回调 */
    void onStatsReceived(PublishStats stats);
}
