/*
 * Builds and tears down the local capture media for a WebRTC call, keeping everything in static
 * state that all callers share. createLocalStream asks the factory for a stream. It adds an audio
 * track built with voice-processing constraints and, when asked, a camera track from
 * createVideoTrack. createVideoTrack opens a device through openCamera and createCapturer, scales
 * the screen size down to a target, picks a matching camera output size with getOptimalSize and
 * starts capture. The capturer, texture helper and sources stay alive until stopCamera or release
 * disposes them.
 */
package com.misanix.tools.call.rtc.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.DisplayMetrics;
import android.util.Size;

import com.misanix.tools.call.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Holds no instances; every member is static, so a second call to createVideoTrack or
 * createAudioTrack replaces the stored capturer, helper or source references.
 */
public abstract class MediaUtils {

    private static AudioSource audioSource;
    private static VideoSource videoSource;
    private static CameraVideoCapturer capturer;
    private static SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Starts true and is overwritten by openCamera with the facing of the chosen device, then
     * flipped by each switchCamera call.
     */
    private static boolean frontCamera = true;
    /**
     * 1280x720 stays the capture size whenever the characteristics lookup in createVideoTrack
     * fails or yields no configuration map.
     */
    private static int captureWidth = 1280;
    private static int captureHeight = 720;
    private static boolean capturing;
    private static VideoTrack videoTrack;
    private static AudioTrack audioTrack;
    /**
     * openCamera replaces this with the chosen device name, and createVideoTrack looks up output
     * sizes for it; "0" remains only if no device was opened.
     */
    private static String cameraId = "0";

    public static MediaStream createLocalStream(Context context,
                                                PeerConnectionFactory factory,
                                                String streamId,
                                                EglBase eglBase,
                                                boolean includeAudio,
                                                boolean includeVideo,
                                                CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (factory == null) {
            Logger.error("MediaUtils", "PeerConnectionFactory 为空，无法创建本地流");
            return null;
        }

        // A null or empty id falls back to a fixed default, so callers may omit it.
        if (streamId == null || streamId.isEmpty()) {
            streamId = "local_stream";
        }

        MediaStream stream = factory.createLocalMediaStream(streamId);
        Logger.debug("MediaUtils", "创建本地流 - 音频: " + includeAudio + ", 视频: " + includeVideo);

        // 添加音频轨道
        if (includeAudio) {
            AudioTrack audioTrack = createAudioTrack(factory);
            stream.addTrack(audioTrack);
            // Kept in a static field only so that release can drop the reference; the track itself
            // belongs to the returned stream.
            MediaUtils.audioTrack = audioTrack;
            Logger.debug("MediaUtils", "音频轨道已添加");
        }

        // 添加视频轨道
        if (includeVideo) {
            VideoTrack videoTrack = createVideoTrack(context, factory, eglBase, eventsHandler);
            // A null track means no camera could be opened, and the stream simply goes on without
            // video.
            if (videoTrack != null) {
                stream.addTrack(videoTrack);
                MediaUtils.videoTrack = videoTrack;
                Logger.debug("MediaUtils", "视频轨道已添加");
            }
        }

        // Returns null rather than an empty stream, for example when includeAudio is false and no
        // camera was found.
        if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
            Logger.warn("MediaUtils", "本地流中没有轨道");
            return null;
        }

        Logger.debug("MediaUtils", "本地流创建成功 - 音频轨道数: " + stream.audioTracks.size()
                + ", 视频轨道数: " + stream.videoTracks.size());
        return stream;
    }

    public static boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * Stops and disposes only the capturer; the texture helper and video source stay until
     * release, which skips the capturer because it is already null.
     */
    public static void stopCamera() {
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                Logger.error("MediaUtils", "restartCamera stopCapture error: " + e.getMessage());
            }
            capturer.dispose();
            capturer = null;
        }
    }

    public static void switchCamera() {
        if (capturer != null) {
            // Passes no switch handler, so the flag below is flipped right after the request
            // without waiting for the outcome.
            capturer.switchCamera(null, frontCamera ? "0" : "1");
            frontCamera = !frontCamera;
            Logger.debug("MediaUtils", "切换摄像头 - 当前: " + (frontCamera ? "前置" : "后置"));
        }
    }

    /**
     * 创建音频轨道
     */
    private static AudioTrack createAudioTrack(PeerConnectionFactory factory) {
        // All four voice-processing flags go in as mandatory constraints of the created audio
        // source.
        MediaConstraints audioConstraints = new MediaConstraints();

        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));

        // Stored statically so that release can dispose it later.
        audioSource = factory.createAudioSource(audioConstraints);
        AudioTrack track = factory.createAudioTrack("audio_track", audioSource);
        track.setEnabled(true);
        return track;
    }

    public static VideoTrack createVideoTrack(Context context,
                                              PeerConnectionFactory factory,
                                              EglBase eglBase,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // 创建视频源
        capturer = openCamera(context, eventsHandler);
        if (capturer == null) {
            Logger.error("MediaUtils", "无法创建视频采集器");
            return null;
        }

        // eglBase must be non-null here, since its context is read directly; the helper thread
        // delivers camera frames as textures.
        surfaceTextureHelper = SurfaceTextureHelper.create("VideoCapturerThread", eglBase.getEglBaseContext());
        // false marks the source as a camera source rather than a screencast.
        videoSource = factory.createVideoSource(false);
        // The capturer is initialized with the helper and the source's observer before
        // startCapture, the order WebRTC capturers need.
        capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());

        // 以屏幕宽高（长边不超过 1080/1920）为目标，从支持的尺寸中选择最适配的分辨率
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        Logger.debug("MediaUtils", "屏幕宽高: " + screenWidth + "x" + screenHeight);

        // Caps the long side while keeping the aspect ratio: a portrait 1440x3200 screen becomes
        // 486x1080 (1080/3200 × 1440 = 486), and a landscape 3200x1440 screen becomes 1920x864.
        if (screenHeight >= screenWidth) {
            if (screenHeight > 1080) {
                screenWidth = (int) ((1080D / screenHeight) * screenWidth);
                screenHeight = 1080;
                Logger.debug("MediaUtils", "屏幕宽高: " + screenWidth + "x" + screenHeight);
            }
        } else {
            if (screenWidth > 1920) {
                screenHeight = (int) ((1920D / screenWidth) * screenHeight);
                screenWidth = 1920;
                Logger.debug("MediaUtils", "屏幕宽高: " + screenWidth + "x" + screenHeight);
            }
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap configMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (configMap != null) {
                // Lists the sizes the camera can output to a SurfaceTexture, the target type used
                // by the capture helper.
                Size[] sizes = configMap.getOutputSizes(SurfaceTexture.class);
                Size selectedSize = getOptimalSize(sizes, screenWidth, screenHeight);

                captureWidth = selectedSize.getWidth();
                captureHeight = selectedSize.getHeight();
                Logger.debug("MediaUtils", "视频采集器初始化成功 - 宽度: " + captureWidth + ", 高度: " + captureHeight);
            } else {
                Logger.error("MediaUtils", "获取摄像头特性失败");
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            // A Camera1 device name is no Camera2 id, so its characteristics cannot be looked up.
            Logger.errorWithThrowable("MediaUtils", "获取摄像头特性失败", e);
        }

        // Always requests 30 frames per second at the chosen or default size.
        capturer.startCapture(captureWidth, captureHeight, 30);
        capturing = true;

        videoTrack = factory.createVideoTrack("video_track", videoSource);
        videoTrack.setEnabled(true);
        Logger.debug("MediaUtils", "视频轨道创建成功");
        return videoTrack;
    }

    /**
     * 打开可用摄像头（优先后置）
     */
    private static CameraVideoCapturer openCamera(Context context,
                                                  CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Prefers a back-facing device and falls back to front-facing, first through Camera2 and
        // then through Camera1. createCapturer picks the same device as the loops below, which
        // return its capturer and record frontCamera and cameraId for later size selection and
        // switching.
        CameraVideoCapturer videoCapturer = null;

        // 优先尝试 Camera2
        if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator enumerator = new Camera2Enumerator(context);
            videoCapturer = createCapturer(enumerator, eventsHandler);
            for (String deviceName : enumerator.getDeviceNames()) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    Logger.debug("MediaUtils", "使用后置摄像头: " + deviceName);
                    frontCamera = false;
                    cameraId = deviceName;
                    return videoCapturer;
                }
            }
            for (String deviceName : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Logger.debug("MediaUtils", "使用前置摄像头: " + deviceName);
                    frontCamera = true;
                    cameraId = deviceName;
                    return videoCapturer;
                }
            }
        }

        // 回退到 Camera1
        if (videoCapturer == null) {
            // true makes Camera1 capture to a texture, matching the texture helper used in
            // createVideoTrack.
            Camera1Enumerator enumerator = new Camera1Enumerator(true);
            videoCapturer = createCapturer(enumerator, eventsHandler);
            for (String deviceName : enumerator.getDeviceNames()) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    Logger.debug("MediaUtils", "使用后置摄像头: " + deviceName);
                    frontCamera = false;
                    cameraId = deviceName;
                    return videoCapturer;
                }
            }
            for (String deviceName : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Logger.debug("MediaUtils", "使用前置摄像头: " + deviceName);
                    frontCamera = true;
                    cameraId = deviceName;
                    return videoCapturer;
                }
            }
        }

        // Reached only when the Camera1 enumerator also listed no device, so createCapturer
        // returned null here.
        return videoCapturer;
    }

    /**
     * Scans the device list twice: the first pass takes any device that is not front-facing, and
     * the second takes a front-facing one, so a back camera wins whenever both exist.
     */
    private static CameraVideoCapturer createCapturer(CameraEnumerator enumerator,
                                                      CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // 优先后置摄像头
        for (String deviceName : enumerator.getDeviceNames()) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logger.debug("MediaUtils", "使用后置摄像头: " + deviceName);
                return enumerator.createCapturer(deviceName, eventsHandler);
            }
        }
        // 回退前置
        for (String deviceName : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logger.debug("MediaUtils", "使用前置摄像头: " + deviceName);
                return enumerator.createCapturer(deviceName, eventsHandler);
            }
        }

        Logger.error("MediaUtils", "未找到可用的摄像头");
        return null;
    }

    /**
     * 根据目标宽高，从支持的尺寸中选择最适配的分辨率
     * 只考虑与目标比例接近的尺寸：优先选不小于目标的最小尺寸，否则选小于目标的最大尺寸
     */
    private static Size getOptimalSize(Size[] sizes, int targetWidth, int targetHeight) {
        // Splits sizes within 0.1 of the target aspect ratio into those covering the target in
        // both dimensions and those that don't; outside that tolerance a size is ignored.
        Logger.debug("MediaUtils", "getOptimalSize: " + Arrays.toString(sizes));
        List<Size> candidates = new ArrayList<>();
        List<Size> smallCandidates = new ArrayList<>();
        double aspectRatio = (double) targetWidth / targetHeight;

        for (Size size : sizes) {
            // Each size is turned to match the target's orientation, so a landscape sensor size
            // like 1920x1080 is compared as 1080x1920 against a portrait target.
            double orientedWidth = aspectRatio > 1 ?
                    Math.max(size.getWidth(), size.getHeight()) : Math.min(size.getWidth(), size.getHeight());
            double orientedHeight = aspectRatio > 1 ?
                    Math.min(size.getWidth(), size.getHeight()) : Math.max(size.getWidth(), size.getHeight());
            // 容差10%
            if (!(Math.abs(orientedWidth / orientedHeight - aspectRatio) > 0.1)) {
                if (orientedWidth >= targetWidth && orientedHeight >= targetHeight) {
                    candidates.add(size);
                } else {
                    smallCandidates.add(size);
                }
            }
        }

        if (!candidates.isEmpty()) {
            // The smallest covering size by area wins, so in the example above 1280x720 is chosen
            // over 1920x1080.
            return Collections.min(candidates, new SizeAreaComparator());
        } else if (!smallCandidates.isEmpty()) {
            // Without a covering size, the largest smaller one by area is taken.
            return Collections.max(smallCandidates, new SizeAreaComparator());
        } else {
            // When no size matches the ratio, the first listed size is used as is.
            return sizes[0];
        }
    }

    /**
     * 释放媒体数据
     */
    public static void release() {
        Logger.debug("MediaUtils", "释放媒体资源");

        // Capture is stopped and the capturer disposed before the helper and source it was
        // initialized with, the reverse of their creation order in createVideoTrack.
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                Logger.errorWithThrowable("MediaUtils", "停止视频采集失败", e);
            }
            capturer.dispose();
            capturer = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        // The tracks are not disposed here, only dropped from the static fields.
        videoTrack = null;
        audioTrack = null;
    }

    /**
     * Orders sizes by pixel area only, so two sizes with equal area compare as equal whatever
     * their shape.
     */
    static class SizeAreaComparator implements Comparator<Size> {

        public int compareSizes(Size lhs, Size rhs) {
            // Widens to long before multiplying, so the product cannot overflow an int, and signum
            // reduces the difference to -1, 0 or 1; 1920x1080 (2073600) against 1280x720 (921600)
            // gives 1.
            return Long.signum(
                    (long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight()
            );
        }

        @Override
        public int compare(Size lhs, Size rhs) {
            return compareSizes(lhs, rhs);
        }
    }

}
