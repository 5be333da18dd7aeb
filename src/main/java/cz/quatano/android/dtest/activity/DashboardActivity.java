/*
 * Main menu screen. Most buttons open a fixed Intent through the inherited setOnclickListener. The
 * barcode button starts a scan: the result is saved in onActivityResult and shown as a
 * BarcodeSearchDialog in the next onResume. The call button offers two numbers when the stored
 * region is "cz" and otherwise dials the subscription phone directly. On first start a chain of
 * dialogs runs, in which WelcomeDialog stores the region and LoginDialog then offers to open the
 * Login fragment. setContentView is overridden so the layout set here gets a radial gradient sized
 * to the screen.
 */
package cz.quatano.android.dtest.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseActivity;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.settings.Login;
import cz.quatano.android.dtest.tools.CallDialog;
import cz.quatano.android.dtest.tools.barcode.BarCodeIntentUtils;
import cz.quatano.android.dtest.tools.barcode.BarcodeSearchDialog;

public class DashboardActivity extends BaseActivity {

	/**
	 * Barcode text waiting to be shown. Only a successful scan sets it, and onResume clears it
	 * after showing the dialog, so null means nothing is pending.
	 */
	private String					searchResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		// test results button
		setOnclickListener(R.id.btnTestResults, new Intent(this, TestResults.class));
		// helpdesk button
		setOnclickListener(R.id.btnHelpdesk, new Intent(this, Helpdesk.class));
		// shopping guide button
		setOnclickListener(R.id.btnShoppingGuide, new Intent(this, ShoppingGuide.class));
		// danger products buton
		setOnclickListener(R.id.btnDangerProducts, new Intent(this, DangerProducts.class));
		// emulgators buton
		setOnclickListener(R.id.btnEmulgators, new Intent(this, Emulgators.class));
		// settings button
		setOnclickListener(R.id.btnSettings, new Intent(this, Settings.class));

		// Why dtest button
		setOnclickListener(
			R.id.whyDtest,
			new Intent(this, InfoActivity.class).putExtra(InfoActivity.EXTRA_LAYOUT, R.layout.info_why_dtest).putExtra(InfoActivity.EXTRA_TITLE,
								getString(R.string.why_dtest)));

		// search button
		setOnclickListener(R.id.btnSearch, new Intent(this, TestResults.class).putExtra("search", true));

		// barcode button
		final DashboardActivity activity = this;
		findViewById(R.id.btnBarcode).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BarCodeIntentUtils.startScan(activity);
			}
		});

		// phone call
		findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// region is cz, choose dialog
				if (Properties.getRegion(DashboardActivity.this).equals("cz")) {
					// Only an exact lower-case "cz" reaches this chooser; every other region value
					// falls to the direct call of the subscription phone below.
					new CallChooseDialog().show(getSupportFragmentManager(), "callChoose");
				} else {
					// call to current region subscription phone
					new CallDialog(Properties.getSubscriptionPhone(DashboardActivity.this)).show(DashboardActivity.this, "call");
				}
			}
		});

		// first start
		if (Properties.isFirstStart(this)) {
			// welcome dialog
			new WelcomeDialog().show(getSupportFragmentManager(), "welcome");
		}
	}

	/**
	 * Only a successful scan result is stored. A cancelled scan leaves
	 * searchResult as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// barcode
		if (requestCode == BarCodeIntentUtils.REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
			// The text is only stored here. The dialog opens in onResume, which Android calls
			// after onActivityResult when the activity returns to the foreground.
			searchResult = BarCodeIntentUtils.extractBarCodeResult(data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {

		// barcode search
		if (searchResult != null) {
			(new BarcodeSearchDialog()).setQuery(searchResult).show(getSupportFragmentManager(), "barcodeResult");
			Log.d("BaseActivity", "" + searchResult);
			// Clearing the pending text keeps the dialog from opening again on a later resume,
			// such as after coming back from another screen.
			searchResult = null;
		}

		super.onResume();
	}

	/**
	 * Does not call the inherited handler; it only resets the app-wide flag so that it does not
	 * stay set.
	 */
	@Override
	protected void onLocaleChanged() {
		// skip to prevent recreation
		DTestApp.localeChanged = false;

	}

	@SuppressWarnings("deprecation")
	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent so the gradient can be attached before the view tree is handed
		// to the base class at the end.
		View rootView = LayoutInflater.from(this).inflate(layoutResID, null);

		// create radial gradient
		GradientDrawable gradient = new GradientDrawable();
		gradient.setGradientCenter(0.5f, 0.5f);
		gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		GradientDrawable radialGradient = (GradientDrawable) getResources().getDrawable(R.drawable.dashboard_gradient);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// The radius is 40% of the larger screen side. On 1080x1920 pixels w=432 and h=768, so the
		// radius is 768; the casts truncate any fraction.
		int w = (int) (outMetrics.widthPixels * 0.4);
		int h = (int) (outMetrics.heightPixels * 0.4);
		radialGradient.setGradientRadius(w > h ? w : h);

		// Any layout passed to this method must contain a view with id gradientContainer, or
		// findViewById returns null here.
		rootView.findViewById(R.id.gradientContainer).setBackgroundDrawable(radialGradient);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		// This calls the View overload of the base class, not this int overload, so the method
		// does not recurse.
		super.setContentView(rootView);
	}

	// / WELCOME DIALOG ////////////////////////////////

	public static class WelcomeDialog extends DialogFragment {

		/**
		 * The framework re-creates fragments through this no-argument constructor, for example
		 * after a configuration change.
		 */
		public WelcomeDialog() {
			// empty
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.welcome_to_dtest);
			builder.setMessage(R.string.welcome_dialog_message);
			// czech republic button
			builder.setPositiveButton(R.string.czech_republic, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// set region
					Properties.setRegion(getActivity(), "cz");
					// The region is saved before the login dialog opens, so either button leaves a
					// region set before the login step.
					createLoginDialog();
				}
			});
			// slovakia button
			builder.setNegativeButton(R.string.slovakia, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// set region
					Properties.setRegion(getActivity(), "sk");
					createLoginDialog();
				}

			});
			return builder.create();
		}

		private void createLoginDialog() {
			// create login dialog
			LoginDialog dialog = new LoginDialog();
			dialog.show(getFragmentManager(), "loginDialog");
		}
	}

	// / LOGIN DIALOG ////////////////////////////////

	public static class LoginDialog extends DialogFragment {

		public LoginDialog() {
			// empty
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.login_dialog_title);
			builder.setMessage(R.string.login_dialog_message);
			builder.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// context activity is null
					if (getActivity() == null) {
						// By the time the button fires, the fragment may be detached from its
						// activity. Without an activity there is no context to build the Intent,
						// so the click is ignored.
						return;
					}
					// go to login
					LoginDialog.this.startActivity(new Intent(LoginDialog.this.getActivity(), BaseFragmentActivity.class).putExtra(
						"fragment", Login.class.getName()));
				}
			});
			// cancel button - do nothing
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
	}

	// / CALL CHOOSE ////////////////////////////////

	public static class CallChooseDialog extends DialogFragment {

		public CallChooseDialog() {
			// empty
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Row order matters because the click handler indexes this same array with which: row
			// 0 dials the subscription phone and row 1 the fixed helpdesk number.
			final PhoneNumber[] phoneNumbers = new PhoneNumber[] {
				new PhoneNumber(Properties.getSubscriptionPhone(getActivity()), getString(R.string.subscription)),
				new PhoneNumber("+420 555 000 000", getString(R.string.helpdesk)) };

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.phone_call);
			// Each row shows the label that PhoneNumber.toString returns.
			builder.setAdapter(new MyAdapter(getActivity(), android.R.layout.simple_list_item_1, phoneNumbers), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					(new CallDialog(phoneNumbers[which].phone)).show(getActivity(), "call");
				}
			});

			return builder.create();
		}

		private class MyAdapter extends ArrayAdapter<PhoneNumber> {

			private LayoutInflater mInflater;
			private int id;

			public MyAdapter(Context context, int textViewResourceId, PhoneNumber[] objects) {
				super(context, textViewResourceId, objects);
				mInflater = LayoutInflater.from(context);
				id = textViewResourceId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				TextView view = null;
				// A new row is inflated on every call and convertView is never reused. The
				// resource passed in must have a TextView as its root, as simple_list_item_1 does.
				view = (TextView) mInflater.inflate(id, null);

				// old device
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// On releases before Honeycomb the label is wrapped in a font tag that forces
					// black text.
					view.setText(Html.fromHtml("<font color='#000000'>" + getItem(position) + "</font>"));
				} else {
					view.setText(getItem(position).toString());
				}

				return view;
			}
		}

		/**
		 * Pairs a number to dial with its label. toString returns only the label, which is what
		 * the adapter displays; phone is read only in the click handler.
		 */
		private class PhoneNumber {

			private String	phone;
			private String	text;

			public PhoneNumber(String phone, String text) {
				this.phone = phone;
				this.text = text;
			}

			@Override
			public String toString() {
				return text;
			}

		}

	}
}
