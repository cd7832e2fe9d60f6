/*
 * ListView for the parking list. While scrollEnable is true, every touch it receives asks the
 * parent chain not to intercept, so this list keeps vertical drags instead of an enclosing
 * scrolling container taking them.
 */
package com.evrera.uaandroid.Map;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ParkingListView extends ListView{
    public boolean scrollEnable = true;

    public ParkingListView(Context context) {
        super(context);
    }

    public ParkingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParkingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ParkingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnable){
            // With scrollEnable false the parent may intercept as usual. The request lasts only
            // for the current gesture, so it is repeated on each event.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
