/*
 * Keeps one process-wide WebRTC setup: a shared EGL context, one PeerConnectionFactory and a
 * network monitor, built by initialize and torn down by release. initialize must run before
 * startPublish or startSubscribe, which hand the factory to a single WhipPublisher or to one
 * StreamSubscriber per stream id. Events from those objects come back through forwarding listeners
 * here, which log them, record media streams in remoteStreams and pass each event on to the
 * listeners and observers callers registered. After release the flag is reset, so the whole cycle
 * can start again with a new factory and EGL context.
 */
package com.misanix.tools.call.rtc;

import android.content.Context;

import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.rtc.controller.StreamSubscriber;
import com.misanix.tools.call.rtc.controller.WhipPublisher;
import com.misanix.tools.call.rtc.listeners.ConnectionEventListener;
import com.misanix.tools.call.rtc.listeners.RtcEventListener;
import com.misanix.tools.call.rtc.utils.MediaUtils;
import com.misanix.tools.call.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebrtcManager {
    private static final String TAG = "WebrtcManager";

    /**
     * Application context taken in initialize; null before the first initialize and left set after
     * release.
     */
    private Context appContext;
    private PeerConnectionFactory peerConnectionFactory;
    private NetworkMonitorAutoDetect networkMonitor;
    /**
     * Set by createPeerConnectionFactory and cleared by release, so getEglBase returns null
     * outside an initialized period.
     */
    private EglBase eglBase;

    /**
     * The holder class is loaded on the first call only, so the single instance is created lazily
     * and exactly once by JVM class initialization.
     */
    public static WebrtcManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Context getAppContext() {
        return appContext;
    }
    /**
     * Returns the current publisher's stream name, or null with no publisher; the local stream is
     * also stored in remoteStreams under this value.
     */
    public String getStreamId() {
        if(publisher != null) {
            return publisher.getStreamName();
        } else {
            return null;
        }
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    /**
     * Turns video off and stops the camera but keeps the publisher and its connection, so
     * resumePublish or setCameraEnabled can still reach it afterwards.
     */
    public void stopPublish() {
        if(publisher == null) return;
        publisher.setVideoEnabled(false);
        MediaUtils.stopCamera();
    }
    //释放推流
    public void releasePublisher() {
        // Stops the connection and drops the reference but leaves MediaUtils capture alone;
        // startPublish and release call MediaUtils.release separately.
        if (publisher != null) {
            publisher.stopPublishing();
            publisher = null;
            publishing = false;
        }
    }

    /**
     * Does nothing when no publisher exists.
     */
    public void switchCamera() {
        if(publisher != null) {
            publisher.switchCamera();
        }
    }

    private static class SingletonHolder {
        private static final WebrtcManager INSTANCE = new WebrtcManager();
    }

    /**
     * Checked by initialize and both start methods; set true only at the end of initialize and
     * reset by release.
     */
    private boolean initialized = false;
    /**
     * One subscriber per stream id, added by startSubscribe; in the shown code only release
     * empties it, so an id stays taken until then.
     */
    private final Map<String, StreamSubscriber> subscribers = new HashMap<>();
    /**
     * Set true in onStarted, false in onPublishStopped and releasePublisher.
     */
    private boolean publishing = false;

    //推流器
    private WhipPublisher publisher;

    /**
     * Filled by addPublishListener without nulls or duplicates; every forwarded publish event goes
     * to each entry in insertion order.
     */
    private final List<RtcEventListener> publishListeners = new ArrayList<>();
    /**
     * Observers are looked up by id when each callback fires, so they may be added before or after
     * the matching startSubscribe.
     */
    private final Map<String, List<ConnectionEventListener>> subscriberObservers = new HashMap<>();

    /**
     * Holds video streams received per subscribed id plus the local publish stream under the
     * publisher's stream name; audio-only arrivals are not stored.
     */
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();

    /**
     * Built once by getForwardingPublishListener and reused by every publisher created afterwards.
     */
    private RtcEventListener forwardingPublishListener;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private WebrtcManager() {
    }

    /**
     * Builds the one-time native options: field trials, the internal tracer when debug logging is
     * on, and routing of native WebRTC logs at INFO and above into Logger.
     */
    private PeerConnectionFactory.InitializationOptions buildInitOptions(Context appContext) {
        PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(appContext);
        // ===== Native Feature Switches =====
        String fieldTrials = "" +
                "WebRTC-FlexFEC-03-Advertised/Enabled/" +
                "WebRTC-FlexFEC-03/Enabled/" +
                "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
        // Each trial is written as Name/Value/ with a trailing slash, so plain concatenation
        // yields one valid list; a new trial added without its final slash would merge into the
        // next one.
        builder.setFieldTrials(fieldTrials);

        // debug
        builder.setEnableInternalTracer(CallModuleConfig.enableDebugLog);

        builder.setInjectableLogger(Logger.getInstance(), Logging.Severity.LS_INFO); // 设置日志处理器
        return builder.createInitializationOptions();
    }

    /**
     * A second call while initialized returns at once; context must be non-null because
     * getApplicationContext is called on it.
     */
    public void initialize(Context context) {
        if (initialized) return;
        // The application context is stored rather than the caller's context, so the singleton
        // does not keep a short-lived component alive.
        appContext = context.getApplicationContext();
        peerConnectionFactory = createPeerConnectionFactory(appContext);

        // The observer only logs network changes; no connection is restarted from here.
        NetworkChangeDetector.Observer networkObserver = new NetworkChangeDetector.Observer() {
            @Override
            public void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType) {
                Logger.debug(TAG, "onConnectionTypeChanged: " + connectionType);
            }

            @Override
            public void onNetworkConnect(NetworkChangeDetector.NetworkInformation networkInfo) {
                Logger.debug(TAG, "onNetworkConnect: " + networkInfo.name + "," + networkInfo.type + "," + networkInfo.underlyingTypeForVpn + "," + networkInfo.handle + "," + Arrays.toString(networkInfo.ipAddresses));
            }

            @Override
            public void onNetworkDisconnect(long handle) {
                Logger.debug(TAG, "onNetworkDisconnect: " + handle);
            }

            @Override
            public void onNetworkPreference(List<NetworkChangeDetector.ConnectionType> types, int preference) {
                Logger.debug(TAG, "onNetworkPreference: " + types.toString() + "," + preference);
            }
        };

        // Created after the factory and destroyed in release.
        networkMonitor = new NetworkMonitorAutoDetect(networkObserver, appContext);

        // Set only after every step succeeds, so if factory creation throws the flag stays false
        // and a later initialize tries again.
        initialized = true;
        Logger.debug(TAG, "WebRTCManager 初始化完成");
    }

    /**
     * Besides returning the factory, this sets the eglBase field as a side effect.
     */
    private PeerConnectionFactory createPeerConnectionFactory(Context context) {
        // Created first because both codec factories below are built on its context.
        eglBase = EglBase.create();
        PeerConnectionFactory.InitializationOptions options = buildInitOptions(context);

        // The static initialize has to run before the builder creates a factory; buildInitOptions
        // supplies its options.
        PeerConnectionFactory.initialize(options);

        // 创建编码器与解码器工厂
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(),
                true, // enableIntelVp8Encoder
                true  // enableH264HighProfile
        );
        // Uses the same EGL context as the encoder, so encoding and decoding share one GL context.
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(
                eglBase.getEglBaseContext()
        );

        // 创建音频设备管理器（必要）
        AudioDeviceModule audioModule = JavaAudioDeviceModule.builder(context)
                .createAudioDeviceModule();

        // 创建 PeerConnectionFactory.Options（会传给 createPeerConnectionFactory）
        PeerConnectionFactory.Options factoryOptions = new PeerConnectionFactory.Options();
        // 不忽略任何网络类型
        factoryOptions.networkIgnoreMask = 0;

        // Options, audio module and both codec factories are wired into one builder;
        // networkIgnoreMask 0 keeps every network type usable.
        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder();
        factoryBuilder.setOptions(factoryOptions);
        factoryBuilder.setAudioDeviceModule(audioModule);
        factoryBuilder.setVideoEncoderFactory(encoderFactory);
        factoryBuilder.setVideoDecoderFactory(decoderFactory);

        // 构建 factory
        PeerConnectionFactory factory = factoryBuilder.createPeerConnectionFactory();

        audioModule.release();

        return factory;
    }

    /**
     * Returns the publisher's own result, or false when there is no publisher.
     */
    public boolean setCameraEnabled(boolean enabled) {
        if (publisher != null) {
            return publisher.setVideoEnabled(enabled);
        }
        return false;
    }

    /**
     * Note the flag order here is video then audio, the reverse of startPublish.
     */
    public void startSubscribe(String streamId, String whepUrl, boolean videoEnabled, boolean audioEnabled) {
        // Both start methods require initialize to have run. Without it the factory would be
        // null.
        if (!initialized) {
            // Thrown before any map is touched, so a failed call leaves no trace.
            throw new IllegalStateException("WebRTCManager 未初始化");
        }

        // A repeated id is logged and ignored; the first subscriber keeps its URL and flags, and
        // the new arguments are dropped.
        if(subscribers.containsKey(streamId)){
            Logger.debug(TAG, "已经订阅了流: " + streamId);
            return;
        }

        // The listener is built for this id so its callbacks can find observers registered under
        // it.
        StreamSubscriber subscriber = new StreamSubscriber(createSubscribeListener(streamId));

        // Stored before startSubscribing runs, so a repeated call made while it starts already
        // sees the id as taken.
        subscribers.put(streamId, subscriber);
        subscriber.startSubscribing(streamId, whepUrl, videoEnabled, audioEnabled, peerConnectionFactory);
    }

    /**
     * Flag order is audio then video, the reverse of startSubscribe.
     */
    public void startPublish(String streamId, String whipUrl, boolean audioEnabled, boolean videoEnabled) {
        if (!initialized) {
            throw new IllegalStateException("WebRTCManager 未初始化，请先调用 initialize()");
        }

        // A publisher that is still there is released first, with its capture, so its connection
        // and media do not stay running unreachable.
        if (publisher != null) {
            releasePublisher();
            MediaUtils.release();
        }
        // Every publisher gets the same forwarding listener, so listeners added with
        // addPublishListener keep receiving events across publishers.
        publisher = new WhipPublisher(getForwardingPublishListener(), peerConnectionFactory);

        publisher.startPublishing(streamId, whipUrl, audioEnabled, videoEnabled);
    }

    /**
     * Null for an unknown id, and for a stream that delivered only audio.
     */
    public MediaStream getRemoteStream(String streamId) {
        return remoteStreams.get(streamId);
    }

    /**
     * Stops the publisher and all subscribers first, then disposes the factory, then releases the
     * EGL context, capture and network monitor.
     */
    public void release() {
        releasePublisher();

        // 清理订阅器
        for (StreamSubscriber subscriber : new ArrayList<>(subscribers.values())) {
            subscriber.stop();
        }
        subscribers.clear();
        remoteStreams.clear();

        // 清理监听器和观察者
        publishListeners.clear();
        subscriberObservers.clear();

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        // The EGL context goes with the factory whose codec factories used it.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        // 释放 MediaUtils
        MediaUtils.release();

        // 释放网络监听
        if (networkMonitor != null) {
            networkMonitor.destroy();
            networkMonitor = null;
        }

        // Resetting the flag lets initialize run again. A later call creates a new EglBase and
        // factory and calls PeerConnectionFactory.initialize again.
        initialized = false;
        Logger.debug(TAG, "WebRTCManager 资源已清理");
    }


    // =====================================================
    // 监听器与观察者

    // 发布事件监听器
    public void addPublishListener(RtcEventListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice has no further
        // effect.
        if (listener != null && !publishListeners.contains(listener)) {
            publishListeners.add(listener);
        }
    }

    // 回调
    private RtcEventListener getForwardingPublishListener() {
        // Built lazily on the first startPublish and kept for the life of the singleton, since
        // release does not clear it.
        if (forwardingPublishListener == null) {
            forwardingPublishListener = new RtcEventListener() {
                @Override
                public void onMediaStreamCreated(MediaStream mediaStream) {
                    Logger.debug(TAG, "本地媒体流创建完成");
                    try {
                        // A listener that throws ends the loop, so listeners after it miss this
                        // event; the exception is logged and not rethrown. The other callbacks
                        // below follow the same pattern.
                        for (RtcEventListener l : publishListeners) {
                            l.onMediaStreamCreated(mediaStream);
                        }
                        // The put follows the loop, so a throwing listener leaves the local stream
                        // out of remoteStreams; with no publisher it is stored under a null key.
                        remoteStreams.put(getStreamId(), mediaStream);
                    } catch (Exception e) {
                        Logger.error(TAG, "onMediaStreamCreated error: " + e.getMessage());
                    }
                }

                @Override
                public void onPublishStreamBusy() {
                    Logger.debug(TAG, "推流通道被占用");
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onPublishStreamBusy();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onPublishStreamBusy error: " + e.getMessage());
                    }
                }

                @Override
                public void onSpeaking() {
                    Logger.debug(TAG, "推流正在说话");
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onSpeaking();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onSpeaking error: " + e.getMessage());
                    }
                }

                @Override
                public void onMute() {
                    Logger.debug(TAG, "推流静音");
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onMute();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onMute error: " + e.getMessage());
                    }
                }

                @Override
                public void onPublishStopped() {
                    // The flag changes before listeners run, so a listener that reads it already
                    // sees the stopped state.
                    WebrtcManager.this.publishing = false;
                    Logger.debug(TAG, "推流停止");
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onPublishStopped();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onPublishStopped error: " + e.getMessage());
                    }
                }

                @Override
                public void onResourceCreated(String resourceUrl) {
                    Logger.debug(TAG, "推流资源创建: " + resourceUrl);
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onResourceCreated(resourceUrl);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onResourceCreated error: " + e.getMessage());
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Logger.debug(TAG, "推流错误: " + errorCode + " " + errorMessage);
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onError(errorCode, errorMessage);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onError error: " + e.getMessage());
                    }
                }

                @Override
                public void onStarted() {
                    // Set before the listeners run, the same as in onPublishStopped.
                    WebrtcManager.this.publishing = true;
                    Logger.debug(TAG, "推流开始");
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onStarted();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onPublishStarted error: " + e.getMessage());
                    }
                }

                @Override
                public void onStatsReceived(final com.misanix.tools.call.rtc.model.PublishStats stats) {
                    // Unlike most other callbacks, stats are forwarded without a debug log line.
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onStatsReceived(stats);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onStreamInfo error: " + e.getMessage());
                    }
                }

                @Override
                public void onSignalingChange(PeerConnection.SignalingState newState) {
                    Logger.debug(TAG, "推流信令状态: " + newState);
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onSignalingChange(newState);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onSignalingStateChange error: " + e.getMessage());
                    }
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    Logger.debug(TAG, "推流ICE连接状态: " + newState);
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onIceConnectionChange(newState);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onIceConnectionStateChange error: " + e.getMessage());
                    }
                }

                @Override
                public void onPeerConnectionChange(PeerConnection.PeerConnectionState newState) {
                    Logger.debug(TAG, "推流连接状态: " + newState);
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onPeerConnectionChange(newState);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onConnectionStateChange error: " + e.getMessage());
                    }
                }

                @Override
                public void onCameraClosed() {
                    // Forwarded without a debug log line.
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onCameraClosed();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onCameraClosed error: " + e.getMessage());
                    }
                }

                @Override
                public void onUnSpeaking() {
                    Logger.debug(TAG, "推流停止说话");
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onUnSpeaking();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onUnSpeaking error: " + e.getMessage());
                    }
                }

                @Override
                public void onUnmute() {
                    Logger.debug(TAG, "推流取消静音");
                    try {
                        for (RtcEventListener l : publishListeners) {
                            l.onUnmute();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onUnmute error: " + e.getMessage());
                    }
                }
            };
        }
        return forwardingPublishListener;
    }

    /**
     * Ignored when no publisher exists, so a mute set before startPublish is not kept.
     */
    public void setMuted(boolean isMicMuted) {
        if (publisher != null){
            publisher.setAudioMuted(isMicMuted);
        }
    }

    /**
     * Leaves the decision to the publisher, which restarts only if its camera was closed; without
     * a publisher nothing happens.
     */
    public void resumePublish() {
        if(publisher == null) return;

        publisher.restartIfCameraClosed();
    }

    /**
     * Null observers and null or empty ids are ignored. There is no duplicate check, so an
     * observer added twice for one id receives each callback twice.
     */
    public void addSubscriberObserver(String streamId, ConnectionEventListener observer) {
        if (observer == null || streamId == null || streamId.isEmpty()) {
            return;
        }

        try {
            // The list for an id is created on its first observer; later observers for that id are
            // appended to it.
            if(subscriberObservers.get(streamId) == null) {
                List<ConnectionEventListener> subscriptions = new ArrayList<>();
                subscriptions.add(observer);
                subscriberObservers.put(streamId,subscriptions);
            }else {
                subscriberObservers.get(streamId).add(observer);
            }
        } catch (Exception e) {
            Logger.error(TAG, "addSubscriberObserver error: " + e.getMessage());
        }
    }

    /**
     * The returned listener captures streamId. onResourceCreated, onError and the signaling and
     * ICE callbacks look up observers by that captured id. The stream and connection callbacks use
     * the id they are passed.
     */
    private ConnectionEventListener createSubscribeListener(String streamId) {
        // Each subscription gets its own listener instance, so callbacks from one subscriber
        // cannot reach another id's observers through the captured id.
        return new ConnectionEventListener() {
            @Override
            public void onVideoStreamAvailable(String streamId, MediaStream mediaStream) {
                Logger.debug(TAG, "接收到视频流: " + streamId);
                // The passed id shadows the captured one here, so the stream is stored and
                // observers are looked up under the id the subscriber reports.
                remoteStreams.put(streamId, mediaStream);
                try {
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(streamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onVideoStreamAvailable(streamId, mediaStream);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onVideoStreamAvailable error: " + e.getMessage());
                }
            }

            @Override
            public void onAudioStreamAvailable(String streamId, MediaStream mediaStream) {
                // Audio streams go to observers only and are not stored, so getRemoteStream
                // returns nothing for them.
                Logger.debug(TAG, "接收到音频流: " + streamId);
                try {
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(streamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onAudioStreamAvailable(streamId, mediaStream);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onAudioStreamAvailable error: " + e.getMessage());
                }
            }

            @Override
            public void onResourceCreated(String resourceUrl) {
                Logger.debug(TAG, "拉流资源创建: " + resourceUrl);
                try {
                    // Uses the captured id, because this callback carries no stream id of its own.
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(streamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onResourceCreated(resourceUrl);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onResourceCreated error: " + e.getMessage());
                }
            }

            @Override
            public void onSubscribeStarted(String subscribeStreamId) {
                Logger.debug(TAG, "开始拉流: " + subscribeStreamId);
                try {
                    // Uses the id passed in, not the captured one; for a subscriber reporting its
                    // own id the two match.
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(subscribeStreamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onSubscribeStarted(subscribeStreamId);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onSubscribeStarted error: " + e.getMessage());
                }
            }

            @Override
            public void onSubscribeStopped(String subscribeStreamId) {
                Logger.debug(TAG, "停止拉流: " + subscribeStreamId);
                try {
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(subscribeStreamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onSubscribeStopped(subscribeStreamId);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onSubscribeStopped error: " + e.getMessage());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger.debug(TAG, "拉流错误: " + errorCode + " " + errorMessage);
                try {
                    // Errors go to the observers of the captured id; the subscriber stays in the
                    // subscribers map afterwards.
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(streamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onError(errorCode, errorMessage);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onError error: " + e.getMessage());
                }
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
                Logger.debug(TAG, "拉流信令状态: " + newState);
                try {
                    // Signaling state changes are delivered to the captured id's observers only.
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(streamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onSignalingChange(newState);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onSignalingStateChange error: " + e.getMessage());
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                Logger.debug(TAG, "拉流ICE连接状态: " + newState);
                try {
                    // ICE state changes are delivered the same way, using the captured id.
                    List<ConnectionEventListener> subscriptions = subscriberObservers.get(streamId);
                    if (subscriptions != null) {
                        for (ConnectionEventListener l : subscriptions) {
                            l.onIceConnectionChange(newState);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onIceConnectionStateChange error: " + e.getMessage());
                }
            }

        };
    }

}
