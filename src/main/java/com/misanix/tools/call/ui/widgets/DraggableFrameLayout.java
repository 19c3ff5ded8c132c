/*
 * Frame container that the user can drag within a FrameLayout parent while taps still reach its
 * children. onInterceptTouchEvent records the DOWN point and takes over the gesture once the
 * finger moves more than 5 raw pixels on either axis. From then on, onTouchEvent moves the view
 * with setX and setY, clamped to the parent's bounds. Both methods share downRawX, downRawY and
 * dragging, so a gesture that starts on a child carries on from the DOWN point recorded during
 * interception. An UP with no drag counts as a click.
 */
package com.misanix.tools.call.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 可拖动的FrameLayout容器
 */
public class DraggableFrameLayout extends FrameLayout {
    /**
     * 拖动监听器接口
     */
    public interface OnDragListener {
        // 不使用拖动回调
    }

    private float downX, downY;
    private float downRawX, downRawY;
    /**
     * True once movement has passed the 5px threshold in the current gesture. It is cleared on
     * DOWN, UP and CANCEL.
     */
    private boolean dragging = false;
    private boolean consumed = false;

    public DraggableFrameLayout(Context context) {
        super(context);
        initView();
    }

    public DraggableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DraggableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setClickable(true);
        setFocusable(true);
    }

    /**
     * 设置拖动监听器 - 保留方法但不实现拖动监听
     */
    public void setOnDragListener(OnDragListener listener) {
        // 不处理拖动监听，保留方法但不做任何事情
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = rawX;
                downRawY = rawY;
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                consumed = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float totalDiffX = rawX - downRawX;
                float totalDiffY = rawY - downRawY;

                // 如果有显著的移动，拦截事件
                if (Math.abs(totalDiffX) > 5 || Math.abs(totalDiffY) > 5) {
                    dragging = true;
                    // Returning true sends CANCEL to the child and routes later MOVE events to
                    // onTouchEvent, where dragging is already true.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;

                // 如果没有拖动，则不拦截click事件让其传递给子视图
                if (!wasDragging) {
                    // A tap leaves the gesture with the child, so the child's own click still
                    // fires.
                    return false;
                }
                return true;
        }

        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = rawX;
                downRawY = rawY;
                dragging = false;

                // 阻止父容器拦截后续事件
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                float totalDiffX = rawX - downRawX;
                float totalDiffY = rawY - downRawY;

                // 判断是否是拖动操作
                if (!dragging && (Math.abs(totalDiffX) > 5 || Math.abs(totalDiffY) > 5)) {
                    dragging = true;
                }

                // The view moves only inside a FrameLayout parent. Under any other parent the
                // events are consumed and the view stays put.
                if (dragging && getParent() instanceof FrameLayout) {
                    FrameLayout parent = (FrameLayout) getParent();
                    int parentWidth = parent.getWidth();
                    int parentHeight = parent.getHeight();
                    int w = getWidth();
                    int h = getHeight();

                    float currentX = getX();
                    float currentY = getY();

                    // Adds only the movement since the last handled event, because downRawX and
                    // downRawY are reset to the current point below.
                    float newX = currentX + (rawX - downRawX);
                    float newY = currentY + (rawY - downRawY);

                    // Clamps to the parent. With a parent width of 1080 and a view width of 200, a
                    // newX of 950 becomes 1080 - 200 = 880.
                    if (newX < 0) newX = 0;
                    if (newY < 0) newY = 0;

                    if (newX + w > parentWidth) newX = parentWidth - w;
                    if (newY + h > parentHeight) newY = parentHeight - h;

                    setX(newX);
                    setY(newY);

                    downRawX = rawX;
                    downRawY = rawY;
                }
                return true;

            case MotionEvent.ACTION_UP:
                // 如果没有拖动，认为是点击事件，触发performClick
                if (!dragging) {
                    // DOWN and MOVE were consumed here, so the click has to be raised by hand when
                    // no drag happened.
                    performClick();
                }
                dragging = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
