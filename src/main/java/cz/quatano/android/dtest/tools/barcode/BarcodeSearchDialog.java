/*
 * Shows a progress dialog while a loader looks up the barcode query on the server, then either
 * opens the found product's detail or shows an error alert, and dismisses itself in both cases.
 * The query and the danger-only flag live in the arguments bundle, so they survive recreation;
 * they must be set before the dialog is shown, because onCreateLoader reads them from there.
 * onActivityCreated starts the loader, and its result is posted to the main thread before
 * showResult runs.
 */
package cz.quatano.android.dtest.tools.barcode;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.BarcodeResultActivity;
import cz.quatano.android.dtest.api.loader.BarcodeLoader;
import cz.quatano.android.dtest.api.loader.BarcodeLoader.Response;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.tools.SimpleAlertDialog;

/**
 * Looks a scanned barcode up on the server while it shows progress, then opens the product found or shows the
 * server's message (a connection error when there is no answer).
 */
public class BarcodeSearchDialog extends DialogFragment implements LoaderCallbacks<Response> {

	private static final String ARG_QUERY = "query";
	private static final String ARG_DANGER_ONLY = "dangerOnly";

	/**
	 * The arguments are created empty here so that the chained setters can put values into them
	 * straight away.
	 */
	public BarcodeSearchDialog() {
		setArguments(new Bundle());
	}

	public BarcodeSearchDialog setQuery(String query) {
		getArguments().putString(ARG_QUERY, query);
		return this;
	}

	public BarcodeSearchDialog setDangerOnly(boolean dangerOnly) {
		getArguments().putBoolean(ARG_DANGER_ONLY, dangerOnly);
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.please_wait));
		return progress;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader only creates or reuses the loader; forceLoad is what actually starts the
		// request.
		getLoaderManager().initLoader(Loaders.BARCODE, null, this).forceLoad();
	}

	@Override
	public Loader<Response> onCreateLoader(int id, Bundle args) {
		return new BarcodeLoader(getActivity(), new BarcodeLoader.Request(getArguments().getString(ARG_QUERY),
				getArguments().getBoolean(ARG_DANGER_ONLY)));
	}

	@Override
	public void onLoadFinished(Loader<Response> loader, final Response response) {
		// Posted: fragment transactions may not be committed from inside onLoadFinished.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				showResult(response);
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Response> loader) {
	}

	private void showResult(Response response) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			// closed by the user meanwhile
			return;
		}
		// A null response means no answer at all; an error response carries the server's message,
		// and the generic connection error is used when that message is null.
		if (response != null && !response.isError()) {
			Intent intent = new Intent(activity, BarcodeResultActivity.class);
			intent.putExtra(BarcodeResultActivity.EXTRA_ID, response.productId);
			// a test product is shown by its subcategory, a danger product by its category
			intent.putExtra(BarcodeResultActivity.EXTRA_CATEGORY_ID, response.danger ? response.categoryId : response.subcategoryId);
			intent.putExtra(BarcodeResultActivity.EXTRA_DANGER, response.danger);
			activity.startActivity(intent);
		} else {
			new SimpleAlertDialog()
					.setTitle(getString(R.string.error))
					.setMessage(response != null && response.message != null ? response.message : getString(R.string.connection_error))
					.show(getFragmentManager(), "error");
		}
		// Dismissed allowing state loss because this runs from a posted runnable, possibly after
		// the activity has saved its state.
		dismissAllowingStateLoss();
	}
}
