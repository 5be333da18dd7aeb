/*
 * Shows a popup that wraps a subclass-supplied content view in a base layout with a scroll area
 * and two pointer arrows, placed next to an anchor view. Construction creates the PopupWindow and
 * system services, then asks the subclass for its content through getContent and builds the view
 * tree with setRootViewId. On each show call, preShow configures the window, the tree is measured,
 * and the popup goes to the side of the anchor with more room. The scroll area is shrunk when the
 * content does not fit. The arrow and animation are then chosen, and a touch outside the popup
 * dismisses it.
 */
package cz.quatano.android.lib.customlayoutquickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import cz.quatano.android.lib.R;

/**
 * Quick action popup with custom content.
 */
public abstract class QuickActionCustomContentLayout {

    /**
     * Values for animationStyle; ANIM_AUTO picks left, center or right growth from where the
     * anchor sits on screen.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    protected View rootView;
    protected PopupWindow window;
    protected WindowManager windowManager;
    protected LayoutInflater inflater;

    /**
     * Container from the base layout that holds the view returned by getContent.
     */
    protected ViewGroup contentView;

    protected ImageView arrowUp;
    protected ImageView arrowDown;

    protected ScrollView scrollView;

    /**
     * Zero means not yet measured; show stores the first measured width here and reuses it on
     * later calls instead of measuring again.
     */
    protected int rootWidth;

    protected Context context;

    /**
     * One of the ANIM_ constants; any other value falls to the default branch of setAnimationStyle
     * and leaves the window's animation unchanged.
     */
    protected int animationStyle;

    protected View anchor;

    public QuickActionCustomContentLayout(Context context) {
        rootWidth = 0;
        this.context = context;
        window = new PopupWindow(context);

        // Outside touches are consumed and dismiss the popup; all other events return false so the
        // popup handles them normally.
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // getContent runs while this constructor executes, before any subclass constructor body,
        // so it cannot rely on fields the subclass sets there.
        setRootViewId(getContent());

        animationStyle = ANIM_AUTO;
    }

    /**
     * @return {@link View} which holds your customized content
     */
    public abstract View getContent();

    /**
     * Set root view.
     *
     * @param view Content view
     */
    public void setRootViewId(View view) {
        // Each call inflates a fresh base layout without a parent and adds the given view to its
        // container; the arrows and scroller are looked up so show can size the scroller and
        // position an arrow.
        rootView = (ViewGroup) inflater.inflate(R.layout.quick_action_base_layout, null);
        rootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        contentView = (ViewGroup) rootView.findViewById(R.id.tracks);
        contentView.addView(view);

        arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroller);
    }

    /**
     * Computes the screen position from the anchor's screen bounds and the measured popup size,
     * then shows the window with no gravity so xPos and yPos are absolute.
     */
    public void show(View anchor) {
        preShow();

        int xPos;
        int yPos;
        int arrowPos;

        int[] location = new int[2];

        this.anchor = anchor;
        this.anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // Measuring here also gives the arrow views their measured width, which showArrow and
        // setAnimationStyle read, so this step must come before them.
        rootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int rootHeight = rootView.getMeasuredHeight();
        if (rootWidth == 0) {
            rootWidth = rootView.getMeasuredWidth();
        }

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // Too wide to start at the anchor's left edge, so the popup's right edge is lined up with
        // the anchor's: screen 1080, anchor left 900, width 100, rootWidth 400 gives xPos 600 and
        // arrowPos 950 - 600 = 350.
        if ((anchorRect.left + rootWidth) > screenWidth) {
            xPos = anchorRect.left - (rootWidth - this.anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;
            arrowPos = anchorRect.centerX() - xPos;
        } else {
            // An anchor wider than the popup gets it centered: anchor left 100, width 500,
            // rootWidth 300 gives xPos 350 - 150 = 200 and arrowPos 150.
            if (this.anchor.getWidth() > rootWidth) {
                xPos = anchorRect.centerX() - (rootWidth / 2);
            } else {
                xPos = anchorRect.left;
            }
            arrowPos = anchorRect.centerX() - xPos;
        }

        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;

        // The popup goes on the side with more room; a tie places it below.
        boolean onTop = (dyTop > dyBottom);

        if (onTop) {
            // With screen height 1920 and anchor top 1500, a 600 px tall popup fits above at yPos
            // 900; a taller one is pinned at 15 px and its scroller is shrunk to dyTop minus the
            // anchor height.
            if (rootHeight > dyTop) {
                yPos = 15;
                LayoutParams l = scrollView.getLayoutParams();
                l.height = dyTop - this.anchor.getHeight();
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {

            yPos = anchorRect.bottom;

            if (rootHeight > dyBottom) {
                LayoutParams l = scrollView.getLayoutParams();
                // The scroller is limited to the space below the anchor so the popup does not run
                // off the bottom of the screen.
                l.height = dyBottom;
            }
        }

        // A popup above the anchor points down at it, one below points up; arrowPos is relative to
        // the popup's left edge.
        showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);

        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Set animation style
     *
     * @param screenWidth    screen width
     * @param requestedX     distance from left screen
     * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor and vice versa
     */
    protected void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // ANIM_AUTO example: screen 1080 gives quarters at 270 and 810, so an arrow position of
        // 500 picks the center animations and 100 picks the left ones.
        int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;

        switch (animationStyle) {
            case ANIM_GROW_FROM_LEFT:
                window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER:
                window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case ANIM_REFLECT:
                window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;

            case ANIM_AUTO:
                if (arrowPos <= screenWidth / 4) {
                    window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Show arrow
     *
     * @param whichArrow arrow type resource id
     * @param requestedX distance from left screen
     */
    protected void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;

        final int arrowWidth = arrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        // The arrow's left margin centers it on requestedX; position 350 with a 40 px arrow gives
        // a margin of 330. The up arrow's width is used for either arrow.
        param.leftMargin = requestedX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Set up PopupWindow before displaying
     */
    protected void preShow() {
        // Precondition for showing; rootView is normally set during construction.
        if (rootView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        window.setBackgroundDrawable(new BitmapDrawable());
        window.setWidth(LayoutParams.WRAP_CONTENT);
        window.setHeight(LayoutParams.WRAP_CONTENT);
        // Touchable, focusable and outside-touchable together let the window take focus and
        // receive the ACTION_OUTSIDE events that the constructor's interceptor turns into dismiss.
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);

        window.setContentView(rootView);
    }

    /**
     * Dismiss QuickAction
     */
    public void dismiss() {
        window.dismiss();
    }
}
