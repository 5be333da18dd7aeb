package cz.quatano.android.dtest.tools.barcode;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Looks a scanned barcode up on the server and opens the product found. Skeleton: the barcode issue fills it.
 */
public class BarcodeSearchDialog extends DialogFragment {

	private static final String ARG_QUERY = "query";
	private static final String ARG_DANGER_ONLY = "dangerOnly";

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
}
