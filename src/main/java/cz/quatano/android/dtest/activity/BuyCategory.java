/*
 * Buys access to one subcategory through in-app billing. onCreate loads the subcategory, shows its
 * price and a 14-day expiration date, sets up IabHelper and starts a NonceLoader that fetches a
 * nonce, current price and store product id. Buy shows a progress dialog and then either launches
 * the purchase with the nonce as payload or reloads the nonce; onLoadFinished continues the
 * purchase while that dialog is present. The purchase listener accepts only a purchase carrying
 * the same nonce. It then saves the receipt, optionally stores a magazine request, consumes the
 * purchase and finishes with RESULT_OK; failure paths finish with result code 11.
 */
package cz.quatano.android.dtest.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseActivity;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.NonceLoader;
import cz.quatano.android.dtest.api.loader.NonceLoader.Response;
import cz.quatano.android.dtest.iap.IabHelper;
import cz.quatano.android.dtest.iap.IabResult;
import cz.quatano.android.dtest.iap.Inventory;
import cz.quatano.android.dtest.iap.Purchase;
import cz.quatano.android.dtest.tools.BillingHelper;
import cz.quatano.android.dtest.tools.SimpleAlertDialog;
import cz.quatano.android.dtest.tools.Utils;
import cz.quatano.android.lib.utils.IntentUtils;
import cz.quatano.android.lib.utils.StringUtils;
import cz.quatano.android.lib.utils.time.StringTimeUtils;
import cz.quatano.android.lib.widget.DisabledClickableButton;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class BuyCategory extends BaseActivity implements LoaderCallbacks<Response>, TextWatcher {
	
	// logcat info tag
	public static final String TAG = "CategoryPayment";

	// intent category constant
	public static final String EXTRA_CATEGORY = "category";
	
	// data
	private Long nonce;
	/**
	 * Cached by getCategory; null until first lookup or when the lookup fails.
	 */
	private SubCategory subCategory;
	
	// views
	private TextView price, date, title, email, phone;
	private DisabledClickableButton buy;

	/**
	 * Set to null in onDestroy; the async billing callbacks check for null so they stop after
	 * disposal.
	 */
	IabHelper mHelper;


	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// On failure the purchase may be absent, so this is checked before reading the nonce
			// from it.
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				setResult(11);
				dismissProgressDialog();
				finish();
				return;
			}
			Long nonce = BillingHelper.getNonce(purchase);
			// The nonce read back from the purchase must equal the one sent as payload in
			// requestBilling; any mismatch or missing nonce is treated as a failed purchase.
			if (nonce != null && nonce.equals(BuyCategory.this.nonce)) {
				Log.d(TAG, "Purchase successful.");
				BillingHelper.saveReceipt(purchase.getOriginalJson(), purchase.getSignature(), getCategory().getId());
				// The success message shows the same expiration date as setDate, 14 days from now.
				setResult(RESULT_OK, new Intent().putExtra("message", String.format(getString(R.string.payment_success_category), getCategory().getName(), StringTimeUtils.getDateString(new Date(getExpiration())))));
				// A magazine request is stored only when both fields are filled; afterTextChanged
				// allows buying otherwise only with both empty.
				if (email.getText().length() > 0 && phone.getText().length() > 0) {
					User request = new User();
					request.setEmail(email.getText().toString());
					request.setPhone(phone.getText().toString());
					Properties.setMagazineRequest(request, BuyCategory.this);
					BaseActivity.sendMagazineRequest(BuyCategory.this);
				}
				// The purchase is consumed right away so the same store product can be bought
				// again; the consume result is ignored.
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// consumed, do nothing..	
					}
				});
				dismissProgressDialog();
				finish();
			} else {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				setResult(11);
				dismissProgressDialog();
				finish();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the views below are looked up.
		setContentView(R.layout.activity_payment);

		// restore nonce
		if (savedInstanceState != null && savedInstanceState.containsKey("nonce"))
			nonce = savedInstanceState.getLong("nonce");

		// UI
		this.date = (TextView) findViewById(R.id.date);
		this.title = (TextView) findViewById(R.id.category);
		this.price = (TextView) findViewById(R.id.price);
		this.email = (TextView) findViewById(R.id.email);
		this.phone = (TextView) findViewById(R.id.phone);
		
		findViewById(R.id.bottomBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.startBrowserApp(BuyCategory.this, Properties.getConditionsLink(BuyCategory.this));
			}
		});
		
		this.email.addTextChangedListener(this);
		this.phone.addTextChangedListener(this);

		// The buy button is looked up before the category check, but its listeners are attached
		// only after it.
		buy = (DisabledClickableButton) findViewById(R.id.buy);
		
		
		// check category
		if (getCategory() == null) {
			// Without a subcategory every later step would fail on getCategory(), so the screen
			// closes before any of them.
			finish();
			return;
		}
		
		// Invoked when the user taps the disabled button; the button is disabled by
		// afterTextChanged when the email and phone entries are not valid.
		buy.setOnDisabledClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SimpleAlertDialog()
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.email_and_phone_error))
					.show(getSupportFragmentManager(), "phoneemailerror");
			}
		});

		// set category name
		title.setText(getCategory().getName());

		// set price
		setPrice();

		// set expiration date
		setDate();

		// The billing helper exists before the buy listener can call requestBilling.
		this.initBilling();

		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				if (nonce != null) {
					// With a nonce already known, the loader is destroyed so a late onLoadFinished
					// cannot launch a second purchase flow.
					getSupportLoaderManager().destroyLoader(15);
					requestBilling();
				} else {
					// Without a nonce, a fresh load is started; onLoadFinished sees the progress
					// dialog and launches billing or shows a connection error.
					getSupportLoaderManager().restartLoader(15, null, BuyCategory.this).forceLoad();
				}
			}
		});
		
		// load nonce if necessary
		if (nonce == null) {
			// initLoader reuses a running loader with id 15 after recreation; forceLoad is needed
			// only if it has not started yet.
			Loader<Response> loader = getSupportLoaderManager().initLoader(15, null, this); // load nonce
			if (!loader.isStarted())
				loader.forceLoad();
		}

	}
	
	// set price string
	private void setPrice() {
		// Called again from onLoadFinished once the server price replaces the stored one.
		price.setText(Utils.formatNumber(getCategory().getInAppPrice()) + " " + Properties.getCurrencyString(this));
	}
	
	private void showProgressDialog() {
		// The "progress" tag is how dismissProgressDialog and onLoadFinished find this dialog.
		new ProgressDialog().show(getSupportFragmentManager(), "progress");
	}
	
	private void dismissProgressDialog() {
		// If no dialog with that tag exists, the cast of null throws and the exception is only
		// logged.
		try {
			((DialogFragment) getSupportFragmentManager().findFragmentByTag("progress")).dismiss();
		} catch (Exception e) { Log.e(TAG, Log.getStackTraceString(e)); }
	}

	private SubCategory getCategory() {
		if (subCategory == null) {
			// -1 means the extra is absent; subCategory then stays null and the next call repeats
			// the lookup.
			int id = getIntent().getIntExtra(EXTRA_CATEGORY, -1);
			if (id != -1)
				try {
					subCategory = getHelper().getSubCategoryDao().queryForId(id);
				} catch (SQLException e) { Log.e(TAG, Log.getStackTraceString(e)); }
		}
		return subCategory;
	}


	public static class ProgressDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The platform progress dialog is wrapped in a support DialogFragment so the fragment
			// manager recreates it with the activity.
			android.app.ProgressDialog progress = new android.app.ProgressDialog(getActivity());
			progress.setMessage(getString(R.string.please_wait));
			return progress;
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A Bundle cannot hold a null Long, so the key is written only when a nonce exists;
		// onCreate checks containsKey before reading it.
		if (nonce != null)
			outState.putLong("nonce", nonce);
		super.onSaveInstanceState(outState);
	}



	private void setDate() {
		// The TextView's layout text is the format pattern, and the expiration date fills its
		// placeholder.
		date.setText(String.format(date.getText().toString(), StringTimeUtils.getDateString(new Date(getExpiration()))));
	}

	private long getExpiration() {
		// Expiration is the current time plus 14 calendar days; for example, a purchase on the 1st
		// of a month shows the 15th.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 14);
		return calendar.getTimeInMillis();
	}



	/***************************************************************************\
	*                                                                           *
	*                  IAB (In App Billing)                                     *
	*                                                                           *
	\***************************************************************************/


	private void updateStatus() {

		// The button is locked as "bought" when BillingHelper reports this subcategory as
		// purchased; otherwise buying is offered.
		if (BillingHelper.isPurchased(this, getCategory().getId())) {
			buy.setText(R.string.bought);
			buy.setEnabled(false);
		} else {
			buy.setText(R.string.buy);
			buy.setEnabled(true);
		}

	}

	/**
	 * Setup is asynchronous: the listener runs later, and 10001 is the same request code used by
	 * requestBilling.
	 */
	private void initBilling() {

		// base64 encoded public key of the application
		mHelper = new IabHelper(this, BillingHelper.PUBLIC_KEY);

		// debug logging is disabled
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				// complain also sets result 11 and finishes the activity.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app com.android.vending.billing: " + result);
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				updateStatus();
				// The inventory query runs only after a successful setup, because the helper must
				// be ready.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		},
		mPurchaseFinishedListener, 10001);

		// The status is shown at once from local state, without waiting for setup to finish.
		updateStatus();

	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// If we already buy this product, lets consume it
			Purchase actualCategory = inventory.getPurchase(getCategory().getStoreProductId());
			if (actualCategory != null)
				mHelper.consumeAsync(actualCategory, new IabHelper.OnConsumeFinishedListener() {
					
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// purchase is consumed, we can make another purchase		
					}
				});
		}
	};

	@Override
	public Loader<Response> onCreateLoader(int id, Bundle args) {
		// The loader id is ignored; every load is for the current subcategory.
		return new NonceLoader(this, getCategory().getId());
	}

	@Override
	public void onLoadFinished(Loader<Response> loader, final Response response) {

		// The work is posted to a Handler because fragment transactions such as showing the error
		// dialog are not allowed directly inside onLoadFinished.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				// save nonce and update the price
				if (response != null) {
					// A null response keeps any previous nonce, so with no earlier nonce the error
					// dialog below is shown.
					nonce = response.nonce;
					getCategory().setInAppPrice(response.inAppPrice);
					getCategory().setStoreProductId(response.storeProductId);
					setPrice();
				}

				// progress dialog shown - user is waiting for the purchase
				if (getSupportFragmentManager().findFragmentByTag("progress") != null) {
					// The loader is destroyed so a redelivered result cannot launch the purchase
					// flow again.
					getSupportLoaderManager().destroyLoader(15);
					if (nonce != null) {
						requestBilling();
					} else {
						new SimpleAlertDialog()
							.setTitle(getString(R.string.error))
							.setMessage(getString(R.string.connection_error))
							.show(getSupportFragmentManager(), "error");
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (mHelper == null) return;
		// handleActivityResult returns true only for the purchase request it started; other
		// results go to the base class.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing and nulling the helper lets pending callbacks detect the shutdown through
		// their null checks.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	private void requestBilling() {
		// The nonce goes as a string payload, which the purchase listener compares against the
		// stored nonce.
		mHelper.launchPurchaseFlow(this, getCategory().getStoreProductId(), 10001, mPurchaseFinishedListener, "" + nonce);
	}

	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		// Every setup or inventory error ends the screen through alert.
		alert("Error: " + message);
	}

	void alert(String message) {
		// Result 11 matches the purchase failure paths, so the caller sees one failure code.
		setResult(11);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		finish();
	}


	// text watcher - enabling or disabling buy button if possible
	
	@Override
	public void afterTextChanged(Editable s) {
		// Buy is allowed with both fields empty, or with a valid email and any non-empty phone;
		// for example, a valid email with an empty phone disables it.
		buy.setEnabled((email.getText().length() == 0 && phone.getText().length() == 0) || (StringUtils.validateEmail(email.getText().toString()) && phone.getText().length() != 0));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onLoaderReset(Loader<Response> loader) {}

}
