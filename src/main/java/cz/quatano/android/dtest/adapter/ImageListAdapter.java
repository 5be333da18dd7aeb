/*
 * Binds a list of items that each supply a text and an image url to rows inflated from one layout
 * resource. getView inflates a row only when no recycled view is given, keeps a ViewHolder in the
 * row's tag, and then calls fillRow. Subclasses can widen the holder by overriding getHolder and
 * setHolderViews, and can fill extra views in fillRow. The icon's own tag keeps the md5 of the url
 * last requested for it, which lets fillRow skip a reload when a recycled row shows the same image
 * again.
 */
package cz.quatano.android.dtest.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.StringUtils;

import java.util.List;

/**
 * Base adapter with text & image
 *
 */
public class ImageListAdapter<T extends ImageListAdapter.ImageListable> extends ArrayAdapter<T> {

    public static final String TAG = "ImageListAdapter";

    /**
     * Region holds view references
     *
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView text;
    }

    /**
     * List item for gathering data
     *
     */
    public static interface ImageListable {
        public String getText();
        public String getImageUrl();
    }

    /**
     * Adapter's textViewResourceId
     */
    private int textViewResourceId;

    /**
     * Inflater to construct the views
     */
    protected LayoutInflater mInflater;

    /**
     * Image loader
     */
    private ImageLoader imageLoader;

    /**
     * Constructor for ImageListAdapter
     *
     * @param context
     * @param imageLoader
     * @param textViewResourceId
     * @param listItem
     */
    public ImageListAdapter(
            final Context context,
            final ImageLoader imageLoader,
            final int textViewResourceId,
            final List<T> listItem
    ) {
        super(context, textViewResourceId, listItem);
        this.textViewResourceId = textViewResourceId;
        mInflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in its tag, so only a new row pays for
        // inflation and the findViewById lookups.
        if (view == null) {
            // getHolder runs before setHolderViews so that a subclass gets its own holder type to
            // cast and fill.
            holder = getHolder();
            view = mInflater.inflate(textViewResourceId, null, true);
            setHolderViews(holder, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        T listable = getItem(position);

        // A failure while binding one row is logged, and the row is still returned so the list
        // keeps drawing.
        try {
            fillRow(listable, holder, view);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return view;
    }

    /**
     * Get the viewHolder
     *
     * @return
     */
    protected ViewHolder getHolder() {
        return new ViewHolder();
    }

    /**
     * Set all pointers to views
     *
     * @param holder
     * @param view
     */
    protected void setHolderViews(ViewHolder holder, View view) {
        // The layout must contain views with the platform ids text1 and icon; a missing one leaves
        // a null field, and the failure this causes in fillRow is caught and logged in getView.
        holder.text = (TextView) view.findViewById(android.R.id.text1);
        holder.icon = (ImageView) view.findViewById(android.R.id.icon);
    }

    /**
     * Fillout row - view
     *
     * @param listItem
     * @param holder
     * @param view
     */
    protected void fillRow(final T listItem, final ViewHolder holder, final View view) {
        holder.text.setText(listItem.getText());

        // icon
        String imgId = null;
        // imgId stays null when the item has no url, so such rows tag the icon with null.
        if (listItem.getImageUrl() != null) {
            imgId = StringUtils.md5(listItem.getImageUrl());
        }
        // Example: a recycled row tagged with the md5 of url A now binds url B. The tags differ,
        // so the old picture is cleared to transparent, B is requested, and the tag becomes the
        // md5 of B. Binding A again finds an equal tag, so neither step runs.
        if (holder.icon.getTag() != null && !holder.icon.getTag().equals(imgId)) {
            holder.icon.setImageResource(android.R.color.transparent);
        }
        // A null tag, as on a newly inflated row, always triggers a load, even when the url itself
        // is null.
        if (holder.icon.getTag() == null || !holder.icon.getTag().equals(imgId)) {
            imageLoader.loadImage(holder.icon, listItem.getImageUrl());
        }
        holder.icon.setTag(imgId);
    }
}
