/*
 * Detail screen for one dangerous product, built on BaseProductDetail. It answers the base's hooks
 * (layout, name, images, description fields and pages) from the product field, and adds share and
 * info menu items. The detail loader is force-started each time the activity is created. When it
 * delivers, the result replaces the product, the screen is refilled and the menu is rebuilt, which
 * is what makes the share item appear. getImages, getPages and fillDescContainer expect a detail
 * to be available.
 */
package cz.quatano.android.dtest.fragment.dangerproducts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.InfoActivity;
import cz.quatano.android.dtest.api.entity.DangerProduct;
import cz.quatano.android.dtest.api.entity.DangerProductDetail;
import cz.quatano.android.dtest.api.loader.DangerProductDetailLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseProductDetail;
import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.dtest.widget.PageScrollView;
import cz.quatano.android.lib.utils.StringUtils;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts from a DangerProduct, or from the id in the arguments, and upgrades the product field to
 * a DangerProductDetail. The detail comes from the database or from the PRODUCT_DETAIL loader.
 */
public class ProductDetailFragment extends BaseProductDetail implements
		LoaderManager.LoaderCallbacks<DangerProductDetail> {
	public static final String TAG = "ProductDetailFragment";

	/**
	 * Holds the plain product at first and the DangerProductDetail once one is found; the
	 * instanceof test in getDangerProductDetail depends on that.
	 */
	private DangerProduct product;
	private TextView date;
	private TextView source;

	/**
	 * The id also goes into the arguments so getDangerProduct can query the product again after
	 * the field is lost.
	 */
	public ProductDetailFragment setDangerProduct(DangerProduct product) {
		this.product = product;
		getArguments().putInt("id", product.getId());
		return this;
	}

	private DangerProduct getDangerProduct() {
		if (this.product == null)
			try {
				this.product = getHelper().getDangerProductDao().queryForId(
						getArguments().getInt("id"));
			} catch (SQLException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		return this.product;
	}

	private DangerProductDetail getDangerProductDetail() {
		// A detail found in the database replaces the cached product, so later calls skip the
		// query; a missing one is not cached, so each call queries again until one appears.
		if (!(this.product instanceof DangerProductDetail)) {
			try {
				DangerProductDetail detail = getHelper()
						.getDangerProductDetailDao().queryForId(
								getDangerProduct().getId());
				if (detail != null)
					product = detail;
				return detail;
			} catch (SQLException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return null;
			}
		} else
			return (DangerProductDetail) product;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader returns the loader, and forceLoad starts its load immediately.
		getLoaderManager().initLoader(Loaders.PRODUCT_DETAIL, null, this)
				.forceLoad();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		date = (TextView) view.findViewById(R.id.date);
		source = (TextView) view.findViewById(R.id.source);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item exists only once a detail is available; onLoadFinished invalidates the
		// menu so this runs again after the load.
		if (getDangerProductDetail() != null) {
			MenuItem share = menu.add(R.string.share);
			share.setIcon(R.drawable.ic_action_share);
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					// The subject is the detail's Facebook text and the body is its URL; both are
					// read when the item is tapped.
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							getDangerProductDetail().getTextFacebook());
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							getDangerProductDetail().getUrl());

					startActivity(Intent.createChooser(shareIntent, getResources()
							.getString(R.string.title_share_chooser)));
					return false;
				}
			});

		}
		MenuItem info = menu.add(R.string.info);
		info.setIcon(R.drawable.ic_action_info);
		info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		info.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// InfoActivity receives the layout and title to display as extras.
				Intent intent = new Intent(getActivity(), InfoActivity.class);
				intent.putExtra("layout", R.layout.info_danger_products);
				intent.putExtra("title", getString(R.string.danger_products_about));
				startActivity(intent);
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void fillDescContainer() {
		DangerProductDetail p = getDangerProductDetail();
		// The date line is prefixed with the localized reported label and a space.
		fillIfNotNull(date, getString(R.string.reported) + " "
				+ StringTimeUtils.getDateString(p.getDate()));
		fillIfNotNull(source, p.getSource());
	}

	/**
	 * Wraps a WebView, set up for SSL and made non-focusable, in a PageScrollView tied to the
	 * fragment's scrollview.
	 */
	private Page getDetailPage() {
		Page page = new Page();
		DangerProductDetail dangerProduct = getDangerProductDetail();
		WebView detail = new WebView(getActivity());
		setupSslWebView(detail);
		if (dangerProduct != null) {
			// The detail text is stored base64-encoded and is decoded before loading, unlike the
			// info text on the info page.
			loadDtestData(detail, StringUtils.base64Decode(dangerProduct.getDetail()));
		}
		detail.setScrollContainer(true);
		detail.setFocusable(false);

		PageScrollView scroll = new PageScrollView(getActivity());
		scroll.setCustomScrollView(scrollview);
		scroll.addView(detail, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		page.title = getString(R.string.detail);
		page.view = scroll;
		return page;
	}

	private Page getInfoPage() {
		Page page = new Page();
		DangerProductDetail dangerProduct = getDangerProductDetail();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup info = (ViewGroup) inflater.inflate(
				R.layout.danger_detail_info, null);
		TextView risks = (TextView) info.findViewById(R.id.risks);
		WebView infoWeb = (WebView) info.findViewById(R.id.info);
		setupSslWebView(infoWeb);
		if (dangerProduct != null) {
			loadDtestData(infoWeb, dangerProduct.getInfo());
			// Risks are joined with a comma and a space, e.g. fire and burns become "fire, burns".
			fillIfNotNull(risks, StringUtils.join(dangerProduct.getRisks(), ", "));
		}
		infoWeb.setScrollContainer(true);
		infoWeb.setFocusable(false);
		PageScrollView scroll = new PageScrollView(getActivity());
		scroll.setCustomScrollView(scrollview);
		scroll.addView(info, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		page.title = getString(R.string.info);
		page.view = scroll;
		return page;
	}

	@Override
	protected boolean isDataLoaded() {
		return getDangerProductDetail() != null;
	}

	@Override
	protected String getName() {
		return getDangerProduct().getName();
	}

	@Override
	protected ImageLoader getImageLoader() {
		return new DangerProductImageLoader(getActivity());
	}

	@Override
	protected List<String> getImages() {
		return getDangerProductDetail().getImgUrls();
	}

	@Override
	protected List<Page> getPages() {
		List<Page> pages = new ArrayList<Page>();
		DangerProductDetail dangerProduct = getDangerProductDetail();
		// The info page comes first and is added when there is info text or at least one risk; the
		// detail page follows only when detail text exists, so the list can be empty.
		if (dangerProduct.getInfo() != null
				|| dangerProduct.getRisks().size() > 0)
			pages.add(getInfoPage());
		if (dangerProduct.getDetail() != null)
			pages.add(getDetailPage());
		return pages;
	}

	@Override
	public Loader<DangerProductDetail> onCreateLoader(int id, Bundle args) {
		// The loader gets the current product, which may still be the plain one.
		return new DangerProductDetailLoader(getActivity(), getDangerProduct());
	}

	@Override
	public void onLoadFinished(Loader<DangerProductDetail> loader,
			DangerProductDetail result) {
		// Destroyed first, so the next initLoader in onActivityCreated starts a new load.
		getLoaderManager().destroyLoader(Loaders.PRODUCT_DETAIL);
		// A failed load shows the failure only when the database had no detail either.
		if (loader.getId() == Loaders.PRODUCT_DETAIL && result != null) {
			product = result;
			fillData();
		} else {
			if (!isDataLoaded())
				showLoadFailed();
		}
		// Rebuilds the options menu so the share item matches whether a detail is now available.
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.danger_detail_desc;
	}

	@Override
	public void onLoaderReset(Loader<DangerProductDetail> loader) {
	}

	private class DangerProductImageLoader extends ImageLoader {

		public DangerProductImageLoader(Context context) {
			super(context);
		}

		@Override
		public File getCacheDir() {
			// Images are cached per category, e.g. category 7 goes to the base cache dir plus
			// /dangerousProducts/7.
			return new File(super.getCacheDir().getAbsolutePath()
					+ "/dangerousProducts/"
					+ getDangerProduct().getCategoryId());
		}
	}
}
