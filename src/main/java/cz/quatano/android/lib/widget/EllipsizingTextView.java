/*
 * Shortens its text to fit the max line count at the current width, ending it with "...". The
 * caller's text is kept in fullText. Changing the text or max lines marks the view stale, and the
 * next onDraw measures with StaticLayout, builds the shortened text and displays it. Listeners
 * hear only when the ellipsized state flips.
 */
package cz.quatano.android.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic textview that sets itself to ellipses after
 * the {@link android.widget.TextView#getMaxLines}th line
 */
public class EllipsizingTextView extends TextView {

	/**
	 * A basic interface listening for ellipsized state change events.
	 */
	public interface EllipsizeListener {
		/**
		 * Method that is called when the ellipsized state of the view changes.
		 * 
		 * @param isEllipsized
		 *            true if the text was ellipsized, false otherwise
		 */
		public void ellipsizeStateChanged(boolean isEllipsized);
	}

	private static final String ELLIPSIS = "...";

    /**
     * How many characters before the original cut point whole-word trimming may reach; beyond
     * that, the text is cut mid-word.
     */
    private int maxCharactersInWord = 6;

	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();

	private boolean isEllipsized;

	/**
	 * Set by text or max-line changes, and cleared once resetText has rebuilt the shown text.
	 */
	private boolean isStale;

	/**
	 * True only while resetText sets the shortened text, so onTextChanged keeps fullText as the
	 * caller's text.
	 */
	private boolean programmaticChange;

	private String fullText;

	/**
	 * -1 means no limit, and resetText then shows fullText unchanged.
	 */
	private int maxLines = -1;

	/**
	 * Mirrors the values given to setLineSpacing so the measuring layouts space lines as the view
	 * does.
	 */
	private float lineSpacingMultiplier = 1.0f;

	private float lineAdditionalVerticalPadding = 0.0f;

    private boolean propagateTouch;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] ATTRS = new int[]{android.R.attr.maxLines};
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		// android:maxLines defaults to 2 when the attribute is absent; the one-argument
		// constructor reads no attribute.
		int maxLines = a.getInt(0, 2);
		a.recycle();
		setMaxLines(maxLines);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int[] ATTRS = new int[]{android.R.attr.maxLines};
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		int maxLines = a.getInt(0, 2);
		a.recycle();
		setMaxLines(maxLines);
	}

	public void addEllipsizeListener(EllipsizeListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		ellipsizeListeners.add(listener);
	}

	public void removeEllipsizeListener(EllipsizeListener listener) {
		ellipsizeListeners.remove(listener);
	}

	public boolean isEllipsized() {
		return isEllipsized;
	}

	public void setMaxCharactersInWord(int maxCharactersInWord) {
		this.maxCharactersInWord = maxCharactersInWord;
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		isStale = true;
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

    public boolean isPropagateTouch() {
        return propagateTouch;
    }

    public void setPropagateTouch(boolean propagateTouch) {
        this.propagateTouch = propagateTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unhandled, so it goes on to the parent views.
        if (propagateTouch) return false;
        return super.onTouchEvent(event);
    }

    @Override
	public void setLineSpacing(float add, float mult) {
		this.lineAdditionalVerticalPadding = add;
		this.lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale) {
			// Calls super because this class's setEllipsize ignores every value. This switches off
			// built-in ellipsizing, so only the text built here is shortened.
			super.setEllipsize(null);
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		int maxLines = getMaxLines();
		String workingText = fullText;
		boolean ellipsized = false;
		if (maxLines != -1) {

			Layout layout = createWorkingLayout(workingText);
			if (layout.getLineCount() > maxLines) {
				// Starts from what fits: fullText up to the end of line maxLines, trimmed.
				workingText = fullText.substring(0, layout.getLineEnd(maxLines-1)).trim();
				while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
					int lastSpace = workingText.lastIndexOf(' ');
					if (lastSpace == -1) {
						break;
					}

                    // Stops dropping words once that would leave fewer than lineEnd minus
                    // maxCharactersInWord characters. For example, with the cut at 40 and the
                    // default 6, a cut leaving 33 characters is refused, and the character loop
                    // takes over.
                    if (workingText.substring(0, lastSpace).length() < (layout.getLineEnd(maxLines-1) - maxCharactersInWord)) {
                        break;
                    }

					workingText = workingText.substring(0, lastSpace);
				}
				// just one line too long, try to chop of the extra characters
                int i = 1;
				while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
					// Then cuts one more character per pass, counted back from the original line
					// end, until the text fits.
					// The text may already be shorter than that, then it is kept until the count
					// reaches it.
					workingText = workingText.substring(0, Math.min(workingText.length(), layout.getLineEnd(maxLines-1) - i)).trim();
                    i++;
				}
				workingText = workingText + ELLIPSIS;
				ellipsized = true;
			}
		}
		if (!workingText.equals(getText())) {
			programmaticChange = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
		// Cleared after setText, because onTextChanged leaves the flag alone while
		// programmaticChange is set.
		isStale = false;
		// Listeners are called only on a change of state, not on every rebuild.
		if (ellipsized != isEllipsized) {
			isEllipsized = ellipsized;
			for (EllipsizeListener listener : ellipsizeListeners) {
				listener.ellipsizeStateChanged(ellipsized);
			}
		}
	}

	private Layout createWorkingLayout(String workingText) {
		// Measures with the view's paint, its width minus horizontal padding and its line spacing,
		// so line counts match what is drawn.
		return new StaticLayout(workingText, getPaint(),
				getWidth() - getPaddingLeft() - getPaddingRight(),
				Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
				lineAdditionalVerticalPadding, false);
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		// Ellipsize settings are not respected
	}
}
