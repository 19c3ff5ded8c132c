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

    /** 消息回调 */
    default void onMessage(String msg) {
    }

    /** 连接错误回调 */
    void onError(int code, String desc);

    /** 远端流添加回调 */
    default void onRemoteStreamAdded(MediaStream stream) {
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

    /** 视频流开始 */
    default void onVideoStarted() {
    }

    /** 音频流开始 */
    default void onAudioStarted() {
    }

    /** 已连接 */
    default void onConnected() {
    }

    /** 连接已断开 */
    default void onDisconnected() {
    }

    /** 正在尝试自动重连 */
    default void onReconnecting() {
    }

    /** 已关闭 */
    default void onClosed() {
    }

    /** 摄像头已关闭 */
    default void onCameraClosed() {
    }

    /** 统计信息上报回调 */
    void onStatsReceived(PublishStats stats);
}
