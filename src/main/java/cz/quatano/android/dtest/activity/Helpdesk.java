/*
 * Hosts the AdviceCategoryList fragment by returning its class name to BaseFragmentActivity.
 */
package cz.quatano.android.dtest.activity;

import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.helpdesk.AdviceCategoryList;

public class Helpdesk extends BaseFragmentActivity {

	@Override
	protected String getFragmentName() {
		return AdviceCategoryList.class.getName();
	}
}
