/*
 * Builds a two-level expandable list out of nested vertical LinearLayouts. Subclasses supply
 * counts and views through the four abstract methods, which updateView calls once. Each group view
 * is wrapped with a hidden container of its child views, and that container is recorded in
 * childrenRowSparseArray. A group click toggles the container and reports the new state, and a
 * child click reports its positions. expandGroup and collapseGroup reach the containers through
 * the same map, so they depend on the posted init having run.
 */
package cz.quatano.android.lib.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Reimplementation of {@link android.widget.ExpandableListView} built from nested
 * {@link LinearLayout}s
 */
public abstract class BaseExpandableLinearLayout extends LinearLayout {
    private static final String TAG = BaseExpandableLinearLayout.class.getSimpleName();
    /**
     * Optional; when null, group clicks still expand and collapse, and only the callback is
     * skipped.
     */
    private OnGroupItemClickListener mOnGroupItemClickListener;
    private OnChildItemClickListener mOnChildItemClickListener;

    /**
     * Keyed by group position; each value is the container of that group's child views. It is
     * filled only in updateView.
     */
    private SparseArray<View> childrenRowSparseArray = new SparseArray<View>();

    public BaseExpandableLinearLayout(Context context) {
        super(context);

        // rows are built later, once the view is attached to the message queue
        post(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    /**
     * Called when view needs to be initialized
     */
    protected void init() {
        setOrientation(LinearLayout.VERTICAL);
        updateView();
    }

    private void updateView() {
        // Rows are appended without removing existing views, so each call adds a complete new set
        // of groups.
        for (int i = 0; i < getGroupCount(); i++) {
            LinearLayout groupRow = createRow();
            // The returned view is added to groupRow here, so it must not already have a parent,
            // or addView throws. The parent argument is only passed along.
            View groupView = getGroupView(groupRow, i);
            groupRow.addView(groupView);

            final LinearLayout groupChildren = createRow();
            groupChildren.setVisibility(View.GONE);

            for (int j = 0; j < getChildCount(i); j++) {
                View v = getChildView(groupChildren, i, j);
                groupChildren.addView(v);

                // Copies of the loop counters, so each listener reports the positions it was
                // created for.
                final int groupPos = i;
                final int childPos = j;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnChildItemClickListener != null) {
                            mOnChildItemClickListener.onChildItemClick(v, groupPos, childPos);
                        }
                    }
                });
            }
            // Added after the group view, so in the vertical row the children appear below it.
            groupRow.addView(groupChildren);

            final int groupPos = i;
            groupView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View hView) {
                    // Reported to the group listener: true when this click showed the children,
                    // false when it hid them.
                    boolean newState = false;
                    if (groupChildren.getVisibility() == View.VISIBLE) {
                        groupChildren.setVisibility(View.GONE);
                    } else {
                        groupChildren.setVisibility(View.VISIBLE);
                        newState = true;
                    }

                    if (mOnGroupItemClickListener != null) {
                        mOnGroupItemClickListener.onGroupItemClick(hView, newState, groupPos);
                    }
                }
            });

            this.childrenRowSparseArray.put(i, groupChildren);
            addView(groupRow);
        }
    }

    public void collapseGroup(int groupPos) {
        changeGroupVisibility(groupPos, View.GONE);
    }

    public void expandGroup(int groupPos) {
        changeGroupVisibility(groupPos, View.VISIBLE);
    }

    private void changeGroupVisibility(int groupPos, int visibility) {
        // The position must be one that updateView built, from 0 to getGroupCount() minus one. The
        // map holds nothing before the posted init runs.
        View group = this.childrenRowSparseArray.get(groupPos);
        group.setVisibility(visibility);
    }

    private LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract View getGroupView(View parent, int groupPosition);

    public abstract View getChildView(View parent, int groupPosition, int childPosition);

    public void setOnGroupItemClickListener(OnGroupItemClickListener onGroupItemClickListener) {
        mOnGroupItemClickListener = onGroupItemClickListener;
    }

    public void setOnChildItemClickListener(OnChildItemClickListener onChildItemClickListener) {
        mOnChildItemClickListener = onChildItemClickListener;
    }

    public interface OnGroupItemClickListener {
        void onGroupItemClick(View v, boolean newExpanded, int groupPosition);
    }

    public interface OnChildItemClickListener {
        void onChildItemClick(View v, int groupPosition, int childPosition);
    }

}
