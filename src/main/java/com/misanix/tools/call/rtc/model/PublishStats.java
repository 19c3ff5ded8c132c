/*
 * Builds a snapshot of publish-side WebRTC statistics from a loosely typed map of string keys to
 * Object values. fromMap copies each known key through a typed reader. Numeric readers convert
 * between Integer, Long and Double, and every reader yields null for a missing key or an
 * unexpected type. Every field is a boxed type, so an absent metric stays null instead of reading
 * as zero. Only audioLevel and isWeakNetwork have getters, and toString prints a subset of the
 * fields.
 */
package com.misanix.tools.call.rtc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 推流统计信息内部模型。
 * <p>
 * 包含网络、编码器、音频等各项指标。
 */
public class PublishStats implements Serializable {
    // 网络连接信息
    private String localAddress;              // 本地地址
    /**
     * Boxed like the other fields so that a key missing from the source map stays null rather than
     * 0.
     */
    private Integer localPort;               // 本地端口
    private String localProtocol;            // 本地协议
    private String localCandidateType;       // 本地候选类型
    private String remoteAddress;            // 远端地址
    private Integer remotePort;              // 远端端口
    private String remoteProtocol;           // 远端协议
    private String remoteCandidateType;      // 远端候选类型

    // 音频相关
    private Double sentAudioBitrate;         // 音频发送码率
    private Integer audioPacketsSent;        // 音频发送包数
    private Double audioLevel;               // 音频电平
    private Double totalAudioEnergy;         // 音频总能量

    // 视频相关
    private Double sentVideoBitrate;         // 视频发送码率
    private Integer frameWidth;              // 视频帧宽度
    private Integer frameHeight;             // 视频帧高度
    private Integer framesSent;              // 发送的视频帧数
    private Double framesPerSecond;          // 每秒帧数
    private String encoderImplementation;    // 编码器实现名称
    private Boolean powerEfficientEncoder;   // 是否使用高能效编码器
    private String qualityLimitationReason;  // 质量限制原因
    private Integer qualityLimitationResolutionChanges; // 分辨率变化次数

    // 源信息
    private Integer sourceWidth;             // 源视频宽度
    private Integer sourceHeight;            // 源视频高度
    private Double sourceFps;               // 源视频帧率
    private String trackIdentifier;         // 视频轨道标识符

    // 字节和包统计
    private Long bytesSent;                 // 发送字节数
    private Long bytesReceived;             // 接收字节数
    private Long packetsSent;              // 发送包数
    private Long packetsReceived;          // 接收包数

    // 状态信息
    private String iceState;               // ICE 状态
    private String dtlsState;             // DTLS 状态
    private String selectedCandidatePairId; // 选中的候选对 ID
    /**
     * Filled by readInt, so a Long or Double source value is narrowed to int.
     */
    private Integer totalBitrate;          // 总码率
    private String resolution;            // 分辨率字符串
    private Integer frameRate;            // 帧率

    // 额外信息
    private Double currentRoundTripTime;   // 当前RTT
    /**
     * Filled by readLong, so a fractional Double source loses its fraction.
     */
    private Long availableOutgoingBitrate; // 可用出口码率
    private String candidatePairState;     // 候选对状态
    private Boolean isWeakNetwork;         // 是否弱网环境

    /**
     * 安全读取 Integer（兼容 Integer/Long/Double 类型），失败返回 null。
     */
    private static Integer readInt(Map<String, Object> map, String key) {
        // A null value is returned as null, not as 0.
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            // intValue keeps only the low 32 bits, so 4,294,967,297L becomes 1.
            return ((Long) value).intValue();
        } else if (value instanceof Double) {
            // Truncates toward zero, so 29.97 becomes 29; values beyond the int range clamp to
            // Integer.MAX_VALUE or MIN_VALUE.
            return ((Double) value).intValue();
        }
        // Any other type, such as the String "30", gives null and not a parsed number.
        return null;
    }

    /**
     * 安全读取 Long（兼容 Long/Integer/Double 类型），失败返回 null。
     */
    private static Long readLong(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof Double) {
            // Truncates toward zero, so 1500.9 becomes 1500.
            return ((Double) value).longValue();
        }
        return null;
    }

    /**
     * 从 String 安全读取，失败返回 null。
     */
    private static String readString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        // No toString conversion: an Integer 5 under a string key yields null.
        return null;
    }

    /**
     * 从 Map 构建 PublishStats。
     */
    public static PublishStats fromMap(Map<String, Object> statsMap) {
        // statsMap must not be null, because each reader calls map.get on it; an empty map yields
        // an object with every field null.
        PublishStats stats = new PublishStats();
    
        // Map keys match the field names one for one; keys that are not listed here are ignored.
        stats.localAddress = readString(statsMap, "localAddress");
        stats.localPort = readInt(statsMap, "localPort");
        stats.localProtocol = readString(statsMap, "localProtocol");
        stats.localCandidateType = readString(statsMap, "localCandidateType");
        stats.remoteAddress = readString(statsMap, "remoteAddress");
        stats.remotePort = readInt(statsMap, "remotePort");
        stats.remoteProtocol = readString(statsMap, "remoteProtocol");
        stats.remoteCandidateType = readString(statsMap, "remoteCandidateType");
    
        // Bitrates, frame rates, levels and RTT go through readDouble so fractional values
        // survive.
        stats.sentAudioBitrate = readDouble(statsMap, "sentAudioBitrate");
        stats.audioPacketsSent = readInt(statsMap, "audioPacketsSent");
        stats.sentVideoBitrate = readDouble(statsMap, "sentVideoBitrate");
        stats.frameWidth = readInt(statsMap, "frameWidth");
        stats.frameHeight = readInt(statsMap, "frameHeight");
        stats.framesSent = readInt(statsMap, "framesSent");
        stats.framesPerSecond = readDouble(statsMap, "framesPerSecond");
        stats.encoderImplementation = readString(statsMap, "encoderImplementation");
        stats.powerEfficientEncoder = readBoolean(statsMap, "powerEfficientEncoder");
        stats.qualityLimitationReason = readString(statsMap, "qualityLimitationReason");
        stats.qualityLimitationResolutionChanges = readInt(statsMap, "qualityLimitationResolutionChanges");
        stats.audioLevel = readDouble(statsMap, "audioLevel");
        stats.totalAudioEnergy = readDouble(statsMap, "totalAudioEnergy");
        stats.sourceWidth = readInt(statsMap, "sourceWidth");
        stats.sourceHeight = readInt(statsMap, "sourceHeight");
        stats.sourceFps = readDouble(statsMap, "sourceFps");
        stats.trackIdentifier = readString(statsMap, "trackIdentifier");
        // Byte and packet counters use readLong so counts above the int range are kept whole.
        stats.bytesSent = readLong(statsMap, "bytesSent");
        stats.bytesReceived = readLong(statsMap, "bytesReceived");
        stats.packetsSent = readLong(statsMap, "packetsSent");
        stats.packetsReceived = readLong(statsMap, "packetsReceived");
        stats.iceState = readString(statsMap, "iceState");
        stats.dtlsState = readString(statsMap, "dtlsState");
        stats.selectedCandidatePairId = readString(statsMap, "selectedCandidatePairId");
        stats.totalBitrate = readInt(statsMap, "totalBitrate");
        stats.resolution = readString(statsMap, "resolution");
        // frameRate goes through readInt, so 29.97 fps becomes 29 here while framesPerSecond keeps
        // the Double.
        stats.frameRate = readInt(statsMap, "frameRate");
        stats.currentRoundTripTime = readDouble(statsMap, "currentRoundTripTime");
        stats.availableOutgoingBitrate = readLong(statsMap, "availableOutgoingBitrate");
        stats.candidatePairState = readString(statsMap, "candidatePairState");
        // isWeakNetwork is taken as given from the map; nothing here derives it from RTT or
        // bitrate.
        stats.isWeakNetwork = readBoolean(statsMap, "isWeakNetwork");
    
        return stats;
    }

    /**
     * 读取 Boolean 值，非 Boolean 类型返回 null。
     */
    private static Boolean readBoolean(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Only a real Boolean counts; a String "true" or a number 1 yields null.
        return value == null ? null : (value instanceof Boolean ? (Boolean) value : null);
    }

    /**
     * 安全读取 Double（兼容 Integer/Long/Double）。
     */
    private static Double readDouble(Map<String, Object> map, String key) {
        // No separate null check is needed because instanceof is false for null, which falls
        // through to the final null.
        Object value = map.get(key);
        if (value instanceof Double) return (Double) value;
        if (value instanceof Integer) return ((Integer) value).doubleValue();
        if (value instanceof Long) return ((Long) value).doubleValue();
        return null;
    }

    public Double getAudioLevel() {
        return audioLevel;
    }

    /**
     * Returns the boxed value, so callers must handle null before unboxing.
     */
    public Boolean getIsWeakNetwork() {
        return isWeakNetwork;
    }

    @Override
    public String toString() {
        // Prints only about half of the fields; null values appear as the text null, quoted fields
        // as 'null'.
        return "PublishStats{" +
                "localAddress='" + localAddress + '\'' +
                ", localPort=" + localPort +
                ", remoteAddress='" + remoteAddress + '\'' +
                ", sentAudioBitrate=" + sentAudioBitrate +
                ", sentVideoBitrate=" + sentVideoBitrate +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", framesPerSecond=" + framesPerSecond +
                ", iceState='" + iceState + '\'' +
                ", totalBitrate=" + totalBitrate +
                ", resolution='" + resolution + '\'' +
                ", frameRate=" + frameRate +
                ", currentRoundTripTime=" + currentRoundTripTime +
                ", availableOutgoingBitrate=" + availableOutgoingBitrate +
                ", candidatePairState='" + candidatePairState + '\'' +
                ", isWeakNetwork=" + isWeakNetwork +
                '}';
    }
}
