/*
 * Search screen for emulgators. It gives BaseSearchActivity the EmulgatorList fragment to host and
 * an emulgator-specific search hint.
 */
package cz.quatano.android.dtest.activity;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.fragment.emulgators.EmulgatorList;

public class Emulgators extends BaseSearchActivity {

	public static final String	TAG	= "Emulgators";

	@Override
	protected String getFragmentName() {
		return EmulgatorList.class.getName();
	}

	@Override
	protected String getSearchHint() {
		return getString(R.string.action_search_emulgator);
	}
}
