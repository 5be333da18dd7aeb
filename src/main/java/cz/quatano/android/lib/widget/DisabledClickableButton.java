package cz.quatano.android.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Button that behaviour as disabled {@link Button} but still allows to add click listener
 *
 */
public class DisabledClickableButton extends Button {
    
    public static final String TAG = "DisabledClickableButton";
    
    private View.OnClickListener onDisabledClickListener;

    public DisabledClickableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DisabledClickableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public DisabledClickableButton(Context context) {
        super(context);

    }

    /**
     * Sets click listener for disabled button
     *
     * @param onDisabledClickListener listener to be set
     */
    public void setOnDisabledClickListener(View.OnClickListener onDisabledClickListener) {
        this.onDisabledClickListener = onDisabledClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Fires on an ACTION_UP over the button while it is disabled, as a click would.
                if (onDisabledClickListener != null && !isEnabled() && event.getX() >= 0
                        && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight()) {
                    onDisabledClickListener.onClick(this);
                }
                break;
        }
        // Still delegates to Button, so a disabled button consumes touches as usual and an enabled
        // one clicks through its normal OnClickListener.
        return super.onTouchEvent(event);
    }

}
