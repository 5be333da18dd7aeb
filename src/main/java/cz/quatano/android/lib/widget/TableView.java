package cz.quatano.android.lib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.quatano.android.lib.R;
import cz.quatano.android.lib.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * LinearLayout utility for table presentation. Supports row splitters, layout
 * customisation via attribute or programmatically in Java source.
 * <p/>
 * Attribute properties (preview):
 * <ul>
 * <li>android:textSize - default text size for both label and value</li>
 * <li>android:divider - color of horizontal row divider</li>
 * <li>android:dividerPadding - optional padding for row divider</li>
 * </ul>
 *
 * @TODO MAYBE get rid of this mess..
 */
public class TableView extends LinearLayout
{

    public static enum Confirmation
    {
        YES, NO;
        
        public static Confirmation get(boolean confirm)
        {
            if (confirm)
                return YES;
            else
                return NO;
        }
    }
    
    /** {@link Gravity} for name/label. */
    private static final int DEFAULT_NAME_GRAVITY = Gravity.LEFT
            | Gravity.CENTER_VERTICAL;

    /** {@link Gravity} for value. */
    private static final int DEFAULT_VALUE_GRAVITY = Gravity.RIGHT
            | Gravity.CENTER_VERTICAL;

    /** Default text size both for name/label and value. */
    private float mTextSizeSp = 16;

    /** Divider color. */
    private int mDividerColor = -1;

    /** Divider padding in pixels. */
    private int mDividerPaddingPx = 0;

    private int yesResId = -1;

    private int noResId = -1;

    /** The LayoutInflater. */
    private LayoutInflater mInflater;

    /** The list of row views */
    private List<View> rows;

    /** The resource id of the row background */
    private int bgRowResId = -1;

    /** The minimal height of row in pixels */
    private int rowHeight = -1;

    /** The padding in px of a row */
    private int paddingRowTop;

    private int paddingRowBottom;

    private int paddingRowLeft;

    private int paddingRowRight;

    private boolean isNameBold = false;

    /**
     * Constructor.
     * 
     * @param context - Context
     */
    public TableView(Context context)
    {
        super(context);
        init();
    }

    /**
     * Constructor defined to enable LinearLayout usage in layout XML as custom
     * view control add TableView.
     * 
     * @param context - Context
     * @param attrs - AttributeSet
     */
    public TableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public TableView(Context context, ViewGroup viewGroup) {
    	super(context);
    	init();
    }
    
    /**
     * @param isBold
     *            Set true if name should be rendered bold.
     */
    public void setIsNameBold(boolean isBold) {
        // Only rows created after this call pick up the bold name.
        this.isNameBold = isBold;
    }

    private void init(AttributeSet attrs)
    {
        // default text size
        int textSizeResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "textSize", -1);
        if (textSizeResId != -1)
        {
            // The dimension resource is resolved to pixels and converted back to sp, because
            // setTextSize later interprets the stored value as sp.
            mTextSizeSp = UiUtils.pixelsToSp(getContext(), getContext()
                    .getResources().getDimension(textSizeResId));
        }
        else
        {
            // fallback, can be useful in IDE
            String textSizeAttr = attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "textSize");
            // Parses a literal such as "16sp" into 16; a malformed number before "sp" throws
            // NumberFormatException.
            if (textSizeAttr != null && textSizeAttr.contains("sp"))
            {
                mTextSizeSp = Float.valueOf(textSizeAttr.substring(0,
                        textSizeAttr.indexOf("sp")));
            }
        }
        // divider color
        int dividerColorResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "divider", -1);
        if (dividerColorResId != -1)
        {
            mDividerColor = getContext().getResources().getColor(dividerColorResId);
        }
        // divider padding
        int dividerPaddingResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "dividerPadding",
                -1);
        if (dividerPaddingResId != -1)
        {
            setDividerPaddingPx((int) getContext().getResources().getDimension(
                    dividerPaddingResId));
        }
        else
        {
            // fallback, can be useful in IDE
            String dpAttr = attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android",
                    "dividerPadding");
            // Only values ending in "dip" are parsed here, so "8dp" is ignored. "8dip" at density
            // 2 becomes 16 px, which is stored as 8 px per side.
            if (dpAttr != null && dpAttr.contains("dip"))
            {
                String num = dpAttr.substring(0, dpAttr.indexOf("dip"));
                setDividerPaddingPx((int) UiUtils.dpToPixels(getContext(),
                        Float.valueOf(num)));
            }
        }

        // Runs last so that it keeps the attribute-derived sizes, which init() does not reset.
        init();
    }

    /**
     * Sets dividers and constraints.
     */
    protected void init()
    {
        rows = new ArrayList<View>();
        // vertical stacking
        setOrientation(VERTICAL);
        // required to build views from .xml using R.layout
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setConfirmImages(int yesResId, int noResId)
    {
        this.yesResId = yesResId;
        this.noResId = noResId;
    }

    public void addRow(String name, Confirmation confirm) {
    	// A null confirm throws here. Without an image id set, the value falls back to the
    	// library's yes or no string.
    	if (confirm.equals(Confirmation.YES)) {
            // -1 is the unset marker from the field defaults; setConfirmImages can restore it.
            if (this.yesResId != -1) {
            	ImageView img = new ImageView(getContext());
            	img.setImageResource(this.yesResId);
            	addRow(name, img);
            } else
            	addRow(name, R.string.yes);
    	} else {
            if (this.noResId != -1) {
            	ImageView img = new ImageView(getContext());
            	img.setImageResource(this.noResId);
            	addRow(name, img);
            } else
            	addRow(name, R.string.no);
    	}
    }
    
	public void addRow(View v) {
		addDividerView(v);
	}

	public void addRow(String name, View v) {
		addDividerView(newRow(name, v));
	}

	public void addRow(int nameRes, View v) {
		addRow(getResources().getString(nameRes), v);
	}

	public void addRow(String name, int valRes) {
		addRow(name, getResources().getString(valRes));
	}

	public void addRow(String name, String value) {
		addDividerView(newRow(name, value));
	}

	/**
	 * Add row with gravity for name and value.
	 * 
	 * @param name - left aligned text
	 * @param value - right aligned text
	 * @param nameGravity
	 * @param valueGravity
	 */
	public void addRow(String name, String value, int nameGravity, int valueGravity) {
		addDividerView(newRow(name, value, nameGravity, valueGravity));
	}

	/**
	 * Add row with gravity only for name.
	 * 
	 * @param name
	 * @param nameGravity
	 * @param value
	 */
	public void addRow(String name, String value, int nameGravity) {
		addDividerView(newRow(name, value, nameGravity, DEFAULT_VALUE_GRAVITY));
	}

	public void addRow(int labelResId, String value) {
		addRow(getResources().getString(labelResId), value);
	}

	public void addRow(int labelResId, String value, View.OnClickListener clickListener) {
		addRow(getContext().getString(labelResId), value, clickListener);
	}

	public void addRow(String name, String value, View.OnClickListener clickListener) {
		View row = newRow(name, value);
		row.setOnClickListener(clickListener);
		row.setClickable(true);
		// Overrides the setFocusable(false) set in newRow so that clickable rows can take focus.
		row.setFocusable(true);
		addDividerView(row);
	}

	public void addRow(String name, View value,
			View.OnClickListener clickListener) {
		View row = newRow(name, value);
		row.setOnClickListener(clickListener);
		row.setClickable(true);
		row.setFocusable(true);
		addDividerView(row);
	}

	/**
	 * Adds row with given label, value and click listener.
	 * 
	 * @param labelResId - label key
	 * @param value - right side
	 * @param clickListener - click listener for the row
	 */
	public void addRow(int labelResId, View value, View.OnClickListener clickListener) {
		addRow(getContext().getString(labelResId), value, clickListener);
	}

	private void addDividerView(View view)
	{
		// -1 means no divider, so a color whose int value is -1 also turns dividers off.
		if (getDividerColor() != -1)
		{
			// Add divider
			if (getChildCount() != 0)
			{
				addView(createDivider());
			}
		}
		addView(view);
		// Attributes are applied after addView and before the row is recorded, so later padding or
		// height setters reach this row too.
		setViewAttributes(view);
		// The background is set only when a row is added, so calling setRowBackground later leaves
		// existing rows unchanged.
		if (bgRowResId != -1)
		{
			view.setBackgroundResource(bgRowResId);
		}
		rows.add(view);
	}

	private void applyRowAttributes()
	{
		// rows is only created in init(), so setters reached before then must not iterate it.
		if (rows == null)
		{
			return;
		}
		for (View row : rows)
		{
			setViewAttributes(row);
		}
	}

	private void setViewAttributes(View view)
	{
		if (this.rowHeight != -1)
		{
			view.setMinimumHeight(this.rowHeight);
		}
		// Overwrites any padding the row view had, including views passed to addRow(View).
		view.setPadding(this.paddingRowLeft, this.paddingRowTop,
				this.paddingRowRight, this.paddingRowBottom);
	}

	private View createDivider()
	{
		View v = new View(getContext());
		v.setBackgroundColor(getDividerColor());
		// A fixed 1 px line spans the full width.
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 1);
		// Horizontal margins copy the row padding at creation time, so the divider lines up with
		// row content; later padding changes do not move existing dividers.
		lp.setMargins(this.paddingRowLeft, getDividerPaddingPx(), this.paddingRowRight,
				getDividerPaddingPx());
		v.setLayoutParams(lp);
		return v;
	}

	public void removeAllRows()
	{
		this.removeAllViews();
		rows.clear();
	}

	/**
	 * Apply {@link Gravity} attribute to child element of RelativeLayout.
	 * 
	 * You should consider using RelativeLayout directly.
	 * 
	 * @param v - child view
	 * @param gravity - {@link Gravity} to apply
	 */
	private void applyGravityToRelativeLayoutChild(View v, int gravity)
	{
		// The view must already have RelativeLayout.LayoutParams, which means its parent in the
		// row layout is a RelativeLayout; otherwise the cast throws.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
		// y axis
		if ((gravity & Gravity.TOP) == Gravity.TOP)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else
		{
			// CENTER_VERTICAL
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		// x axis
		if ((gravity & Gravity.LEFT) == Gravity.LEFT)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL)
		{
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		// Gravity.END vs Gravity.START not supported
	}

	/**
	 * Creates row view with name in left aligned and value right aligned.
	 * 
	 * @param name - name
	 * @param value - value
	 * @return constructed row view
	 */
	private View newRow(String name, String value)
	{
		return newRow(name, value, DEFAULT_NAME_GRAVITY, DEFAULT_VALUE_GRAVITY);
	}

	private View newRow(String name, View row)
	{
		return newRow(name, row, DEFAULT_NAME_GRAVITY, DEFAULT_VALUE_GRAVITY);
	}


	/**
	 * Creates row view with name and value with given gravity.
	 * 
	 * @param name
	 * @param value
	 * @param nameGravity
	 * @param valueGravity
	 * @return row view
	 */
	private View newRow(String name, String value, int nameGravity, int valueGravity)
	{
		ViewGroup row = (ViewGroup)mInflater.inflate(R.layout.row_table, null);
		// get refs
		TextView nameView = (TextView)row.findViewById(R.id.name);
		View nameP = (View)nameView.getParent();
		applyGravityToRelativeLayoutChild(nameP, nameGravity);
		TextView valueView = (TextView)row.findViewById(R.id.value);
		View valueP = (View)valueView.getParent();
		applyGravityToRelativeLayoutChild(valueP, valueGravity);
		// scale fonts
		nameView.setText(name);
		if (isNameBold) {
		    nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		}
		valueView.setText(value);
		setTextSize(nameView, valueView);
		// disable ListView focus
		row.setFocusable(false);
		return row;
	}

	/**
	 * Creates row view with name and value with given gravity.
	 * 
	 * @param name
	 * @param value
	 * @param nameGravity
	 * @param valueGravity
	 * @return row view
	 */
	private View newRow(String name, View value, int nameGravity,
			int valueGravity)
	{
		// Builds a text row with an empty value, then swaps the value TextView inside R.id.right
		// for the given view; the value TextView must be a child of R.id.right.
		ViewGroup row = (ViewGroup) newRow(name, "", nameGravity,
				valueGravity);
		TextView tv = (TextView) row.findViewById(R.id.value);
		ViewGroup rightContainer = (ViewGroup) row.findViewById(R.id.right);
		// Gravity goes on the right container as well, since that container is what now positions
		// the custom view.
		applyGravityToRelativeLayoutChild(rightContainer, valueGravity);
		rightContainer.removeView(tv);
		rightContainer.addView(value);
		return row;
	}

	/**
	 * Applies the configured text size to the given text views.
	 * 
	 * @param textViews - text views to be sized
	 */
	private void setTextSize(TextView... textViews)
	{
		// TODO is measuring & scaling text views required?
		for (TextView tv : textViews)
		{
			// TextView.setTextSize(float) takes sp, which matches the stored unit.
			tv.setTextSize(getTextSizeSp());
		}
	}

	// --- Getters & setters -----------------------------------------------------
	public int getDividerColor()
	{
		return mDividerColor;
	}

	public void setDividerColor(int dividerColor)
	{
		// The raw value is stored first so that a plain ARGB color survives when the resource
		// lookup throws; a resource id is replaced by its resolved color.
		mDividerColor = dividerColor;
		try {
			mDividerColor = getResources().getColor(dividerColor);
		} catch (Exception ex) {}
	}

	public int getDividerPaddingPx()
	{
		return mDividerPaddingPx;
	}

	public void setDividerPaddingPx(int dividerPadding)
	{
		// The padding is split between the divider's top and bottom margins, so 10 px gives 5 px
		// above and 5 px below; odd values lose a pixel, 7 px gives 3 and 3.
		mDividerPaddingPx = dividerPadding / 2;
	}

	/**
	 * Sets divider padding from dimensions in resources.
	 * 
	 * @param dividerPadding
	 */
	public void setDividerPaddingDimension(int dividerPadding)
	{
		setDividerPaddingPx((int) getResources()
				.getDimension(dividerPadding));
	}

	public void setRowBackground(int resource)
	{
		this.bgRowResId = resource;
	}

	/**
	 * Sets a table row padding from dimension
	 * 
	 * @param rowPadding resource
	 */
	public void setRowPaddingDimension(int rowPadding)
	{
		setRowPadding((int) getResources().getDimension(rowPadding));
	}

	public void setRowPaddingDimension(int left, int top, int right, int bottom) {
		setRowPadding((int) getResources().getDimension(left), (int) getResources().getDimension(top),
				(int) getResources().getDimension(right), (int) getResources().getDimension(bottom));
	}

	public void setRowMinimalHeightDimension(int dimensResId) {
		setRowMinimalHeight((int) getResources().getDimension(dimensResId));
	}

	public void setRowMinimalHeightDp(int dpValue) {
      // The pixel value is truncated to an int, so 1.5 px becomes 1.
      setRowMinimalHeight((int) UiUtils.dpToPixels(getContext(), dpValue));
	}

	/**
	 * Sets the minimal height of a row in pixels
	 * 
	 * @param pixels
	 */
	public void setRowMinimalHeight(int pixels)
	{
		this.rowHeight = pixels;
		// Height and padding are reapplied to every row already added, unlike background, text
		// size and bold.
		applyRowAttributes();
	}

    /** Sets a table row padding */
    public void setRowPadding(int all)
    {
        this.paddingRowTop = all;
        this.paddingRowBottom = all;
        this.paddingRowLeft = all;
        this.paddingRowRight = all;
        applyRowAttributes();
    }

    /** Sets a table row padding */
    public void setRowPadding(int left, int top, int right, int bottom)
    {
        this.paddingRowTop = top;
        this.paddingRowBottom = bottom;
        this.paddingRowLeft = left;
        this.paddingRowRight = right;
        applyRowAttributes();
    }

	public float getTextSizeSp()
	{
		return mTextSizeSp;
	}

	public void setTextSizeSpDimension(int textSizeSpDimensionResId)
	{
		// Affects only rows created afterwards; existing rows keep their size.
		mTextSizeSp = UiUtils.pixelsToSp(getContext(), getResources()
				.getDimension(textSizeSpDimensionResId));
	}

}
