// Stand-in for the WebRTC Android library's SurfaceViewRenderer, written for this project (the real one needs native code).
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View (no GL surface). Once init() has run, it accepts frames from any thread, reports
 * RendererEvents, and draws the area the current frame would occupy under the scaling type.
 */
public class SurfaceViewRenderer extends View implements VideoSink {
    private final Object lock = new Object();
    private final Paint framePaint = new Paint();
    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mirror;
    private boolean hasImage;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
        framePaint.setColor(Color.DKGRAY);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setColor(Color.DKGRAY);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            if (initialized) {
                throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
            }
            initialized = true;
            this.rendererEvents = rendererEvents;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
        }
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
            rendererEvents = null;
            hasImage = false;
        }
        postInvalidate();
    }

    public void setMirror(boolean mirror) {
        synchronized (lock) {
            this.mirror = mirror;
        }
        postInvalidate();
    }

    /**
     * Only the drawn rectangle changes here, whereas the library also uses the scaling type when
     * measuring the view during layout.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (lock) {
            this.scalingType = scalingType;
        }
        postInvalidate();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        // No surface buffer to size.
    }

    public void clearImage() {
        synchronized (lock) {
            hasImage = false;
        }
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        int w = frame.getRotatedWidth();
        int h = frame.getRotatedHeight();
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            first = !firstFrameRendered;
            resized = w != frameWidth || h != frameHeight || frame.getRotation() != frameRotation;
            firstFrameRendered = true;
            frameWidth = w;
            frameHeight = h;
            frameRotation = frame.getRotation();
            hasImage = true;
            events = rendererEvents;
        }
        if (events != null) {
            if (resized) {
                // Passes rotated dimensions, whereas the library reports the buffer's unrotated
                // width and height together with the rotation.
                events.onFrameResolutionChanged(w, h, frame.getRotation());
            }
            if (first) {
                events.onFirstFrameRendered();
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left;
        float top;
        float right;
        float bottom;
        synchronized (lock) {
            if (!hasImage || frameWidth <= 0 || frameHeight <= 0) {
                return;
            }
            float viewW = getWidth();
            float viewH = getHeight();
            float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL
                    ? Math.max(viewW / frameWidth, viewH / frameHeight)
                    : Math.min(viewW / frameWidth, viewH / frameHeight);
            float w = frameWidth * scale;
            float h = frameHeight * scale;
            left = (viewW - w) / 2;
            top = (viewH - h) / 2;
            right = left + w;
            bottom = top + h;
            // The drawn area is symmetric, so mirroring changes nothing visible here.
        }
        canvas.drawColor(Color.BLACK);
        canvas.drawRect(left, top, right, bottom, framePaint);
    }
}
