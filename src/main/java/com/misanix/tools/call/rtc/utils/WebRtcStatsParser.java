package com.misanix.tools.call.rtc.utils;

import com.misanix.tools.call.rtc.model.PublishStats;
import com.misanix.tools.call.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * WebRTC 统计信息解析工具类
 * <p>
 * 功能：
 * 1. 从RTCStatsReport提取完整的统计信息
 * 2. 计算带宽（码率）信息
 * 3. 判断网络状态
 */

public abstract class WebRtcStatsParser {

    /**
     * 解析 WebRTC 统计信息为 PublishStats 对象
     * 包含码率计算和网络状态判断
     *
     * @param statsReport WebRTC 统计报告
     * @param elapsedMs  统计时长（毫秒）
     * @return 解析后的推流统计信息，失败返回 null
     */
    public static PublishStats parseStats(RTCStatsReport statsReport, long elapsedMs, boolean audioEnabled, boolean videoEnabled) {
        // Returns null for a missing report or on any exception, such as a cast failing on an
        // unexpected member type. When several stats of one type exist, the entry iterated last
        // overwrites the earlier keys.
        if (statsReport == null || statsReport.getStatsMap() == null) {
            return null;
        }

        Map<String, Object> statsMap = new HashMap<>();

        try {
            // 1. 解析基础统计信息
            Double currentRoundTripTime = null;
            Long availableOutgoingBitrate = null;
            String candidatePairState = null;

            for (RTCStats stats : statsReport.getStatsMap().values()) {
                String type = stats.getType();
                Map<String, Object> bodyMap = stats.getMembers();

                if (bodyMap == null) continue;

                switch (type) {
                    case "outbound-rtp":
                        // 发送端统计（视频/音频）
                        String kind = (String) bodyMap.get("kind");
                        if ("video".equals(kind)) {
                            // elapsedMs is the span in milliseconds. The byte counter is divided
                            // by it as given, with no earlier sample subtracted.
                            statsMap.put("sentVideoBitrate", calcBitrate(bodyMap, elapsedMs, "bytesSent")); // 发送视频码率
                            statsMap.put("framesSent", bodyMap.get("framesSent"));                    // 已发送帧数
                            statsMap.put("frameWidth", bodyMap.get("frameWidth"));                    // 视频宽度
                            statsMap.put("frameHeight", bodyMap.get("frameHeight"));                  // 视频高度
                            statsMap.put("framesPerSecond", bodyMap.get("framesPerSecond"));          // 帧率
                            statsMap.put("encoderImplementation", bodyMap.get("encoderImplementation")); // 编码器实现
                            statsMap.put("powerEfficientEncoder", bodyMap.get("powerEfficientEncoder")); // 是否使用硬件编码
                            statsMap.put("qualityLimitationReason", bodyMap.get("qualityLimitationReason")); // 质量限制原因
                        } else if ("audio".equals(kind)) {
                            statsMap.put("sentAudioBitrate", calcBitrate(bodyMap, elapsedMs, "bytesSent")); // 发送音频码率
                        }
                        break;

                    case "transport":
                        // 传输层统计
                        statsMap.put("bytesSent", bodyMap.get("bytesSent"));                  // 发送字节数
                        statsMap.put("bytesReceived", bodyMap.get("bytesReceived"));          // 接收字节数
                        statsMap.put("packetsSent", bodyMap.get("packetsSent"));              // 发送包数
                        statsMap.put("packetsReceived", bodyMap.get("packetsReceived"));      // 接收包数
                        statsMap.put("iceState", bodyMap.get("iceState"));                    // ICE 状态
                        statsMap.put("dtlsState", bodyMap.get("dtlsState"));                  // DTLS 状态
                        statsMap.put("selectedCandidatePairId", bodyMap.get("selectedCandidatePairId")); // 选中的候选对 ID

                        // 网络状态从 candidate-pair 中获取
                        break;

                    case "media-source":
                        // 媒体源统计（音频/视频）
                        kind = (String) bodyMap.get("kind");
                        if ("audio".equals(kind)) {
                            statsMap.put("audioLevel", bodyMap.get("audioLevel"));            // 音频电平
                            statsMap.put("totalAudioEnergy", bodyMap.get("totalAudioEnergy")); // 总音频能量
                        }
                        break;

                    case "candidate-pair":
                        // 候选对统计
                        Boolean nominated = (Boolean) bodyMap.get("nominated");
                        String state = (String) bodyMap.get("state");
                        // Only the nominated, succeeded pair supplies RTT and bandwidth. Other
                        // pairs are ignored, and if several match, the last one wins.
                        if (Boolean.TRUE.equals(nominated) && "succeeded".equals(state)) {
                            // A missing RTT reads as 0; a missing bandwidth stays null, so it is
                            // not taken for a weak network.
                            currentRoundTripTime = getDouble(bodyMap, "currentRoundTripTime"); // 当前往返时间
                            availableOutgoingBitrate = getLong(bodyMap, "availableOutgoingBitrate");                          // 可用的发送带宽
                            candidatePairState = state;                              // 候选对状态
                        }
                        break;

                    case "local-candidate":
                        // 本地候选者（p2p 直连信息）
                        statsMap.put("localAddress", bodyMap.get("address"));             // 本地地址
                        statsMap.put("localPort", bodyMap.get("port"));                   // 本地端口
                        statsMap.put("localProtocol", bodyMap.get("protocol"));           // 网络协议
                        statsMap.put("localCandidateType", bodyMap.get("candidateType")); // 候选者类型
                        break;

                    case "remote-candidate":
                        // 远端候选者（p2p 直连信息）
                        statsMap.put("remoteAddress", bodyMap.get("address"));             // 远端地址
                        statsMap.put("remotePort", bodyMap.get("port"));                   // 远端端口
                        statsMap.put("remoteProtocol", bodyMap.get("protocol"));           // 网络协议
                        statsMap.put("remoteCandidateType", bodyMap.get("candidateType")); // 候选者类型
                        break;
                }
            }

            // 2. 计算总码率（以 kbps 为单位，更直观）
            double videoBitrate = getDouble(statsMap, "sentVideoBitrate");
            double audioBitrate = getDouble(statsMap, "sentAudioBitrate");
            // For example, 1,250,000 bps video plus 32,000 bps audio gives (int) 1282.0 = 1282
            // kbps. Fractions are truncated.
            statsMap.put("totalBitrate", (int) ((videoBitrate + audioBitrate) / 1000)); // 总码率（kbps）

            // 3. 计算视频分辨率描述
            Integer width = getInteger(statsMap, "frameWidth");
            Integer height = getInteger(statsMap, "frameHeight");
            if (width != null && height != null) {
                statsMap.put("resolution", width + "x" + height); // 分辨率描述
            }

            // 4. 格式化帧率
            statsMap.put("frameRate", (int) getDouble(statsMap, "framesPerSecond")); // 帧率

            // 5. 添加延迟信息
            if (currentRoundTripTime != null) {
                // RTT is reported in seconds. 0.085 s is stored here and as 85.0 ms under "rtt".
                statsMap.put("currentRoundTripTime", currentRoundTripTime); // 当前往返时间（秒）
                statsMap.put("rtt", currentRoundTripTime * 1000);          // 延迟（毫秒，更直观）
            }

            if (availableOutgoingBitrate != null) {
                statsMap.put("availableOutgoingBitrate", availableOutgoingBitrate); // 可用的发送带宽
            }

            // 6. 判断网络状态（核心功能）
            if (candidatePairState != null) {
                statsMap.put("candidatePairState", candidatePairState);
            }

            // 判断是否为弱网状态
            // 弱网判断标准：
            // - RTT > 200ms 或
            // - 可用带宽 < 300kbps (videoEnabled) 或 < 30kbps (audioEnabled)
            boolean isWeakNetwork = false;
            // 0.2 s equals the 200 ms limit. RTT exactly 0.2 does not count as weak.
            if (currentRoundTripTime != null && currentRoundTripTime > 0.2) {
                isWeakNetwork = true;
            }

            // videoEnabled means a 300,000 bps floor and audioEnabled a 30,000 bps floor.
            // videoEnabled wins when both are set. With neither, the floor is 0, so bandwidth never
            // marks the network weak.
            long checkOutgoingBitrate = videoEnabled ? 30 * 10000 :
                    audioEnabled ? 3 * 10000 :
                            0;

            if (availableOutgoingBitrate != null && availableOutgoingBitrate < checkOutgoingBitrate) {
                isWeakNetwork = true;
            }

            statsMap.put("isWeakNetwork", isWeakNetwork);

            Logger.debug("ParseUtils", "推流网络状态: 当前往返时间: " + currentRoundTripTime +
                    " 可用的出站带宽: " + availableOutgoingBitrate + " 弱网状态: " + isWeakNetwork);

            return PublishStats.fromMap(statsMap);
        } catch (Exception e) {
            Logger.errorWithThrowable("ParseUtils", "解析 WebRTC 统计信息失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 安全地从 Map 中获取 Integer 值
     */
    private static Integer getInteger(Map<String, Object> map, String key) {
        Object val = map.get(key);
        return val instanceof Number ? ((Number) val).intValue() : null;
    }

    /**
     * 计算码率（bps）
     * <p>
     * 计算公式：码率 = 字节数 * 8 / 时长(秒)
     *
     * @param bodyMap   当前统计包数据
     * @param elapsedMs 统计时长（毫秒）
     * @param type      字节类型（bytesSent/bytesReceived）
     * @return 码率（bps），失败返回 0
     */
    public static double calcBitrate(Map<String, Object> bodyMap, double elapsedMs, String type) {
        // Returns 0 for a non-positive span and for a missing or non-positive counter. For
        // example, 125,000 bytes over 1000 ms gives 125,000 * 8 / 1.0 = 1,000,000 bps.
        if (elapsedMs <= 0) return 0;

        Number total = (Number) bodyMap.get(type);
        if (total != null && total.longValue() > 0) {
            return (total.longValue() * 8) / (elapsedMs / 1000);
        }

        return 0;
    }

    /**
     * 安全地从 Map 中获取 double 值
     */
    private static double getDouble(Map<String, Object> map, String key) {
        Object val = map.get(key);
        return val instanceof Number ? ((Number) val).doubleValue() : 0.0;
    }

    /**
     * Yields null for a missing or non-numeric value and truncates fractional numbers.
     */
    private static Long getLong(Map<String, Object> map, String key) {
        Object val = map.get(key);
        return val instanceof Number ? ((Number) val).longValue() : null;
    }
}
