/*
 * Shows one tested product inside the page layout supplied by BaseProductDetail: a header with
 * rating, price, rank and test date, and up to three pages (review, detail HTML, rank list). The
 * shared product field first holds a plain Product, either passed to setProduct or re-read from
 * the database by the "id" argument. It is replaced by a ProductDetail once one is found in the
 * database or delivered by ProductDetailLoader, and getProductDetail checks which of the two it
 * holds. onActivityCreated starts the loader; onLoadFinished stores the result, calls fillData and
 * rebuilds the options menu so the share and shopping guide actions appear once a detail exists.
 * Rows of the rank page open another instance of this fragment or the product list of the
 * subcategory.
 */
package cz.quatano.android.dtest.fragment.tests;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.adapter.ImageListAdapter;
import cz.quatano.android.dtest.adapter.ProductAdapter;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.ProductDetail;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.api.loader.ProductDetailLoader;
import cz.quatano.android.dtest.fragment.base.BaseProductDetail;
import cz.quatano.android.dtest.fragment.guide.InstructionDetailFragment;
import cz.quatano.android.dtest.fragment.guide.InstructionList;
import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.dtest.tools.SecureUtils;
import cz.quatano.android.dtest.tools.Utils;
import cz.quatano.android.dtest.widget.PageListView;
import cz.quatano.android.dtest.widget.PageScrollView;
import cz.quatano.android.lib.utils.IntentUtils;
import cz.quatano.android.lib.utils.StringUtils;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.io.File;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Product detail fragment
 */
public class ProductDetailFragment extends BaseProductDetail implements
        LoaderManager.LoaderCallbacks<ProductDetail> {
    /**
     * TAG for debugging
     */
    public static final String TAG = "ProductDetailFragment";

    /**
     * Text views *
     */
    private TextView ratingText, ratingPercentage, ratingPercentage2, betterRated,
            date, price;
    /**
     * Product displayed in fragment
     */
    private Product product;
    /**
     * True once the product detail has been loaded
     */
    private boolean loaded;

    /**
     * Set product to instance of fragment
     *
     * @param product Product
     * @return instance of fragment with product
     */
    public ProductDetailFragment setProduct(Product product) {
        // A null product is replaced by a placeholder with id -1, so an id is always written. The
        // arguments Bundle must already exist, because putInt is called on it directly.
        if (product == null) {
            product = new Product();
            product.setId(-1);
        }

        this.product = product;

        // The id is kept in the arguments so getProduct can query the product again when the
        // fragment is recreated and the field is null.
        getArguments().putInt("id", product.getId());

        return this;
    }

    /**
     * Returns the product, querying it from the database by id if not set
     *
     * @return Product
     */
    private Product getProduct() {
        // This is a lazy lookup: the database is hit only while the field is null. A SQLException
        // is logged and leaves the field null, so the caller receives null.
        if (product == null) {
            try {
                product = getHelper().getProductDao().queryForId(
                        getArguments().getInt("id"));
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        return product;
    }

    /**
     * Returns the product detail, querying it from the database if not loaded yet
     *
     * @return ProductDetail or null
     */
    private ProductDetail getProductDetail() {
        // Once the field holds a ProductDetail, no query is made. Otherwise the detail table is
        // queried by the product id. A found row replaces the plain product, so later calls return
        // it at once. A missing row returns null and keeps the plain product, and a SQLException
        // falls through to the final null.
        if (!(product instanceof ProductDetail)) {
            try {
                ProductDetail detail = getHelper().getProductDetailDao().queryForId(
                        getProduct().getId());

                if (detail != null) {
                    product = detail;
                }

                return detail;
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            return (ProductDetail) product;
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, and the share and guide items would
        // never be added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader id must match the id checked and destroyed in onLoadFinished. initLoader reuses
        // an existing loader. Loading is forced only while no detail has been delivered.
        Loader loader = getLoaderManager().initLoader(Loaders.PRODUCT_DETAIL, null, this);
        if (!loaded) {
            loader.forceLoad();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items exist only while a detail is available. Because onLoadFinished invalidates the
        // menu, they appear as soon as a detail is stored or when the database already holds one.
        if (getProductDetail() != null) {
            MenuItem menuItem = menu.add(R.string.share);
            menuItem.setIcon(R.drawable.ic_action_share);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The subject comes from the detail's Facebook text and the body from its URL.
                    // Both are read at click time, when getProductDetail returns the cached
                    // detail.
                    intent.putExtra(Intent.EXTRA_SUBJECT, getProductDetail().getTextFacebook());
                    intent.putExtra(Intent.EXTRA_TEXT, getProductDetail().getUrl());
                    startActivity(Intent.createChooser(intent,
                            getResources().getString(R.string.title_share_chooser)));

                    // Returning false leaves the click unconsumed, so the normal
                    // onOptionsItemSelected dispatch still runs after this listener.
                    return false;
                }
            });

            MenuItem menuItem2 = menu.add(R.string.title_activity_shopping_guide);
            menuItem2.setIcon(R.drawable.ic_action_shopping_cart);
            menuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // The subcategory provides the category id for both branches. A detail
                        // with an instruction id opens that instruction directly; otherwise the
                        // instruction list of the whole category is shown. Any exception,
                        // including the one caused by a missing subcategory row, is only logged,
                        // and the tap then changes nothing.
                        SubCategory sc = getHelper().getSubCategoryDao().queryForId(getProduct().getSubCategoryId());
                        Fragment newFragment;
                        if (getProductDetail().getInstructionId() != null) {
                            newFragment = new InstructionDetailFragment().setInstruction(getProductDetail().getInstructionId(), sc.getCategoryId());
                        } else {
                            InstructionList guide = new InstructionList();
                            newFragment = guide.setCategory(getHelper().getCategoryDao().queryForId(sc.getCategoryId()));
                        }
                        getBaseActivity().replaceFragment(newFragment);
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }

                    return false;
                }
            });
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base class builds the view. The header text views are looked up in it once and kept
        // in fields for fillDescContainer, which runs later.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container,
                savedInstanceState);

        ratingText = (TextView) view.findViewById(R.id.ratingText);
        ratingPercentage = (TextView) view.findViewById(R.id.ratingPercentage);
        ratingPercentage2 = (TextView) view.findViewById(R.id.ratingPercentage2);
        betterRated = (TextView) view.findViewById(R.id.betterRated);
        price = (TextView) view.findViewById(R.id.price);
        date = (TextView) view.findViewById(R.id.date);

        return view;
    }

    @Override
    protected void fillDescContainer() {
        // This requires a loaded detail. A null from getProductDetail would fail on the first
        // getter call.
        final ProductDetail pd = getProductDetail();

        fillIfNotNull(ratingText, pd.getRatingStr(getActivity()));

        // The percentage has two possible text views, and the choice depends on measured width, so
        // it is posted to run after layout. If "87 %" wraps in the first view, it moves to the
        // second view and the rating text loses its side and bottom padding. Otherwise the first
        // view stays visible, and the rating text gets its top padding copied to all four sides.
        if (pd.getRatingNum() != null) {
            final String text = pd.getRatingNum() + " %";

            fillIfNotNull(ratingPercentage, text);
            ratingPercentage.post(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isTextWrapped(text, ratingPercentage)) {
                        fillIfNotNull(ratingPercentage2, text);
                        ratingText.setPadding(0, ratingText.getPaddingTop(), 0, 0);

                        ratingPercentage.setVisibility(View.GONE);
                        ratingPercentage2.setVisibility(View.VISIBLE);
                    } else {
                        ratingPercentage.setVisibility(View.VISIBLE);
                        ratingPercentage2.setVisibility(View.GONE);
                        ratingText.setPadding(
                                ratingText.getPaddingTop(), ratingText.getPaddingTop(),
                                ratingText.getPaddingTop(), ratingText.getPaddingTop());
                    }

                    // setTransparentViewHeight is posted once more so it runs in a later message,
                    // after the visibility and padding changes above have been applied to the
                    // layout.
                    ratingPercentage.post(new Runnable() {
                        @Override
                        public void run() {
                            setTransparentViewHeight();
                        }
                    });
                }
            });
        } else {
            // Without a numeric rating, neither percentage view gets text. Only the first is
            // hidden here; the second keeps whatever visibility the layout gives it.
            ratingPercentage.setVisibility(View.GONE);
        }

        // An en dash stands in for a missing rating description, so the header never shows an
        // empty rating.
        if (pd.getRatingStr(getActivity()) == null) {
            ratingText.setText("–");
        }

        fillIfNotNull(price, pd.getPriceString(getActivity()));
        fillIfNotNull(betterRated, pd.getBetterRankString(getActivity()));
        // The date line is the "tested" label, a space and the formatted test date.
        fillIfNotNull(date,
                      getString(R.string.tested) + " " + StringTimeUtils.getDateString(pd.getDate()));
    }

    /**
     * Each review part appears only when its value is non-null. The positive and negative texts
     * are HTML turned into plain text and trimmed, while the full review text is rendered as HTML
     * in a WebView.
     */
    private Page getReviewPage() {
        Page page = new Page();
        final ProductDetail pd = getProductDetail();

        ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                R.layout.test_detail_rating, null);
        TextView reviewPositive = (TextView) layout.findViewById(R.id.reviewPositive);
        TextView reviewNegative = (TextView) layout.findViewById(R.id.reviewNegative);

        if (pd.getReviewPositive() != null) {
            reviewPositive.setVisibility(View.VISIBLE);
            reviewPositive.setText(Html.fromHtml(pd.getReviewPositive()).toString().trim());
        } else {
            reviewPositive.setVisibility(View.GONE);
        }

        if (pd.getReviewNegative() != null) {
            reviewNegative.setVisibility(View.VISIBLE);
            reviewNegative.setText(Html.fromHtml(pd.getReviewNegative()).toString().trim());
        } else {
            reviewNegative.setVisibility(View.GONE);
        }

        WebView webView = (WebView) layout.findViewById(R.id.reviewText);
        setupSslWebView(webView);
        if (pd.getReviewText() == null) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
            loadDtestData(webView, pd.getReviewText());
            webView.setScrollContainer(true);
            webView.setFocusable(false);
        }

        PageScrollView scrollView = new PageScrollView(getActivity());
        // Linking the page's scroll view to the base fragment's scrollview field is also done for
        // the detail page and the rank list.
        scrollView.setCustomScrollView(scrollview);
        scrollView.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                           ViewGroup.LayoutParams.WRAP_CONTENT);

        page.title = getString(R.string.detail);
        page.view = scrollView;

        return page;
    }

    private Page getDetailPage() {
        Page page = new Page();
        final ProductDetail pd = getProductDetail();

        WebView webView = new WebView(getActivity());
        // The detail HTML is stored base64-encoded and must be decoded before it is loaded.
        String content = StringUtils.base64Decode(pd.getDetail());

        // in case of user insert hash
        if(Properties.isUser(getActivity())) {
            // user has links
            String newLine = "<br>";
            // For a logged-in user, according to Properties.isUser, a centred link to the product
            // URL is appended after a line break; it becomes the whole content if decoding gave
            // null. addSecureHash then installs a client that intercepts exactly that link. Other
            // viewers get setupSslWebView and no link.
            String link = "<center><a href=\"" + pd.getUrl() + "\" style=\"color: black;\">" + getString(R.string.test_link) + "</a></center>";
            if (content == null) {
                content = link;
            } else {
                content = content + newLine + link;
            }
            addSecureHash(webView);
        } else {
            setupSslWebView(webView);
        }

        loadDtestData(webView, content);

        webView.setScrollContainer(true);
        webView.setFocusable(false);

        PageScrollView scrollView = new PageScrollView(getActivity());
        scrollView.setCustomScrollView(scrollview);
        scrollView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT,
                           ViewGroup.LayoutParams.WRAP_CONTENT);

        page.title = getString(R.string.rating);
        scrollView.setFocusable(false);
        page.view = scrollView;

        return page;
    }

    /**
     * A click on a link equal to the product URL is not loaded inside the WebView. Instead,
     * "?data=" plus the URL-encoded result of SecureUtils.getSecureHash over the stored user's
     * email and password is appended, and the result opens in an external browser. If building the
     * hash throws, data stays empty and the bare URL is opened.
     */
    private void addSecureHash(WebView webView) {
        final ProductDetail pd = getProductDetail();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only an exact string match is intercepted. Any other link gets the default
                // WebViewClient handling.
                if (url.equals(pd.getUrl())) {
                    String data = "";
                    User user = Properties.getUser(getActivity());
                    try {
                        data =  "?data=" + URLEncoder.encode(SecureUtils.getSecureHash(user.getEmail(), user.getPass()), "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    url += data;

                    Log.v("URLTest", pd.getUrl());
                    startActivity(IntentUtils.getOpenBrowserIntent(url));
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The page is never loaded over an unverified connection: either button cancels it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The dialog is only informational: both buttons reach handler.cancel(), so the
                // choice does not change the outcome.
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(R.string.txt_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Rank page: the ranked products of the detail plus a final "all products in category" row.
     * Tapping a product opens its detail in a new instance of this fragment; tapping the last row
     * opens the product list of the current subcategory.
     */
    private Page getRankPage() {
        Page page = new Page();
        final ProductDetail pd = getProductDetail();
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                R.layout.test_detail_rank, null);

        PageListView rank = (PageListView) view.findViewById(android.R.id.list);

        // A copy is made so the extra row can be appended without touching the list that getRank
        // returns.
        final List<Product> rankList = new ArrayList<Product>(pd.getRank(getHelper()));

        Product allProducts = new Product();
        // Integer.MIN_VALUE marks the extra row. Both fillRow and the click listener test for it,
        // so no real product may use that id.
        allProducts.setId(Integer.MIN_VALUE);
        allProducts.setName(getString(R.string.all_productes_in_category));
        rankList.add(allProducts);

        rank.setAdapter(new MyProductAdapter(getActivity(), imageLoader, rankList));
        rank.setCustomScrollView(scrollview);
        rank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes rankList directly; this works because the same list
                // instance was handed to the adapter.
                if (rankList.get(position).getId().equals(Integer.MIN_VALUE)) {
                    ProductList list = new ProductList();
                    list.setSubCategoryId(getProduct().getSubCategoryId());
                    list.setReplaceFragment(true);
                    getBaseActivity().replaceFragment(list);
                } else {
                    ProductDetailFragment detail = new ProductDetailFragment()
                            .setProduct(rankList.get(position));
                    // The new detail keeps this fragment's up name, so navigating up from a chain
                    // of rank clicks leads to the same place.
                    detail.setFragmentUpName(getFragmentUpName());
                    getBaseActivity().replaceFragment(detail);
                }
            }
        });

        page.title = getString(R.string.rank);
        page.view = view;
        rank.setFocusable(false);

        return page;
    }

    @Override
    protected boolean isDataLoaded() {
        // The base class sees data as loaded as soon as a detail is in the field or in the
        // database, even before the loader has finished.
        return getProductDetail() != null;
    }

    @Override
    protected String getName() {
        return getProduct().getName();
    }

    @Override
    protected ImageLoader getImageLoader() {
        // A new loader is created on each call. Its cache folder depends on the current product's
        // subcategory.
        return new ProductImageLoader(getActivity());
    }

    @Override
    protected List<String> getImages() {
        return getProductDetail().getImgUrls();
    }

    /**
     * Pages are added in a fixed order (review, detail, rank), each only when it has content. With
     * none present, the list is empty.
     */
    @Override
    protected List<Page> getPages() {
        final ProductDetail pd = getProductDetail();
        List<Page> ret = new ArrayList<Page>();

        if (pd.getReviewText() != null || pd.getReviewPositive() != null
                || pd.getReviewNegative() != null) {
            ret.add(getReviewPage());
        }

        if (pd.getDetail() != null) {
            ret.add(getDetailPage());
        }

        // getRank is evaluated here and again in getRankPage. The rank page is built only when at
        // least one ranked product exists.
        if (pd.getRank(getHelper()).size() > 0) {
            ret.add(getRankPage());
        }

        return ret;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.test_detail_desc;
    }

    @Override
    public Loader<ProductDetail> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored because this fragment creates just one kind of loader,
        // always for the current product.
        return new ProductDetailLoader(getActivity(), getProduct());
    }

    @Override
    public void onLoadFinished(Loader<ProductDetail> loader, ProductDetail data) {
        // Destroying the loader means a later initLoader creates a fresh one instead of delivering
        // this result again.
        getLoaderManager().destroyLoader(Loaders.PRODUCT_DETAIL);

        // A null result, or a result for another id, shows the failure state only when the
        // database has no detail either. Otherwise the content already shown stays.
        if (loader.getId() == Loaders.PRODUCT_DETAIL && data != null) {
            product = data;
            loaded = true;

            fillData();
        } else if (!isDataLoaded()) {
            showLoadFailed();
        }

        // Rebuilding the menu makes onCreateOptionsMenu re-check getProductDetail and add the
        // actions once a detail exists.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<ProductDetail> loader) {

    }

    /**
     * Product image loader
     */
    private class ProductImageLoader extends ImageLoader {
        public ProductImageLoader(Context context) {
            super(context);
        }

        @Override
        public File getCacheDir() {
            // Images are cached per subcategory: for subcategory 12 the folder is the base cache
            // path followed by "/products/12".
            return new File(super.getCacheDir().getAbsolutePath() + "/products/"
                                    + getProduct().getSubCategoryId());
        }
    }

    private class MyProductAdapter extends ProductAdapter {
        /**
         * The padding is read from resources once per adapter and applied as right padding to
         * every real product row.
         */
        int padding = (int) getResources().getDimension(R.dimen.listPreferredItemPadding);

        public MyProductAdapter(Context context, ImageLoader imageLoader, List<Product> list) {
            super(context, imageLoader, list);
        }

        /**
         * This hides or shows the icon, both rating views and the icon's parent together. Any
         * failure reaching or casting the parent is ignored, so the row still fills.
         */
        private void setViewsVisibility(ProductViewHolder holder, int visibility) {
            holder.icon.setVisibility(visibility);
            holder.ratingPercentage.setVisibility(visibility);
            holder.ratingText.setVisibility(visibility);

            try {
                ((View) holder.icon.getParent()).setVisibility(visibility);
            } catch (Exception ignored) { }
        }

        @Override
        protected void fillRow(Product model, ImageListAdapter.ViewHolder holder, View view) {
            ProductViewHolder myHolder = (ProductViewHolder) holder;

            // The extra row shows only its name. Its icon parent ends up INVISIBLE rather than
            // GONE, so it keeps its space and the name stays aligned with the rows above.
            if (model.getId().equals(Integer.MIN_VALUE)) {
                setViewsVisibility(myHolder, View.GONE);
                try {
                    ((View) myHolder.icon.getParent()).setVisibility(View.INVISIBLE);
                } catch (Exception ignored) { }
                myHolder.text.setText(model.getName());
            } else {
                // Recycled views may come from the extra row, so visibility is restored before the
                // base class fills the product fields.
                setViewsVisibility(myHolder, View.VISIBLE);
                super.fillRow(model, holder, view);

                // The row of the product currently shown gets the highlighted background, and
                // every other row gets the plain one.
                if (model.getId().equals(getProduct().getId())) {
                    view.setBackgroundResource(R.drawable.bg_list_white_red_highlighted);
                } else {
                    view.setBackgroundResource(R.drawable.bg_list_white_red);
                }

                // The padding is set after setBackgroundResource, which applies the drawable's own
                // padding to the view and would otherwise override it.
                view.setPadding(0, 0, padding, 0);
            }
        }
    }
}
