/*
 * A ListView nested in an outer CustomScrollView that shares vertical drags and flings with it.
 * Every touch goes to this view's onTouchEvent. There it is shifted into the outer view's scroll
 * frame and fed to a GestureDetector, whose YScrollDetector picks which view moves from the
 * direction and both views' scroll limits. setCustomScrollView must be called before the first
 * touch.
 */
package cz.quatano.android.dtest.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class PageListView extends ListView {

    public static final String TAG = "PageListView";

    private CustomScrollView customScrollView;

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    public PageListView(Context context) {
        super(context);
        init();
    }

    public PageListView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new YScrollDetector());
        setFadingEdgeLength(0);
    }

    public void setCustomScrollView(CustomScrollView customScrollView) {
        this.customScrollView = customScrollView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        try {
            // Shifts Y by the outer view's scroll: a touch at y=500 with the outer view scrolled
            // 200 reaches the detector as y=300. An unset customScrollView throws here, and the
            // catch returns false.
            MotionEvent evCpy = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX(), ev.getY() - customScrollView.getScrollY(), ev.getPressure(), ev.getSize(), ev.getMetaState(), ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags());
            Log.v(TAG, "Location - " + evCpy.getX() + ", "+evCpy.getY());
            // Only events the detector declines reach the normal list handling, and they are
            // passed unshifted.
            if (!mGestureDetector.onTouchEvent(evCpy)) {
                super.onTouchEvent(ev);
            }
        } catch (Exception e){
            return false;
        }
        return true;
    }


    private void removeFocus(){
        setSelection(0);
        clearFocus();
        setSelection(-1);
        setSelectionAfterHeaderView();
        setSelected(false);
        // One pixel down and one back, a net offset of zero.
        smoothScrollBy(1, 1);
        smoothScrollBy(-1, 1);
    }


    @Override
    public boolean canScrollVertically(int direction) {
        // range is content height minus visible height. With range 400 at offset 0, -1 gives false
        // and 1 gives true; offset 399 already counts as the end.
        final int offset = computeVerticalScrollOffset();
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    /**
     * Claiming every event keeps touches from child rows, so all of them pass through
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Disable it for list view;
        return true;
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener{
        @SuppressLint("NewApi")
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            Log.d(TAG, "distance y" + distanceY);
            // Negative distanceY means the finger moves down; once the list is at its top, the
            // outer view scrolls instead.
            if( distanceY < 0 && !PageListView.this.canScrollVertically((int)distanceY)) {
                customScrollView.smoothScrollBy(0, (int) distanceY);
                removeFocus();
                return true;
            }
            if(distanceY >=0 && customScrollView.canScrollVertically((int)distanceY)) {
                customScrollView.smoothScrollBy(0, (int) distanceY);
                removeFocus();
                return true;
            }
            return false;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            Log.d(TAG, "distance y" + velocityY);
            // A negative velocityY is an upward fling, passed to the outer view with its sign
            // flipped while that view can still scroll.
            if( velocityY < 0 && customScrollView.canScrollVertically(-(int)velocityY)) {
                customScrollView.fling(-(int)velocityY);
                removeFocus();
                return true;
            }
            if(velocityY >=0 && !PageListView.this.canScrollVertically(-(int)velocityY)) {
                customScrollView.fling(-(int)velocityY);
                removeFocus();
                return true;
            }
            return false;
        }
    }
}
