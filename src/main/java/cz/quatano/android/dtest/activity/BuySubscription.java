/*
 * Two-step subscription wizard, with an options fragment followed by a payment fragment. Holds the
 * subscription type chosen in the options step, defaulting to monthly. The choice is kept across
 * activity recreation through the saved instance state.
 */
package cz.quatano.android.dtest.activity;

import android.os.Bundle;

import cz.quatano.android.dtest.activity.base.BaseWizardActivity;
import cz.quatano.android.dtest.fragment.subscription.SubscriptionOptions;
import cz.quatano.android.dtest.fragment.subscription.SubscriptionPayment;

public class BuySubscription extends BaseWizardActivity {

	public static final String TAG = "BuySubscription";

	// selection types
	public static final int SELECTION_YEAR = 0;
	public static final int SELECTION_YEAR_ELEC = 1;
	public static final int SELECTION_MONTH = 2;

	/**
	 * Stored as an Integer, so onSaveInstanceState checks for null before saving.
	 */
	private Integer selection = SELECTION_MONTH; // default selection

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The selection is restored before super.onCreate, so it is already set for any fragment
		// work the base class does during creation.
		if (savedInstanceState != null)
			if (savedInstanceState.containsKey("selection"))
				selection = savedInstanceState.getInt("selection");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String[] getFragmentNames() {
		// The fragments are listed options first, then payment.
		return new String[] {
			SubscriptionOptions.class.getName(),
			SubscriptionPayment.class.getName()
		};
	}

	/**
	 * Set subscription type.
	 * @param what SELECTION_YEAR, SELECTION_YEAR_ELEC or SELECTION_MONTH.
	 */
	public void setSelection(int what) {
		this.selection = what;
	}

	public Integer getSelection() {
		return selection;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (selection != null)
			outState.putInt("selection", selection);
		super.onSaveInstanceState(outState);
	}

}
