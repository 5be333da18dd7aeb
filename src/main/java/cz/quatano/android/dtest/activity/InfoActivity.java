/*
 * Shows any layout resource under a title, both taken from the EXTRA_LAYOUT and EXTRA_TITLE Intent
 * extras.
 */
package cz.quatano.android.dtest.activity;

import android.os.Bundle;

import cz.quatano.android.dtest.activity.base.BaseActivity;

public class InfoActivity extends BaseActivity {

	public static final String	TAG				= "InfoActivity";

	public static final String	EXTRA_LAYOUT	= "layout";

	public static final String	EXTRA_TITLE		= "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check extras
		if (!getIntent().hasExtra(EXTRA_LAYOUT)) {
			// Without a layout extra there is nothing to show, so the screen closes at once; a
			// missing title extra is not checked.
			finish();
			return;
		}

		// set title
		setTitle(getIntent().getStringExtra(EXTRA_TITLE));

		// set view layout
		setContentView(getIntent().getIntExtra(EXTRA_LAYOUT, 0));
	}
}
