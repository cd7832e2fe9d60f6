/*
 * RelativeLayout that takes a vertical drag away from its children once the finger has moved
 * farther than the system touch slop from where it went down. ACTION_DOWN only records the start Y
 * and is never intercepted, so taps still reach the children.
 */
package com.evrera.uaandroid.Map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * 停车场列表容器：上下拖动的手势由自身接管，交给设置在它上面的滑动识别；
 * 子控件调用requestDisallowInterceptTouchEvent后不再拦截（ViewGroup不再调用onInterceptTouchEvent）
 */
public class MapSlideContainerRelativeLayout extends RelativeLayout {
    private float downY;
    private int touchSlop;

    public MapSlideContainerRelativeLayout(Context context) {
        this(context, null);
    }

    public MapSlideContainerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 24 px, a move 30 px from downY returns true and the rest
                // of the gesture goes to this layout's onTouchEvent. A 10 px move leaves the
                // gesture with the child.
                return Math.abs(ev.getY() - downY) > touchSlop;
            default:
                break;
        }
        return false;
    }
}
