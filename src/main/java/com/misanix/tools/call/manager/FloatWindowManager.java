/*
 * Shows a draggable overlay window during a call, one window at a time from a singleton. show
 * checks overlay permission, places the window near the top right and inflates the layout. For
 * call type 2 it sizes the window for video and attaches two remote WebRTC streams to two
 * SurfaceViewRenderers; other types show an icon and duration text instead. A touch listener moves
 * the window while dragging, snaps it to the nearer side edge on release, and on a tap either
 * restores from minimized or reopens the call Activity. updateStreams rebinds the renderers while
 * showing, and hide releases the renderers, removes the window and resets the state so show can
 * run again.
 */
package com.misanix.tools.call.manager;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.misanix.tools.call.R;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.utils.Logger;
import com.misanix.tools.call.utils.PermissionUtils;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * 悬浮窗管理器
 * <p>
 * - 支持语音通话悬浮窗（小浮窗）
 * - 支持视频通话悬浮窗（大浮窗，显示视频画面）
 * - 支持拖动到屏幕左/右边缘停靠
 * - 单击返回通话界面
 */
public class FloatWindowManager {

    // ==================== 单例 ====================

    private static class InstanceHolder {
        /**
         * Created on the first getInstance call through the holder class.
         */
        private static final FloatWindowManager INSTANCE = new FloatWindowManager();
    }

    public static FloatWindowManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private FloatWindowManager() {
    }

    // ==================== 成员变量 ====================

    private WindowManager windowManager;
    /**
     * Built in show and reused by dragging, snapping and restoring; x and y are the window's
     * top-left corner in pixels because gravity is START|TOP.
     */
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private TextView durationText;
    private ImageView iconView;
    private Context appContext;
    private Intent callIntent;
    /**
     * fullVideoRenderer shows the primary stream and floatVideoRenderer the secondary one; both
     * are looked up for every layout but initialized only for video calls.
     */
    private SurfaceViewRenderer fullVideoRenderer;
    private SurfaceViewRenderer floatVideoRenderer;
    /**
     * Gates the touch handler, updateStreams, setDurationText, restoreFromMinimized and hide; show
     * sets it only after addView succeeds.
     */
    private boolean isShowing = false;
    private boolean isSnapping = false;

    /**
     * Kept so updateStreams and hide can find the previous stream and detach its video track from
     * the renderer.
     */
    private String primaryStreamId;
    private String secondaryStreamId;

    // 触屏事件跟踪字段
    private float lastRawX;
    private float lastRawY;
    /**
     * press* hold the ACTION_DOWN point for the tap-versus-drag test, while last* advance on every
     * move so each ACTION_MOVE applies only the change since the previous event.
     */
    private float pressRawX;
    private float pressRawY;

    // ==================== 常量 ====================

    /**
     * 停靠动画时长（毫秒）
     */
    private static final int SNAP_ANIM_DURATION = 300;

    // ==================== 属性 ====================

    /**
     * 获取悬浮窗是否正在显示
     */
    public boolean isFloating() {
        return isShowing;
    }

    /**
     * 设置触摸监听器
     */
    private void setupDragListener() {
        // Raw screen coordinates are used because the window moves under the finger, which would
        // shift any view-relative coordinates.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After hide has cleared the window, touches return false and go unhandled.
                if (windowManager == null || rootView == null || !isShowing) {
                    return false;
                }
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    pressRawX = event.getRawX();
                    pressRawY = event.getRawY();
                    // Returning true on DOWN is what makes the view receive the following MOVE and
                    // UP events.
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    // A tap is under 5 raw pixels on both axes, measured from the press point
                    // rather than the last move; a drag that ends back within 4 px of where it
                    // started still counts as a tap.
                    float offsetX = event.getRawX() - pressRawX;
                    float offsetY = event.getRawY() - pressRawY;
                    // 判断是拖动还是点击（移动距离 < 5 像素视为点击）
                    if (Math.abs(offsetX) < 5 && Math.abs(offsetY) < 5) {
                        // 点击：恢复到正常模式或返回通话界面
                        if (isMinimized) {
                            restoreFromMinimized();
                        } else {
                            returnToCall();
                        }
                    } else {
                        // 拖动结束：自动靠边
                        snapToEdge();
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float offsetX = event.getRawX() - lastRawX;
                    float offsetY = event.getRawY() - lastRawY;
                    // 更新悬浮窗位置
                    layoutParams.x += (int) offsetX;
                    layoutParams.y += (int) offsetY;
                    // 限制在屏幕范围内
                    layoutParams.x = Math.max(0, Math.min(layoutParams.x, screenWidth - rootView.getWidth()));
                    layoutParams.y = Math.max(0, Math.min(layoutParams.y, screenHeight - rootView.getHeight()));
                    // The new position is applied for every move event, so the window follows the
                    // finger continuously.
                    windowManager.updateViewLayout(rootView, layoutParams);
                    // 更新起始位置（用于移动过程中的连续计算）
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 屏幕尺寸
     */
    private int screenWidth;
    /**
     * Read only in show, so these bounds are refreshed only when the window is shown again.
     */
    private int screenHeight;

    /**
     * 边距（用于边缘停靠）
     */
    private int snapMargin;
    private int wrapSize;

    // ==================== 状态 ====================
    /**
     * 是否已最小化（仅显示头像）
     */
    private boolean isMinimized = false;

    /**
     * 从最小化状态恢复正常显示
     */
    private void restoreFromMinimized() {
        // Does nothing unless the window is both minimized and showing.
        if (!isMinimized || !isShowing) {
            return;
        }
        isMinimized = false;
        // 显示时间文本
        if (durationText != null) {
            durationText.setVisibility(View.VISIBLE);
        }
        // 恢复正常布局
        rootView.setPadding(dpToPx(appContext, 12), dpToPx(appContext, 12),
                dpToPx(appContext, 12), dpToPx(appContext, 12));
        // 恢复窗口大小
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The size change reaches the window only through updateViewLayout.
        windowManager.updateViewLayout(rootView, layoutParams);
        Logger.debug("FloatWindowManager", "悬浮窗已恢复");
    }

    // ==================== 公开方法 ====================

    /**
     * 显示悬浮窗
     *
     * @param context     上下文
     * @param callType    通话类型：2 为视频通话，其他为语音通话
     * @param primaryId   大窗口显示的视频流 ID
     * @param secondaryId 小窗口显示的视频流 ID
     */
    public void show(Context context, int callType, String primaryId, String secondaryId) {
        // A second show while a window is displayed is ignored, even with another call type or
        // other streams; hide must run first.
        if (isShowing) {
            return;
        }

        // 检查悬浮窗权限
        if (!PermissionUtils.canDrawOverlays(context)) {
            // Without overlay permission show returns with nothing logged and isShowing still
            // false.
            return;
        }

        this.appContext = context.getApplicationContext();

        this.primaryStreamId = primaryId;
        this.secondaryStreamId = secondaryId;

        // 根据通话类型创建对应的 Intent
        if (callType == 2) {
            this.callIntent = new Intent(context, ChatVideoCallActivity.class);
        } else {
            this.callIntent = new Intent(context, ChatVoiceCallActivity.class);
        }
        // NEW_TASK is needed because returnToCall starts the intent from the application context;
        // CLEAR_TOP and REORDER_TO_FRONT bring an existing call Activity forward instead of
        // stacking a new one.
        this.callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // 获取 WindowManager
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 获取屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        // These pixel bounds are later used to clamp dragging and to pick the snap edge.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // 创建布局参数
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required from Android O onward; earlier versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input with the app underneath while the overlay still receives
        // touches.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        // 设置初始位置（右上角）
        layoutParams.x = screenWidth - dpToPx(context, 120);
        layoutParams.y = dpToPx(context, 100);
        // 设置窗口大小（根据模式决定）
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wrapSize = WindowManager.LayoutParams.WRAP_CONTENT;

        // 加载悬浮窗布局
        rootView = LayoutInflater.from(context).inflate(R.layout.float_window_call, null);
        // 设置内边距
        int padding = (callType == 2) ? 0 : dpToPx(appContext, 12);
        rootView.setPadding(padding, padding, padding, padding);

        // 查找 View
        durationText = rootView.findViewById(R.id.tvFloatDuration);
        iconView = rootView.findViewById(R.id.ivFloatIcon);
        fullVideoRenderer = rootView.findViewById(R.id.svrFullVideo);
        floatVideoRenderer = rootView.findViewById(R.id.svrFloatVideo);
        FrameLayout floatVideoLayout = rootView.findViewById(R.id.flFloatVideo);

        // Video mode hides the icon and duration text and fixes the window at 118 x 175 dp; voice
        // mode keeps WRAP_CONTENT and never calls initFloatVideo.
        if (callType == 2) {
            iconView.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
            floatVideoLayout.setVisibility(View.VISIBLE);

            layoutParams.width = dpToPx(context, 118);
            layoutParams.height = dpToPx(context, 175);
            initFloatVideo(primaryId, secondaryId);
        }

        // 设置拖动监听
        setupDragListener();
        // 显示悬浮窗
        try {
            // If addView throws, the error is logged and isShowing stays false, so a later show
            // can retry; the fields assigned above keep their values.
            windowManager.addView(rootView, layoutParams);
            isShowing = true;
            // 计算停靠边距
            snapMargin = dpToPx(context, 40);
            // The window's width is known only after its first layout pass.
            rootView.post(() -> {
                if (rootView != null) {
                    snapToEdge();
                }
            });
        } catch (Exception e) {
            Logger.error("FloatWindowManager", "显示悬浮窗失败: " + e.getMessage());
        }
    }

    /**
     * Rebinds both renderers to new stream IDs, but only while showing. On each side the old track
     * is detached and the image cleared when the ID changes or the new ID is null, and then the
     * new track is attached. E.g. primary A to B removes the sink from A, clears the image and
     * adds it to B.
     */
    public void updateStreams(String primaryId, String secondaryId) {
        if (fullVideoRenderer != null && floatVideoRenderer != null && isShowing) {
            Logger.debug("FloatWindowManager", "悬浮窗流id更新：" + primaryId + "," + secondaryId);
            // 移除旧流的 Sink
            if ((primaryStreamId != null && !primaryStreamId.equals(primaryId)) || primaryId == null) {
                MediaStream oldStream = WebrtcManager.getInstance().getRemoteStream(primaryStreamId);
                if (oldStream != null && !oldStream.videoTracks.isEmpty()) {
                    oldStream.videoTracks.get(0).removeSink(fullVideoRenderer);
                }
                fullVideoRenderer.clearImage();
            }
            //  添加新流的 Sink
            if (primaryId != null) {
                MediaStream newStream = WebrtcManager.getInstance().getRemoteStream(primaryId);
                if (newStream != null && !newStream.videoTracks.isEmpty()) {
                    newStream.videoTracks.get(0).addSink(fullVideoRenderer);
                }
            }

            // 移除旧流的 Sink
            if ((secondaryStreamId != null && !secondaryStreamId.equals(secondaryId)) || secondaryId == null) {
                MediaStream oldStream = WebrtcManager.getInstance().getRemoteStream(secondaryStreamId);
                if (oldStream != null && !oldStream.videoTracks.isEmpty()) {
                    oldStream.videoTracks.get(0).removeSink(floatVideoRenderer);
                }
                floatVideoRenderer.clearImage();
            }
            //  添加新流的 Sink
            if (secondaryId != null) {
                MediaStream newStream = WebrtcManager.getInstance().getRemoteStream(secondaryId);
                if (newStream != null && !newStream.videoTracks.isEmpty()) {
                    newStream.videoTracks.get(0).addSink(floatVideoRenderer);
                }
            }
            // IDs are stored even when a lookup found no stream, so the next call compares against
            // what was requested.
            this.primaryStreamId = primaryId;
            this.secondaryStreamId = secondaryId;
        }
    }

    /**
     * 更新悬浮窗显示的通话时间
     */
    public void setDurationText(String duration) {
        // Text updates are dropped while minimized and after hide.
        if (durationText != null && isShowing && !isMinimized) {
            durationText.setText(duration);
        }
    }

    /**
     * 隐藏悬浮窗
     */
    public void hide() {
        // Acts only while showing, so repeated hide calls do nothing.
        if (windowManager != null && rootView != null && isShowing) {
            try {
                // Renderers are released and the window is removed before the sinks are detached,
                // all in one try block; an exception skips the rest of the block, but the reset
                // below still runs.
                fullVideoRenderer.release();
                floatVideoRenderer.release();
                windowManager.removeView(rootView);
                // 移除远程视频轨道的 Sink
                MediaStream remoteStream = WebrtcManager.getInstance().getRemoteStream(primaryStreamId);
                if (remoteStream != null && !remoteStream.videoTracks.isEmpty()) {
                    VideoTrack remoteVideoTrack = remoteStream.videoTracks.get(0);
                    remoteVideoTrack.removeSink(fullVideoRenderer);
                }

                MediaStream secondaryStream = WebrtcManager.getInstance().getRemoteStream(secondaryStreamId);
                if (secondaryStream != null && !secondaryStream.videoTracks.isEmpty()) {
                    VideoTrack secondaryVideoTrack = secondaryStream.videoTracks.get(0);
                    secondaryVideoTrack.removeSink(floatVideoRenderer);
                }
            } catch (Exception e) {
                Logger.error("FloatWindowManager", "关闭悬浮窗失败: " + e.getMessage());
            }
            // Resetting these lets show run again; windowManager, layoutParams, the renderer
            // fields and the stream IDs keep their values until the next show replaces them.
            isShowing = false;
            isSnapping = false;
            isMinimized = false;
            rootView = null;
            durationText = null;
            iconView = null;
            callIntent = null;
            appContext = null;
        }
    }


    // ==================== 内部方法 ====================

    private void initFloatVideo(String primaryId, String secondaryId) {
        // Both renderers share the EGL context from WebrtcManager; any exception is logged and
        // skips the rest of the setup.
        try {
            // 初始化大窗口视频渲染器
            EglBase eglBase = WebrtcManager.getInstance().getEglBase();
            fullVideoRenderer.init(eglBase.getEglBaseContext(), null);
            fullVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            fullVideoRenderer.setEnableHardwareScaler(true);
            fullVideoRenderer.setMirror(false);
            // 开始加载远端视频流
            MediaStream remoteStream = WebrtcManager.getInstance().getRemoteStream(primaryId);
            // Only the first video track of each stream is used; a missing stream, or one with no
            // video track, leaves that renderer blank.
            if (remoteStream != null && !remoteStream.videoTracks.isEmpty()) {
                // 获取远程视频轨道
                VideoTrack videoTrack = remoteStream.videoTracks.get(0);
                // 绑定渲染器
                videoTrack.addSink(fullVideoRenderer);
            }

            // 初始化小窗口视频渲染器
            floatVideoRenderer.init(eglBase.getEglBaseContext(), null);
            floatVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            floatVideoRenderer.setEnableHardwareScaler(true);
            floatVideoRenderer.setMirror(false);
            // 开始加载远端视频流
            MediaStream secondaryStream = WebrtcManager.getInstance().getRemoteStream(secondaryId);
            if (secondaryStream != null && !secondaryStream.videoTracks.isEmpty()) {
                // 获取远程视频轨道
                VideoTrack videoTrack = secondaryStream.videoTracks.get(0);
                // 绑定渲染器
                videoTrack.addSink(floatVideoRenderer);
            }
        } catch (Exception e) {
            Logger.error("FloatWindowManager", "initFloatVideo error: " + e.getMessage());
        }
    }

    /**
     * 停靠到最近的左/右边缘
     */
    private void snapToEdge() {
        // Chooses the edge by the window's center and animates x over 300 ms with deceleration;
        // e.g. screen 1080, width 300 and x 500 give center 650, which is at least 540, so the
        // target is 780, while x 100 gives center 250 and target 0.
        int startX = layoutParams.x;
        int centerX = startX + rootView.getWidth() / 2;
        int targetX = centerX < screenWidth / 2 ? 0 : screenWidth - rootView.getWidth();
        // 属性动画
        ValueAnimator animator = ValueAnimator.ofInt(startX, targetX);
        animator.setDuration(SNAP_ANIM_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        // Each frame rechecks windowManager and rootView, so frames that arrive after hide skip
        // updateViewLayout.
        animator.addUpdateListener(animation -> {
            layoutParams.x = (int) animation.getAnimatedValue();
            if (windowManager != null && rootView != null) {
                windowManager.updateViewLayout(rootView, layoutParams);
            }
        });
        animator.start();
        isSnapping = true;
    }

    /**
     * 返回通话界面
     */
    public void returnToCall() {
        Logger.debug("FloatWindowManager", "悬浮窗被点击，返回通话界面");
        // After hide this does nothing, because hide clears callIntent and appContext; the overlay
        // itself is not hidden here.
        if (callIntent != null && appContext != null) {
            try {
                appContext.startActivity(callIntent);
            } catch (Exception e) {
                Logger.error("FloatWindowManager", "启动 Activity 失败: " + e.getMessage());
            }
        }
    }

    /**
     * Rounds to the nearest pixel; e.g. 12 dp at density 2.625 is 31.5, plus 0.5 gives 32.
     */
    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


}
