/*
 * A ScrollView nested in a CustomScrollView that shares vertical drags and flings with it. Each
 * touch is seen in onInterceptTouchEvent before children get it. onTouchEvent shifts it into the
 * outer view's scroll frame and offers it to a GestureDetector; only declined events reach the
 * normal ScrollView handling. lastEv and lastTouchPropagated carry state from one event to the
 * next, and setCustomScrollView must be called before the first touch.
 */
package cz.quatano.android.dtest.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class PageScrollView extends ScrollView {
    public static final String TAG = "PageScrollView";

    private CustomScrollView customScrollView;

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    /**
     * A copy owned by this view, recycled before it is replaced.
     */
    private MotionEvent lastEv;
    /**
     * Whether the detector consumed the previous event; it decides if ACTION_UP goes to the outer
     * view's onTouchUp.
     */
    private boolean lastTouchPropagated;

    public PageScrollView(Context context) {
        super(context);
        init();
    }

    public PageScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new YScrollDetector());
        setSmoothScrollingEnabled(true);
    }

    public void setCustomScrollView(CustomScrollView customScrollView) {
        this.customScrollView = customScrollView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        try {
            // An event equal to the stored copy is logged and consumed without reaching the
            // detector or the ScrollView.
            if (lastEv!=null&&lastEv.equals(ev)) {
                Log.v(TAG, "duplicate");
                return true;
            }
            if (lastEv!=null)
                lastEv.recycle();
            lastEv=MotionEvent.obtain(ev);
            MotionEvent evCpy = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX(), ev.getY() - customScrollView.getScrollY(), ev.getPressure(), ev.getSize(), ev.getMetaState(), ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags());
            // Runs before the detector sees the up event, using the unshifted original.
            if (lastTouchPropagated&&ev.getActionMasked()==MotionEvent.ACTION_UP) {
                customScrollView.onTouchUp(ev);
            }
            lastTouchPropagated=mGestureDetector.onTouchEvent(evCpy);
            // The shifted copy is used only by the detector, so it is recycled right away.
            evCpy.recycle();
            if(!lastTouchPropagated) {
                super.onTouchEvent(ev);
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves children their events, so one event can reach onTouchEvent both
        // from here and from normal dispatch.
        onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        final int offset = computeVerticalScrollOffset();
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // With range 400, offset 0 cannot scroll up; offset 399 counts as the bottom.
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }


    class YScrollDetector extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            Log.d(TAG, "distance y" + distanceY);
            // When the finger moves down and this view is at its top, the outer view scrolls by
            // the same distance.
            if( distanceY < 0 && !PageScrollView.this.canScrollVertically((int)distanceY)) {
                customScrollView.smScrollBy(0, (int) distanceY);
                return true;
            }
            if(distanceY >=0 && customScrollView.canScrollVertically((int)distanceY)) {
                customScrollView.smScrollBy(0, (int) distanceY);
                return true;
            }
            return false;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            Log.d(TAG, "distance y" + velocityY);
            // An upward fling goes to the outer view with its sign flipped while the outer view
            // can still scroll that way.
            if( velocityY < 0 && customScrollView.canScrollVertically(-(int)velocityY)) {
                customScrollView.fling(-(int)velocityY);
                return true;
            }
            if(velocityY >=0 && !PageScrollView.this.canScrollVertically(-(int)velocityY)) {
                customScrollView.fling(-(int)velocityY);
                return true;
            }
            return false;
        }

    }
}
