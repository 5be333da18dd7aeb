/*
 * Shows Product items with the base text and image plus two rating labels, using the layout
 * list_product. It widens the holder through getHolder and setHolderViews, and fills the ratings
 * in fillRow before handing the text and icon to ImageListAdapter.
 */
package cz.quatano.android.dtest.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.tools.ImageLoader;

import java.util.List;

/**
 * Base adapter with product text & image
 *
 */
public class ProductAdapter extends ImageListAdapter<Product> {

    public static final String TAG = "ProductAdapter";

    /**
     * Region holds view references
     *
     */
    public class ProductViewHolder extends ViewHolder {
        protected ProductViewHolder() {
        }

        public TextView ratingText;

        public TextView ratingPercentage;
    }

    /**
     * Constructor for ProductAdapter
     *
     * @param context
     * @param imageLoader
     * @param listItem
     */
    public ProductAdapter(
            final Context context,
            final ImageLoader imageLoader,
            final List<Product> listItem
    ) {
        super(context, imageLoader, R.layout.list_product, listItem);
    }

    /**
     * Get the viewHolder
     *
     * @return
     */
    @Override
    protected ViewHolder getHolder() {
        return new ProductViewHolder();
    }

    @Override
    protected void setHolderViews(ViewHolder holder, View view) {
        // The cast holds because getHolder above always creates a ProductViewHolder for this
        // adapter.
        ProductViewHolder vHolder = (ProductViewHolder) holder;
        vHolder.ratingPercentage = (TextView) view.findViewById(R.id.ratingPercentage);
        vHolder.ratingText = (TextView) view.findViewById(R.id.ratingText);

        // The base call fills the text and icon from the platform ids, so list_product must
        // contain those as well.
        super.setHolderViews(holder, view);
    }

    /**
     * Fillout row - view
     *
     * @param listItem
     * @param holder
     * @param view
     */
    @Override
    protected void fillRow(Product listItem, ViewHolder holder, View view) {
        ProductViewHolder vHolder = (ProductViewHolder) holder;
        // Each label is hidden when its value is null or results are not allowed, and made visible
        // otherwise, because a recycled row may still have it hidden. Example: a rating number of
        // 85 shows as "85 %".
        if (listItem.getRatingNum() == null || !isResultsAllowed()) {
            vHolder.ratingPercentage.setVisibility(View.GONE);
        } else {
            vHolder.ratingPercentage.setVisibility(View.VISIBLE);
            vHolder.ratingPercentage.setText(listItem.getRatingNum() + " %");
        }

        if (listItem.getRatingStr(getContext()) == null || !isResultsAllowed()) {
            vHolder.ratingText.setVisibility(View.GONE);
        } else {
            vHolder.ratingText.setVisibility(View.VISIBLE);
            vHolder.ratingText.setText(listItem.getRatingStr(getContext()));
        }

        super.fillRow(listItem, holder, view);
    }

    /**
     * Always true here; a subclass can return false to hide both rating labels on every row.
     */
    protected boolean isResultsAllowed() {
        return true;
    }
}
