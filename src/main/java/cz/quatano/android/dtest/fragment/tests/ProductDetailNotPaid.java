/*
 * Shows one product's stored detail (title, test date, first image, image count), with buttons to
 * log in or buy that depend on whether a user is stored in Properties. The product is taken from
 * setProduct or reloaded from the database by the "id" argument. getProductDetail then swaps it
 * for its ProductDetail row when one exists, and fillData only draws once that detail is present.
 * onActivityCreated draws whatever is stored and then forces the loader, whose result replaces the
 * product and redraws the views and menu. Login and purchase results delete the stored detail, set
 * ProductList.needsRefresh and lead back to ProductDetailActivity for the same id.
 */
package cz.quatano.android.dtest.fragment.tests;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.BuyCategory;
import cz.quatano.android.dtest.activity.BuySubscription;
import cz.quatano.android.dtest.activity.GalleryActivity;
import cz.quatano.android.dtest.activity.InfoActivity;
import cz.quatano.android.dtest.activity.ProductDetailActivity;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.ProductDetail;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.api.loader.ProductDetailLoader;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.fragment.guide.InstructionDetailFragment;
import cz.quatano.android.dtest.fragment.guide.InstructionList;
import cz.quatano.android.dtest.fragment.settings.Login;
import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.dtest.tools.SimpleAlertDialog;
import cz.quatano.android.dtest.tools.Utils;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Product screen for a subcategory the user has not paid for. It shows whatever detail is stored
 * locally, then refreshes it through the PRODUCT_DETAIL loader, and offers login or purchase.
 */
public class ProductDetailNotPaid extends BaseFragment implements
        LoaderManager.LoaderCallbacks<ProductDetail> {

    /**
     * Result code that purchase activities can return; onActivityResult shows the
     * payment-unsuccessful dialog for it.
     */
    public static final int RESULT_ERROR = 11;

    public static final int RESULT_OK_NO_REFRESH = 12;
    public static final String TAG = "ProductDetailNotPaid";

    /**
     * Request codes let onActivityResult tell which started activity is returning; both purchase
     * codes share one branch.
     */
    private static final int REQUEST_LOGIN = 0;
    private static final int REQUEST_BUY_CATEGORY = 1;
    private static final int REQUEST_BUY_SUBSCRIPTION = 2;
    /**
     * Key of an optional result extra; when present, its text replaces the message of whichever
     * dialog onActivityResult builds.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Created in onCreate as ProductImageLoader, so cached images go to a folder per subcategory.
     */
    protected ImageLoader imageLoader;
    /**
     * Holds either a plain Product or its ProductDetail subtype; getProductDetail and
     * onLoadFinished upgrade it to the detail.
     */
    private Product product;
    private TextView title;
    private ImageView image;
    private TextView imageCount;
    private ProgressBar progressBar;
    private TextView date;
    private Button login;
    /**
     * Filled lazily by getSubcategory and kept for the fragment's life.
     */
    private SubCategory subCategory;
    private View offline;
    private View content;

    /**
     * Also stores the id in the arguments so getProduct can reload the product after recreation;
     * getArguments() must already return a bundle, or putInt throws NullPointerException.
     */
    public ProductDetailNotPaid setProduct(Product product) {
        this.product = product;
        getArguments().putInt("id", product.getId());
        return this;
    }

    /**
     * Lazy load by the "id" argument; on SQLException it logs and leaves product null, so the next
     * call queries again.
     */
    private Product getProduct() {
        if (product == null) {
            try {
                product = getHelper().getProductDao().queryForId(getArguments().getInt("id"));
            } catch (SQLException e) {
                android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
            }
        }
        return product;
    }

    /**
     * Once a detail row is found it replaces product, so later calls take the instanceof branch
     * and skip the query. Returns null when no detail is stored or the query fails.
     */
    private ProductDetail getProductDetail() {
        ProductDetail detail;
        if (!(product instanceof ProductDetail)) {
            try {
                detail = getHelper().getProductDetailDao().queryForId(getProduct().getId());
                if (detail != null) {
                    product = detail;
                }
            } catch (SQLException e) {
                android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
                return null;
            }
        } else {
            detail = (ProductDetail) product;
        }
        return detail;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share and guide items only appear once a detail exists; onLoadFinished invalidates
        // the menu so they show up after a successful load. Existing items are reused, so repeated
        // invalidation adds no duplicates.
        if (getProductDetail() != null) {
            MenuItem item;
            if (menu.findItem(R.id.menu_share) != null) {
                item = menu.findItem(R.id.menu_share);
            } else {
                item = menu.add(0, R.id.menu_share, 0, R.string.share);
            }
            item.setIcon(R.drawable.ic_action_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Shares the detail's getTextFacebook text as subject and its URL as text; returning
            // false leaves the click unconsumed.
            item.setOnMenuItemClickListener((menuItem) -> {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getProductDetail().getTextFacebook());
                sendIntent.putExtra(Intent.EXTRA_TEXT, getProductDetail().getUrl());
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.title_share_chooser)));
                return false;
            });
            if (menu.findItem(R.id.menu_shopping_guide) != null) {
                item = menu.findItem(R.id.menu_shopping_guide);
            } else {
                item = menu.add(0, R.id.menu_shopping_guide, 0,
                        R.string.title_activity_shopping_guide);
            }
            item.setIcon(R.drawable.ic_action_shopping_cart);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Opens the instruction detail when the product has an instruction id, otherwise the
            // instruction list of the subcategory's category; any exception, including a null
            // subcategory, is only logged.
            item.setOnMenuItemClickListener((menuItem) -> {
                try {
                    Fragment fragment;
                    if (getProductDetail().getInstructionId() != null) {
                        fragment = new InstructionDetailFragment()
                                .setInstruction(getProductDetail().getInstructionId(),
                                        getSubcategory().getCategoryId());
                    } else {
                        fragment = new InstructionList()
                                .setCategory(getHelper().getCategoryDao()
                                        .queryForId(getSubcategory().getCategoryId()));
                    }

                    getBaseActivity().replaceFragment(fragment);
                } catch (Exception e) {
                    android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
                }
                return false;
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Lazy lookup by the product's subcategory id; a failed query logs and returns null, and is
     * retried on the next call.
     */
    private SubCategory getSubcategory() {
        if (subCategory == null) {
            try {
                subCategory = getHelper().getSubCategoryDao().queryForId(
                        getProduct().getSubCategoryId());
            } catch (SQLException e) {
                android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
            }
        }
        return subCategory;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillData();
        // The loader id must match the checks in onLoadFinished. forceLoad starts a fresh fetch even
        // though fillData may already have shown the stored detail.
        getLoaderManager().initLoader(Loaders.PRODUCT_DETAIL, null, this).forceLoad();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getName may query the database through getProduct before any view exists.
        setTitle(getName() + "");
        // Retaining the instance keeps product, subCategory and imageLoader across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        imageLoader = new ProductImageLoader(getActivity());
    }

    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater
                .inflate(R.layout.activity_product_detail_not_paid, null);

        title = (TextView) view.findViewById(R.id.title);
        image = (ImageView) view.findViewById(R.id.image);
        imageCount = (TextView) view.findViewById(R.id.imageCount);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        offline = view.findViewById(R.id.offline);
        content = view.findViewById(R.id.content);
        // Content stays hidden behind the progress bar until fillData has a detail to show.
        content.setVisibility(View.GONE);
        date = (TextView) view.findViewById(R.id.date);
        login = (Button) view.findViewById(R.id.login);

        final View buyWrapper = view.findViewById(R.id.buyWrapper);
        // A stored user sees the purchase buttons; anyone else sees only the login button.
        if (Properties.isUser(getActivity())) {
            buyWrapper.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
        } else {
            buyWrapper.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
        }

        // Login runs as a fragment hosted by BaseFragmentActivity, named by class in the
        // "fragment" extra; its result arrives as REQUEST_LOGIN.
        login.setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), BaseFragmentActivity.class)
                .putExtra("fragment", Login.class.getName()), REQUEST_LOGIN));

        // Passes the subcategory id under "category", so the purchase covers the whole
        // subcategory.
        view.findViewById(R.id.buyCategory).setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), BuyCategory.class)
                .putExtra("category", getProduct().getSubCategoryId()), REQUEST_BUY_CATEGORY));

        view.findViewById(R.id.buyAll).setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), BuySubscription.class), REQUEST_BUY_SUBSCRIPTION));

        view.findViewById(R.id.whyPay).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), InfoActivity.class)
                    .putExtra("title", getString(R.string.why_pay_h1))
                    .putExtra("layout", R.layout.info_why_pay));
        });


        // The category price label is set only when the subcategory and its in-app price exist; it
        // reads as the formatted price, a space and the currency string.
        if (this.getSubcategory() != null && this.getSubcategory().getInAppPrice() != null) {
            fillIfNotNull((TextView) view.findViewById(R.id.buyCategory), Utils.formatNumber(this.getSubcategory().getInAppPrice())
                    + " " + Properties.getCurrencyString(getActivity()));
        }
        // The subscription label reads as the "from" text, the lowest subscription price and the
        // currency, each separated by a space.
        fillIfNotNull((TextView) view.findViewById(R.id.buyAll), getString(R.string.from)
                + " " + Utils.formatNumber(Properties.getLowestSubscription(getActivity()))
                + " " + Properties.getCurrencyString(getActivity()));
        return view;
    }

    /**
     * Fills the views once the product detail is available
     */
    protected void fillData() {
        // Called from onActivityCreated and again from onLoadFinished, so every step below must be
        // safe to repeat.
        if (!isDataLoaded()) return;

        setTitle(getName());
        fillIfNotNull(title, getName());
        final ProductDetail productDetail = getProductDetail();

        fillIfNotNull(date, getString(R.string.tested) + ' ' + StringTimeUtils.getDateString(productDetail.getDate()));

        if (getImages() != null && getImages().size() > 0) {
            imageLoader.loadImage(image, "https://www.dtest.cz" + getImages().get(0));
            image.setOnClickListener((v) -> {
                ArrayList<String> photos = new ArrayList<>();
                // The list is built at click time from the current detail, so a later loader
                // result is reflected in the gallery.
                for (String image : getImages()) {
                    photos.add("https://www.dtest.cz" + image);
                }
                Intent intent = new Intent(getActivity(), GalleryActivity.class)
                        .putStringArrayListExtra("photos", photos);
                startActivity(intent);
            });
        }

        // The count is shown only for more than one image: three images show "3", while one image
        // clears the text.
        if (getImages() != null && getImages().size() > 1) {
            imageCount.setText(getImages().size() + "");
        } else {
            imageCount.setText("");
        }
        progressBar.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    protected boolean isDataLoaded() {
        // May run a database query through getProductDetail; a true result is what makes getImages
        // and the date lookup safe.
        return getProductDetail() != null;
    }

    protected String getName() {
        return getProduct().getName();
    }

    protected List<String> getImages() {
        // Assumes a detail exists; callers check isDataLoaded first.
        return getProductDetail().getImgUrls();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        android.util.Log.d(TAG, "onActivityResult");
        // A cancelled result does nothing here beyond the superclass call.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_LOGIN:
                    if (resultCode == Activity.RESULT_OK) {
                        // delete old product detail
                        getProductDetail().delete(getHelper());
                        // Makes ProductList reload its items on its next onResume.
                        ProductList.needsRefresh = true;

                    }
                    // Any result from login other than cancel reopens the product in
                    // ProductDetailActivity and closes the current activity.
                    startActivity(new Intent(getActivity(), ProductDetailActivity.class).putExtra("id", getProduct().getId()));
                    getActivity().finish();
                    break;
                case REQUEST_BUY_CATEGORY:
                case REQUEST_BUY_SUBSCRIPTION:
                    if (resultCode == Activity.RESULT_OK) {
                        getProductDetail().delete(getHelper());
                        ProductList.needsRefresh = true;
                    }
                    SimpleAlertDialog dialog = new SimpleAlertDialog();
                    // RESULT_ERROR gives the failure dialog. RESULT_OK gives a SuccessDialog that
                    // reopens the product when dismissed, and any other code gives a plain
                    // thank-you dialog.
                    if (resultCode == RESULT_ERROR) {
                        dialog.setTitle(getString(R.string.payment_unsuccessful));
                        dialog.setMessage(getString(R.string.payment_unsuccessful_message));
                    } else {
                        if (resultCode == Activity.RESULT_OK) {
                            dialog = new SuccessDialog().setId(getProduct().getId());
                        }
                        dialog.setTitle(getString(R.string.thank_you));
                        dialog.setMessage(data != null ? data.getStringExtra(EXTRA_MESSAGE) : null);
                    }

                    if (data != null && data.getStringExtra(EXTRA_MESSAGE) != null) {
                        dialog.setMessage(data.getStringExtra(EXTRA_MESSAGE));
                    }
                    showDialog(dialog, "dialog");
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the dialog from a posted message instead of directly
     */
    private void showDialog(final DialogFragment dialog, final String tag) {
        // The Handler is bound to the calling thread's looper. getFragmentManager is read only
        // when the posted task runs, and if show throws, the stack trace is printed and no dialog
        // appears.
        new Handler().post(() -> {
            try {
                FragmentManager fragmentManager = getFragmentManager();
                dialog.show(fragmentManager, tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public Loader<ProductDetail> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every loader fetches the detail of the current product.
        return new ProductDetailLoader(getActivity(), getProduct());
    }

    @Override
    public void onLoadFinished(Loader<ProductDetail> loader, ProductDetail data) {
        // Destroying the loader means a later initLoader with the same id builds a new loader
        // instead of redelivering this result.
        getLoaderManager().destroyLoader(Loaders.PRODUCT_DETAIL);
        // Only non-null data replaces the product. If loading fails with nothing stored, the
        // offline view replaces the progress bar; with a connection it tells of a connection error.
        if (loader.getId() == Loaders.PRODUCT_DETAIL && data != null) {
            this.product = data;
            fillData();
        } else {
            if (!isDataLoaded()) {
                if (cz.quatano.android.lib.utils.Utils.isInternetAvailable(getActivity())) {
                    ((TextView) offline).setText(R.string.connection_error);
                }
                progressBar.setVisibility(View.GONE);
                offline.setVisibility(View.VISIBLE);
            }
        }
        // Rebuilds the options menu so the share and guide items match whether a detail now
        // exists.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<ProductDetail> loader) {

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
            // Caches by subcategory; with subcategory id 7 the folder is the base cache path
            // followed by "/products/7".
            return new File(super.getCacheDir().getAbsolutePath()
                    + "/products/" + getProduct().getSubCategoryId());
        }
    }

    /**
     * Keeps title, message and product id in its argument bundle, which the constructor creates if
     * missing, so they survive recreation; the setters return this for chaining.
     */
    public static class SuccessDialog extends SimpleAlertDialog {
        public SuccessDialog() {
            if (getArguments() == null) {
                setArguments(new Bundle());
            }
        }

        @Override
        public SuccessDialog setTitle(String title) {
            getArguments().putString("title", title);
            return this;
        }

        public SuccessDialog setId(int id) {
            getArguments().putInt("id", id);
            return this;
        }

        @Override
        public SuccessDialog setMessage(String message) {
            getArguments().putString("message", message);
            return this;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            performAction();
            super.onCancel(dialog);
        }

        private void performAction() {
            // Reopens the product id stored by setId and finishes the host activity; it needs the
            // dialog to still be attached.
            startActivity(new Intent(getActivity(), ProductDetailActivity.class)
                    .putExtra("id", getArguments().getInt("id")));
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Title and message are set only when their keys were stored.
            if (getArguments().containsKey("title"))
                builder.setTitle(getArguments().getString("title"));
            if (getArguments().containsKey("message"))
                builder.setMessage(getArguments().getString("message"));

            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> performAction());
            return builder.create();
        }
    }
}
