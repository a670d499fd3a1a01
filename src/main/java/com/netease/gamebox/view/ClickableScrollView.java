/*
 * A ScrollView that calls an optional DismissListener each time a touch gesture ends, then hands
 * the event on to normal scroll handling.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ClickableScrollView extends ScrollView {

    public ClickableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            
            // Runs on every finger lift, whether the gesture was a tap or a scroll. The event
            // still goes to super, so scrolling works as usual.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }

            break;
        }

        return super.dispatchTouchEvent(ev);
    }
    
    private DismissListener dismissListener;
    public void setDismissMessageListener(DismissListener listener) {
        this.dismissListener = listener;
    }
    
    public interface DismissListener {
        void onDismiss();
    }
}
