package cz.quatano.android.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Container that allows to exclude {@link CompoundButton} from listview cell click.
 * <ul>
 * <li>clicking on the container will operate the checkbox if possible</li>
 * <li>clicking on the checkbox will operate the checkbox if possible</li>
 * <li>state change listener is called after the checked value changes</li></ul>
 *
 */
public class CheckBoxLayout extends LinearLayout {

    private CompoundButton checkBox;

    public CheckBoxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxLayout(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        // Inflated children exist by attach time, so the checkbox lookup is done here.
        init();
        super.onAttachedToWindow();
    }

    /**
     *
     * @return  reference to contained {@link CompoundButton}
     */
    public CompoundButton getCheckbox() {
        // Lazy lookup lets setChecked and isChecked work before attach, as long as the child is
        // already added. In edit mode init returns early and this stays null.
        if(checkBox == null) {
            init();
        }
        return checkBox;
    }

    /**
     * Sets checkbox to checked value.
     * @param checked requested state
     */
    public void setChecked(boolean checked) {
        getCheckbox().setChecked(checked);
    }

    /**
     * @return {@code true} if checkbox is checked
     */
    public boolean isChecked() {
        return getCheckbox().isChecked();
    }

    private void init() {
        if(isInEditMode()){
            return;
        }

        // Requires a child with id android.R.id.checkbox that is a CompoundButton; otherwise the
        // cast fails or the next line throws.
        checkBox = (CompoundButton) findViewById(android.R.id.checkbox);
        setClickable(true);
        // With saving off, the checked state is not restored from saved instance state, so the
        // owner must set it.
        checkBox.setSaveEnabled(false); //this will disable state saving
        // Calls super because this class's own setOnClickListener would wrap the listener again.
        // A listener set earlier through setOnClickListener already runs the built-in one, so it
        // stays.
        if (!hasOnClickListeners()) {
            super.setOnClickListener(getClickListener());
        }
    }

    /**
     *
     * @return click listener for this layout
     */
    private OnClickListener getClickListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and fires its click and checked-change
                // listeners.
                getCheckbox().performClick();
            }
        };
    }

    //region Listeners override
    /**
     * Sets {@link CompoundButton.OnCheckedChangeListener} for contained checkbox.
     * {@link CompoundButton.OnCheckedChangeListener} set here experiences double clicks -> listener fires twice or more.
     * <br><br>This happen because clicking on checkbox operates checkbox and cell at the same time. So
     * checked state is changed by default and also here.
     *
     * @param listener listener to be set on checkbox
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        getCheckbox().setOnCheckedChangeListener(listener);
    }

    /**
     * Sets {@link View.OnClickListener} for this layout.
     * {@link View.OnClickListener} set here will be called after built in listener is called
     *
     * @param listener {@link View.OnClickListener} for this layout
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The built-in toggle runs first, so the listener sees the new checked state.
                // listener must not be null because it is called without a check.
                getClickListener().onClick(v);
                listener.onClick(v);
            }
        });
    }
    //endregion
}
