/*
 * Lists the products of one subcategory and opens a product either in the not-paid screen or the
 * full detail, depending on the subcategory's availability. The static needsRefresh flag lets
 * other screens ask for a reload, which onResume performs and clears. The adapter wraps
 * ProductAdapter with load-more rows, and images are cached per subcategory and evicted when the
 * view is destroyed. The sort menu and the result check both depend on whether availability is -1.
 */
package cz.quatano.android.dtest.fragment.tests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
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
import cz.quatano.android.dtest.activity.ProductDetailActivity;
import cz.quatano.android.dtest.activity.ProductNotPaidDetailActivity;
import cz.quatano.android.dtest.adapter.LoadMoreAdapterUtils;
import cz.quatano.android.dtest.adapter.ProductAdapter;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.api.loader.ProductListDBLoader;
import cz.quatano.android.dtest.api.loader.ProductListLoader;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.fragment.base.BaseProductList;
import cz.quatano.android.dtest.fragment.guide.InstructionList;
import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.lib.ArrayAdapter;

import java.io.File;
import java.util.List;

/**
 * Product list for one subcategory. It pages results from the network (PRODUCT_LIST loader) and
 * the local database (PRODUCT_LIST_DB loader).
 */
public class ProductList extends BaseProductList<Product> {

    /**
     * Shared by all instances; ProductDetailNotPaid sets it after a successful login or purchase.
     */
    public static boolean needsRefresh;

    private View mListViewContainer;
    private ImageLoader imageLoader;
    private View bottomView;
    private View mProgressContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before the superclass onCreate runs, so anything there that calls getAdapter
        // gets a non-null loader.
        imageLoader = new ProductImageLoader(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setListShown(boolean status) {
        android.util.Log.i("ProductList", "setListShown" + status);
        if (status) {
            mProgressContainer.setVisibility(View.GONE);
            mListViewContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.VISIBLE);
            mListViewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        android.util.Log.d("ProductList", "onDestroyView");
        if (imageLoader != null) {
            // Frees cached images when the view goes away.
            imageLoader.evictAll();
        }
        super.onDestroyView();
    }

    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View listView = inflater.inflate(R.layout.activity_product_list, null);
        mProgressContainer = listView.findViewById(R.id.progress);
        mListViewContainer = listView.findViewById(R.id.listViewContainer);
        bottomView = listView.findViewById(R.id.bottomBar);
        // Opens the instruction list for the subcategory's category; a failed lookup or null
        // subcategory is only logged.
        bottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InstructionList list = new InstructionList().setCategory(
                            getHelper().getCategoryDao().queryForId(getSubCategory().getCategoryId()));
                    getBaseActivity().replaceFragment(list);
                } catch (Exception e) {
                    android.util.Log.e("ProductList", android.util.Log.getStackTraceString(e));
                }
            }
        });
        return listView;
    }

    @Override
    public void setEmptyText(CharSequence text) {
        android.util.Log.i("ProductList", "empty text");
        // Needs the fragment's view to exist; the text view is attached as the list's empty view
        // on every call.
        TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
        emptyView.setText(text);
        getListView().setEmptyView(emptyView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SubMenu sorting = menu.addSubMenu(R.string.action_sort);
        sorting.setIcon(R.drawable.ic_action_sort);
        sorting.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The sort submenu is added before this check, but without a subcategory the activity
        // closes and no sort options are added.
        if (getSubCategory() == null) {
            getActivity().finish();
            return;
        }

        int TYPE_NOT_PAID=3;
        int TYPE_PAID=6;
        // Availability -1 allows sort types 1 to 3; any other value allows 1 to 6.
        int maxSort = getSubCategory().getAvailability(getHelper()) == -1L ? TYPE_NOT_PAID : TYPE_PAID;

        for (int i = 1; i <= maxSort; i++) {
            // The final copy gives each listener its own 1-based sort type.
            final int type = i;
            sorting.add(Product.getSortText(i, getActivity())).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    setOrder(type);
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Uses forceGetAvailability, unlike the menu and the adapter check; -1 selects the
        // not-paid screen.
        long availability = getSubCategory().forceGetAvailability(getHelper());
        // With fragment replacement the product object itself is passed; otherwise only its id
        // goes in the "id" extra.
        if (getReplaceFragment()) {
            BaseFragment fragment;
            if (availability == -1L) {
                fragment = new ProductDetailNotPaid().setProduct(productList.get(position));
            } else {
                fragment = new ProductDetailFragment().setProduct(productList.get(position));
            }
            getBaseActivity().replaceFragment(fragment);
        } else {
            Intent intent;
            if (availability == -1L) {
                intent = new Intent(getActivity(), ProductNotPaidDetailActivity.class);
            } else {
                intent = new Intent(getActivity(), ProductDetailActivity.class);
            }
            intent.putExtra("id", productList.get(position).getId());
            startActivity(intent);
        }
    }

    @Override
    public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
        // Without a subcategory the screen backs out and no loader is created.
        if (getSubCategory() == null && getBaseActivity() != null) {
            getBaseActivity().onBackPressed();
            return null;
        }

        switch (id) {
            case Loaders.PRODUCT_LIST:
                // The network request starts at downloadOffset and covers the rows loaded since
                // then plus one more page; with 40 items, downloadOffset 20 and LIMIT 20 it asks
                // for 40 rows from position 20.
                return new ProductListLoader(getActivity(),
                        new ProductListLoader.Request(getSubCategory().getId(),
                                downloadOffset, productList.size() - downloadOffset + LIMIT, order,
                                getProductQuery()));
            case Loaders.PRODUCT_LIST_DB:
                // Records where the database page starts, which is right after the items already
                // listed.
                dbOffset = productList.size();
                return new ProductListDBLoader(getActivity(),
                        new ProductListLoader.Request(getSubCategory().getId(), productList.size(),
                                LIMIT, order, getProductQuery()));
            default:
                return null;
        }
    }

    @Override
    public void onResume() {
        if (needsRefresh) {
            resetList();
            loadMore();
        }
        // Cleared whether or not it was set, so each request triggers only one reload.
        needsRefresh = false;

        super.onResume();
    }

    @Override
    protected void dumpProductList(List<Product> products, boolean warn) {
        // Logs text and id of each product, as a warning or as info.
        for (Product product : products) {
            if (warn) {
                android.util.Log.w("ProductList",
                        product.getText() + " \t" + product.getId());
            } else {
                android.util.Log.i("ProductList",
                        product.getText() + " \t" + product.getId());
            }
        }
    }

    @Override
    protected ArrayAdapter<Product> getAdapter() {
        return new MyProductAdapter(getActivity(), imageLoader, productList);
    }

    @Override
    protected String getProductQuery() {
        // Both loader requests get this empty query string.
        return "";
    }

    /**
     * getCount and getView go through LoadMoreAdapterUtils, which can add a load-more row;
     * regularGetView exposes ProductAdapter's own row rendering.
     */
    private class MyProductAdapter extends ProductAdapter implements LoadMoreAdapterUtils.ILoadMore {
        public MyProductAdapter(Context context, ImageLoader imageLoader, List<Product> objects) {
            super(context, imageLoader, objects);
        }

        @Override
        public int getCount() {
            return LoadMoreAdapterUtils.getCount(this, super.getCount());
        }

        @Override
        public void onLoadMoreRequest() {
            // The status is reset to OK before loadMore asks for the next page.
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
        /** Overrides isResultsAllowed method in ProductAdapter to check if user is allowed to view
         * products in previously selected category */
        protected boolean isResultsAllowed() {
            try {
                if (getSubCategory().getAvailability(getHelper()) != -1L) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public View regularGetView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
    }

    private class ProductImageLoader extends ImageLoader {
        public ProductImageLoader(Context context) {
            super(context);
        }

        /**
         * Returns directory for preview images depending on the category
         */
        @Override
        public File getCacheDir() {
            // Cache folder per subcategory; with subcategory id 7 it is the base cache path
            // followed by "/products/7".
            return new File(super.getCacheDir().getAbsolutePath()
                    + "/products/" + getSubCategory().getId());
        }
    }
}
