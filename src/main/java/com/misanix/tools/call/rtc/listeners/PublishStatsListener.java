package com.misanix.tools.call.rtc.listeners;

import com.misanix.tools.call.rtc.model.PublishStats;

/**
 * 推流统计信息监听接口。
 * <p>
 * 当收到新的推流统计数据时回调。
 */
public interface PublishStatsListener {
    /**
     * 推流统计信息回调。
     * @param stats 解析后的推流统计信息
     */
    void onStatsReceived(PublishStats stats);
}
