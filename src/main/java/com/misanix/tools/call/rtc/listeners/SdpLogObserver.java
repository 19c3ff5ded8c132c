/*
 * Adapts WebRTC's SdpObserver callbacks into log lines under a caller-chosen tag and label, then
 * runs an optional Runnable. successTask runs after a set succeeds, and failureTask runs after
 * either a create or a set fails. onCreateSuccess only logs the SDP text and runs neither task.
 */
package com.misanix.tools.call.rtc.listeners;

import com.misanix.tools.call.utils.Logger;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SDP 操作回调日志观察者。
 * <p>
 * 封装 SDP 创建/设置的成功与失败回调，自动记录日志。
 * 支持成功和失败后的自定义任务执行。
 */
public class SdpLogObserver implements SdpObserver {
    private final String tag;
    private final String label;
    /**
     * Either task may be null; each callback checks before running it.
     */
    private final Runnable successTask;
    private final Runnable failureTask;

    /**
     * @param tag 日志标签
     * @param label 操作描述
     * @param onSuccess 设置成功回调，会在日志记录后执行
     * @param onFailure 失败回调，会在日志记录后执行
     */
    public SdpLogObserver(String tag, String label, Runnable onSuccess, Runnable onFailure) {
        this.tag = tag;
        this.label = label;
        this.successTask = onSuccess;
        this.failureTask = onFailure;
    }

    @Override
    public void onCreateSuccess(SessionDescription desc) {
        // Logs the whole SDP text at debug level, so each created offer or answer appears in full.
        Logger.debug(tag, label + " 创建成功: " + desc.description);
    }

    @Override
    public void onSetSuccess() {
        Logger.debug(tag, label + " 设置成功");
        if (successTask != null) successTask.run();
    }

    @Override
    public void onCreateFailure(String error) {
        Logger.error(tag, label + " 创建失败: " + error);
        if (failureTask != null) failureTask.run();
    }

    @Override
    public void onSetFailure(String error) {
        Logger.error(tag, label + " 设置失败: " + error);
        if (failureTask != null) failureTask.run();
    }
}
