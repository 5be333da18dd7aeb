/*
 * Shows the dangerous products of one category as a sortable list whose items open a detail
 * fragment. The category comes from the "id" argument and is read from the local database. Rows
 * come from two loaders over the productList, offsets and order that the base class keeps: a
 * database loader that pages forward and a download loader that spans the rows already shown. The
 * adapter hands counting and row building to LoadMoreAdapterUtils, which calls back for the
 * load-more state and for ordinary rows. Product images are cached in a directory of their own for
 * each category.
 */
package cz.quatano.android.dtest.fragment.dangerproducts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.adapter.ImageListAdapter;
import cz.quatano.android.dtest.adapter.LoadMoreAdapterUtils;
import cz.quatano.android.dtest.api.entity.DangerProduct;
import cz.quatano.android.dtest.api.entity.DangerProductCategory;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.loader.DangerProductListDBLoader;
import cz.quatano.android.dtest.api.loader.DangerProductListLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseProductList;
import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.StringUtils;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Dangerous product list.
 *
 */
public class ProductList extends BaseProductList<DangerProduct> {

    public static final String TAG = "ProductList";
    /**
     * Set in onCreate and kept for the fragment's whole life; onDestroyView only empties its
     * cache.
     */
    private ImageLoader imageLoader;

    /**
     * Any exception is logged, and the click simply does nothing. This includes List.get failing
     * when the position is past the end of productList.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            ProductDetailFragment fragment = new ProductDetailFragment()
                    .setDangerProduct(productList.get(position));
            getBaseActivity().replaceFragment(fragment);
        } catch (Exception e) {
            // failures while opening the detail are logged, and the tap does nothing
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any adapter built from that call on gets a non-null
        // loader.
        imageLoader = new ProductImageLoader(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (imageLoader != null) {
            // Cached images go with the view; the loader stays, because onCreate does not run
            // again when only the view is rebuilt.
            imageLoader.evictAll();
        }
        super.onDestroyView();
    }

    @Override
    protected SubCategory getSubCategory() {
        // Built lazily from the "id" argument and kept in subCategory. If no row exists or the
        // query throws, it stays null and the next call queries again.
        if (subCategory == null) {
            try {
                DangerProductCategory category = getHelper().getDangerCategoryDao()
                        .queryForId(getArguments().getInt("id"));
                if (category != null) {
                    // Only the id and the name are copied from the category row.
                    subCategory = new SubCategory();
                    subCategory.setId(category.getId());
                    subCategory.setName(category.getName());
                }
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return subCategory;
    }

    /**
     * PRODUCT_LIST_DB reads the next LIMIT rows from the local database, starting after the rows
     * already shown. PRODUCT_LIST downloads from downloadOffset through LIMIT past the current
     * end: with 40 shown and downloadOffset 25, that is 40 - 25 + 15 = 30 rows, covering 25 to 54.
     * Any other id gets no loader.
     */
    @Override
    public Loader<List<DangerProduct>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case Loaders.PRODUCT_LIST_DB:
                // dbOffset keeps the list size at the moment the loader is made, which is also the
                // offset the request starts from, e.g. 40 when 40 rows are shown.
                dbOffset = productList.size();
                return new DangerProductListDBLoader(getActivity(),
                        new DangerProductListLoader.Request(getSubCategory().getId(),
                                productList.size(), LIMIT, order, getProductQuery()));
            case Loaders.PRODUCT_LIST:
                return new DangerProductListLoader(getActivity(), new DangerProductListLoader.Request(getSubCategory().getId(), downloadOffset, productList.size() - downloadOffset + LIMIT, order, getProductQuery()));
            default:
                return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Sort submenu is always shown as an action. Each of its three items passes its own order
        // constant to setOrder and returns true, which consumes the click.
        SubMenu sortMenu = menu.addSubMenu(R.string.action_sort);
        sortMenu.setIcon(R.drawable.ic_action_sort);
        sortMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        sortMenu.add(Product.getSortText(Product.ORDER_DATE, getActivity())).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                setOrder(Product.ORDER_DATE);
                return true;
            }
        });
        sortMenu.add(Product.getSortText(Product.ORDER_AZ, getActivity())).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                setOrder(Product.ORDER_AZ);
                return true;
            }
        });
        sortMenu.add(Product.getSortText(Product.ORDER_ZA, getActivity())).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                setOrder(Product.ORDER_ZA);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void dumpProductList(List<DangerProduct> productList, boolean downloaded) {
        for (final DangerProduct product : productList) {
            // The downloaded flag only decides whether the entries go to the warning or the info
            // log.
            if (downloaded) {
                // Each line holds the date in epoch milliseconds, then the name.
                Log.w(TAG, product.getDate().getTime() + " " + product.getName());
            } else {
                Log.i(TAG, product.getDate().getTime() + " " + product.getName());
            }
        }
    }

    @Override
    protected ArrayAdapter<DangerProduct> getAdapter() {
        // Every call builds a new adapter over the fragment's productList and its image loader.
        return new MyProductAdapter(getActivity(), imageLoader, productList);
    }

    @Override
    protected int getDefaultOrder() {
        // Lists start in date order until the user picks another sort.
        return Product.ORDER_DATE;
    }

    @Override
    protected String getProductQuery() {
        // Both loader requests get this empty string as their query.
        return "";
    }

    private class ProductImageLoader extends ImageLoader {
        public ProductImageLoader(Context context) {
            super(context);
        }

        @Override
        public File getCacheDir() {
            // Images of category 7 go to "<base cache dir>/dangerousProducts/7", so categories
            // never share cache files.
            return new File(super.getCacheDir().getAbsolutePath() + "/dangerousProducts/" + getSubCategory().getId());
        }
    }

    /**
     * getCount and getView go through LoadMoreAdapterUtils, which calls back through ILoadMore:
     * getStatus, getInflater, regularGetView for product rows and onLoadMoreRequest when more rows
     * are wanted.
     */
    private class MyProductAdapter extends ImageListAdapter<DangerProduct> implements LoadMoreAdapterUtils.ILoadMore {

        public MyProductAdapter(Context context, ImageLoader imageLoader, List<DangerProduct> requests) {
            super(context, imageLoader, R.layout.list_danger_product, requests);
        }

        @Override
        public int getCount() {
            return LoadMoreAdapterUtils.getCount(this, super.getCount());
        }

        @Override
        public void onLoadMoreRequest() {
            // The status is set to STATUS_OK before loadMore runs, and getStatus reports it to
            // LoadMoreAdapterUtils.
            loadStatus = LoadMoreAdapterUtils.STATUS_OK;
            loadMore();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return LoadMoreAdapterUtils.getView(this, position, convertView, parent);
        }

        @Override
        public int getStatus() {
            return loadStatus;
        }

        @Override
        public LayoutInflater getInflater() {
            return mInflater;
        }

        @Override
        public View regularGetView(int position, View convertView, ViewGroup parent) {
            // Calls ImageListAdapter's getView directly; calling this getView would route back
            // into LoadMoreAdapterUtils.
            return super.getView(position, convertView, parent);
        }

        @Override
        protected ViewHolder getHolder() {
            // Supplies the subclass holder, so setHolderViews and fillRow can cast it to reach
            // date and risks.
            return new DangerProductViewHolder();
        }

        @Override
        protected void setHolderViews(ViewHolder holder, View view) {
            ((DangerProductViewHolder) holder).date = (TextView) view.findViewById(R.id.date);
            ((DangerProductViewHolder) holder).risks = (TextView) view.findViewById(R.id.risks);
            // The base class then fills in the holder fields it owns.
            super.setHolderViews(holder, view);
        }

        @Override
        protected void fillRow(DangerProduct product, ViewHolder holder, View view) {
            // Rows are reused, so visibility is set in both branches; a null date hides the view
            // left from an earlier row.
            if (product.getDate() != null) {
                ((DangerProductViewHolder)holder).date.setVisibility(View.VISIBLE);
                ((DangerProductViewHolder)holder).date.setText(StringTimeUtils.getDateString(product.getDate()));
            } else {
                ((DangerProductViewHolder)holder).date.setVisibility(View.GONE);
            }
            // Risks are shown after the "risks" label, joined by ", ": risks A and B give
            // "<label>: A, B".
            if (product.getRisks() != null) {
                ((DangerProductViewHolder)holder).risks.setVisibility(View.VISIBLE);
                ((DangerProductViewHolder)holder).risks.setText(getString(R.string.risks) + ": "+StringUtils.join(product.getRisks(), ", "));
            } else {
                ((DangerProductViewHolder)holder).risks.setVisibility(View.GONE);
            }
            super.fillRow(product, holder, view);
        }

        class DangerProductViewHolder extends ViewHolder {
            TextView date;
            TextView risks;
        }
    }
}
