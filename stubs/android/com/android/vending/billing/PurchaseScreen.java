// Stand-in for the Google Play Store's purchase screen, which the billing service's buy intent opens: it returns
// at once the result that the billing stand-in decided.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

	/** The data to return (an Intent with RESPONSE_CODE and, when paid, the purchase and its signature). */
	public static final String EXTRA_RESULT = "result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = getIntent().getParcelableExtra(EXTRA_RESULT);
		int response = result.getIntExtra("RESPONSE_CODE", InAppBillingService.RESULT_USER_CANCELED);
		setResult(response == InAppBillingService.RESULT_OK ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}
}
