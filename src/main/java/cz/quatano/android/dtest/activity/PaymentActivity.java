package cz.quatano.android.dtest.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseActivity;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.api.loader.PaySubscriptionLoader;
import cz.quatano.android.dtest.api.loader.PaySubscriptionLoader.Request;
import cz.quatano.android.dtest.api.loader.PaySubscriptionLoader.Response;
import cz.quatano.android.dtest.fragment.settings.Login;
import cz.quatano.android.dtest.fragment.tests.ProductDetailNotPaid;

/**
 * Payment flow. A loader asks the API for a payment page, then the WebView shows it until the
 * success or error page loads. Results: RESULT_OK with a message after the login step, ERROR_API
 * with the API message, ProductDetailNotPaid.RESULT_ERROR for other errors, and RESULT_CANCELED
 * for missing extras or the home button.
 */
public class PaymentActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Response> {

	public static final String	TAG							= "PaymentActivity";

	public static final String	EXTRA_PHONE					= "phone";

	public static final String	EXTRA_TYPE					= "type";

	public static final String	EXTRA_PASS					= "pass";

	public static final String	EXTRA_EMAIL					= "email";

	public static final int		TYPE_YEAR_ELECTRONIC		= 3;

	public static final int		TYPE_YEAR_PRINT				= 4;

	public static final int		TYPE_RECCURING				= 5;

	private static final int	REQUEST_LOGIN				= 0;

	// error
	public static final String	URL_ERR						= "https://shop.example/platby/mobilnok.php";

	// success url
	public static final String	URL_OK						= "https://shop.example/platby/mobilok.php";

	/**
	 * Also used as the activity result code. It differs from RESULT_OK (-1) and RESULT_CANCELED
	 * (0).
	 */
	public static final int		ERROR_API					= 2;

	private static final int	ERROR_UNKNOWN				= 0;

	private static final int	ERROR_WEBVIEW				= 1;

	private ProgressDialog		progressDialog;

	// user
	private User				user;

	// type
	private int					type;

	// data
	private DataHolder			dataHolder;

	// phone number
	private String				phone;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check extras
		String email = getIntent().getStringExtra(EXTRA_EMAIL);
		String pass = getIntent().getStringExtra(EXTRA_PASS);
		type = getIntent().getIntExtra(EXTRA_TYPE, 0);
		phone = getIntent().getStringExtra(EXTRA_PHONE);

		user = new User();

		// extras has not been set
		if (email == null || pass == null || phone == null || type == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		user.setEmail(email);
		user.setPass(pass);

		// The retained DataHolder keeps the WebView and its page across activity recreation.
		dataHolder = (DataHolder) getSupportFragmentManager().findFragmentByTag("dataHolder");

		// first start, load webpage
		if (dataHolder == null) {
			dataHolder = new DataHolder(this);
			getSupportFragmentManager().beginTransaction().add(dataHolder, "dataHolder").commit();

			useLoader();
		} else {
			// set loader callback
			getSupportLoaderManager().initLoader(Loaders.PAY_SUBSCRIPTION, null, this);
		}

		// Set on every create because the client is an inner class bound to this activity
		// instance.
		dataHolder.getWebView().setWebViewClient(new MyWebViewClient());
		dataHolder.getWebView().getSettings().setJavaScriptEnabled(true);
		// remove from old parent
		if (dataHolder.getWebView().getParent() != null) {
			((ViewGroup) dataHolder.getWebView().getParent()).removeView(dataHolder.getWebView());
		}
		setContentView(dataHolder.getWebView());
	}

	@Override
	protected void onDestroy() {
		// Detaches the WebView so the retained holder does not keep the destroyed layout. If
		// onCreate returned early, dataHolder is null and the exception is only logged.
		try {
			// check parent
			if (dataHolder.getWebView().getParent() != null) {
				((ViewGroup) dataHolder.getWebView().getParent()).removeView(dataHolder.getWebView());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * On success the Login screen is opened. Whatever it returns, onActivityResult finishes with
	 * RESULT_OK.
	 */
	private void handlePaymentOk() {
		Log.d(TAG, "handlePaymentOk");

		// try to auto login
		startActivityForResult(
			new Intent(this, BaseFragmentActivity.class).putExtra("fragment", Login.class.getName()), REQUEST_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// login request
		if (requestCode == REQUEST_LOGIN) {
			// show success message regardless of login result
			setResult(RESULT_OK, new Intent().putExtra("message", getString(R.string.payment_success_year)));
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void handlePaymentError(int errorType, String message) {
		Log.d(TAG, "handlePaymentError");

		// check error type
		if (errorType == ERROR_API) {
			setResult(ERROR_API, new Intent().putExtra("message", message));
		} else {
			// Every non-API error ends with RESULT_ERROR and no message, including the
			// connection error text.
			setResult(ProductDetailNotPaid.RESULT_ERROR);
		}

		// finish activity
		finish();
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Makes the success or error handler run only once, even if those pages finish loading
		 * again.
		 */
		private boolean	transactionFinished;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// The link is loaded above, so the WebView does not load it a second time.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "onPageFinished" + url);

			// transaction has not been finished yet
			if (!transactionFinished) {
				// failure
				if (url.equals(URL_ERR)) {
					transactionFinished = true;
					handlePaymentError(ERROR_WEBVIEW, null);
					// success
				} else if (url.equals(URL_OK)) {
					transactionFinished = true;
					handlePaymentOk();
				}
			}
			// fire super
			super.onPageFinished(view, url);

			// dismiss dialog
			Log.i(TAG, "dismissing dialog" + view.hashCode());
			// Runs after every page load. It also makes the WebView visible, which starts out
			// INVISIBLE.
			dismissProgressDialog();
		}
	}

	/**
	 * The dialog may be missing, for example already dismissed or not shown after recreation. The
	 * null cast then throws, and the exception is caught and logged.
	 */
	private void dismissProgressDialog() {
		try {
			((DialogFragment) getSupportFragmentManager().findFragmentByTag("progress")).dismiss();
		} catch (Exception e) {
			Log.w(TAG, "Dialog not found");
		}
		// webview is loaded, make it visible
		dataHolder.getWebView().setVisibility(View.VISIBLE);
	}

	// / LOADER //////////////////////////////////////
	public void useLoader() {
		// restartLoader drops any earlier loader with id 13, so each call sends a new payment
		// request.
		Log.d(TAG, "useLoader");
		// create dialog if needed
		if (progressDialog == null) {
			progressDialog = new ProgressDialog();
		}
		// setup dialog
		progressDialog.show(getSupportFragmentManager(), "progress");

		// start loader
		getSupportLoaderManager().restartLoader(Loaders.PAY_SUBSCRIPTION, null, this).forceLoad();
	}

	@Override
	public Loader<Response> onCreateLoader(int id, Bundle args) {
		return new PaySubscriptionLoader(PaymentActivity.this, new Request(user, phone, type));
	}

	@Override
	public void onLoadFinished(Loader<Response> loader, final Response result) {

		Log.i(TAG, "onLoadFinished");

		// Destroyed so that a later initLoader with id 13, after recreation, does not deliver this
		// result a second time.
		getSupportLoaderManager().destroyLoader(Loaders.PAY_SUBSCRIPTION);

		(new Handler()).post(new Runnable() {

			@Override
			public void run() {
				// dismiss dialog
				dismissProgressDialog();

				// error during api call
				if (result == null) {
					handlePaymentError(ERROR_UNKNOWN, getString(R.string.connection_error));
					// something went wrong
				} else if (result.isError()) {
					handlePaymentError(ERROR_API, result.message);
				} else {
					// load webpage
					dataHolder.getWebView().loadUrl(result.url);
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Response> loader) {
	}

	@Override
	public void onBackPressed() {
		// back in webview
		if (dataHolder.getWebView().canGoBack()) {
			dataHolder.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// home button cancels payment
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}

	// /// DIALOG ////////////////////////////////////
	public static class ProgressDialog extends DialogFragment {

		public ProgressDialog() {
			// empty
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.loading_payment_website));
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// pass back press to host activity
			getActivity().onBackPressed();
			super.onCancel(dialog);
		}
	}

	// / DATA FRAGMENT ///////////////////////////////
	public static class DataHolder extends Fragment {

		private WebView	webView;

		private Context	context;

		/**
		 * The context is only needed until the WebView exists. After recreation the no-arg
		 * constructor runs and getActivity() is used instead.
		 */
		@SuppressLint("ValidFragment")
		public DataHolder(Context context) {
			this.context = context;
		}

		public DataHolder() {
			// empty
		}

		/**
		 * In onCreate, getWebView() runs right after add().commit(). The commit is asynchronous,
		 * so the fragment is not attached yet and getActivity() is still null.
		 */
		@Override
		public Context getContext() {
			if (getActivity() == null) {
				return this.context;
			} else {
				return getActivity();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Retained, so the same instance and its WebView survive activity recreation.
			setRetainInstance(true);
			super.onCreate(savedInstanceState);
		}

		public WebView getWebView() {
			if (webView == null) {
				iniWebView();
			}
			return webView;
		}

		public void setWebView(WebView webView) {
			this.webView = webView;
		}

		private void iniWebView() {
			webView = new WebView(getContext());
			// release context to avoid a possible memory leak
			context = null;
			webView.setId(2120);
			// Stays hidden until the first page finishes loading.
			webView.setVisibility(View.INVISIBLE);
		}
	}
}
