/*
 * Robolectric tests of the barcode search: a code scanned from the dashboard or the danger-product
 * list comes back to the caller, the search dialog asks the stub server, and either a result
 * activity opens with a product detail fragment or an error dialog tagged "error" is left on the
 * caller. scan fakes the scanner's round trip, including a denied camera, while result and error
 * wait for the two outcomes. setUp restarts the server and chooses the Czech region but does not
 * log in.
 */
package cz.quatano.android.dtest.tools.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.BarcodeResultActivity;
import cz.quatano.android.dtest.activity.DangerProducts;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.fragment.tests.ProductDetailFragment;
import cz.quatano.android.dtest.fragment.tests.ProductDetailNotPaid;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.scanbarcode.Scanner;
import cz.quatano.android.scanbarcode.view.ScanBarcodeActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeSearchDialogTest {

	@Before
	public void setUp() {
		// Also brings the server back up for a test that follows one which stopped it.
		TestServer.start();
		Properties.setRegion(RuntimeEnvironment.getApplication(), "cz");
	}

	/** The dashboard after its barcode button was pressed. */
	private static ActivityController<DashboardActivity> dashboardScan() {
		ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		// The click starts the scanner activity, whose intent scan then takes.
		dashboard.get().findViewById(R.id.btnBarcode).performClick();
		return dashboard;
	}

	/** Scans the code on the scanner the caller started (the camera denied for null) and returns there. */
	private static void scan(ActivityController<? extends FragmentActivity> caller, String code) throws Exception {
		// getNextStartedActivity consumes the intent, so later checks for a started activity see
		// only what came after it.
		Intent started = shadowOf(caller.get()).getNextStartedActivity();
		assertEquals(ScanBarcodeActivity.class.getName(), started.getComponent().getClassName());
		// Paused before the result is delivered and resumed after it, as an activity is when it
		// returns from another.
		caller.pause();
		if (code != null) {
			shadowOf(caller.get()).receiveResult(started, Activity.RESULT_OK, Scanner.scan(started, code));
		} else {
			ScanBarcodeActivity scanner = Scanner.open(started, false).get();
			PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
			// Denies the camera; the scanner must then finish on its own.
			scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_DENIED });
			assertTrue(scanner.isFinishing());
			shadowOf(scanner).getNextStartedActivity(); // the system's permission request
			// Hands back whatever result code and data the denying scanner set.
			shadowOf(caller.get()).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		}
		caller.resume();
	}

	/** Opens the result screen the search dialog started and waits until it shows the text. */
	private static Fragment result(FragmentActivity caller, String text) {
		// The dialog starts the result screen after its request returns, so this polls until an
		// intent appears.
		Wait.until(() -> shadowOf(caller).peekNextStartedActivity() != null);
		BarcodeResultActivity result = Robolectric.buildActivity(BarcodeResultActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		// The screen counts as loaded once any text view in its window contains the text.
		Wait.until(() -> shows(result.getWindow().getDecorView(), text));
		return result.getCurrentFragment();
	}

	/**
	 * Depth-first search of the view tree; contains makes it a substring match, and a view that is
	 * not a ViewGroup ends the loop at once.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void dashboardScanShowsTheTestedProductPaidOrNotAsItsSubcategory() throws Exception {
		ActivityController<DashboardActivity> dashboard = dashboardScan();
		scan(dashboard, "8590000010106");
		// Jogurty is free, so its product opens the full detail.
		assertEquals(ProductDetailFragment.class, result(dashboard.get(), "Activia bílý jogurt").getClass());

		dashboard = dashboardScan();
		scan(dashboard, "8590000010205");
		// No login in this class, so Káva is not bought and its product opens the unpaid detail.
		assertEquals(ProductDetailNotPaid.class, result(dashboard.get(), "Arabica Gold káva").getClass());
		assertTrue(TestServer.received("findProductsByBarCode").contains("\"bar\":\"8590000010205\""));
	}

	@Test
	public void dangerListScanShowsTheDangerProduct() throws Exception {
		ActivityController<DangerProducts> list = Robolectric.buildActivity(DangerProducts.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		list.get().getWindow().getDecorView().findViewById(R.id.scan).performClick();
		scan(list, "8590000000503");
		assertEquals(cz.quatano.android.dtest.fragment.dangerproducts.ProductDetailFragment.class,
				result(list.get(), "Autíčko Rally").getClass());
		// Scanning from the danger list must restrict the server's search to danger products.
		assertTrue(TestServer.received("findProductsByBarCode").contains("\"dangerProductsOnly\":true"));
	}

	/** The message of the error dialog the search dialog leaves on the activity. */
	private static String error(FragmentActivity activity) {
		// The dialog is added after its request fails, so this waits for it.
		Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
		DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
		String message = shadowOf((AlertDialog) error.getDialog()).getMessage().toString();
		// Dismissed so that a later call in the same test waits for a new dialog instead of
		// finding this one.
		error.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void unknownCodeShowsTheServersMessageAndNoAnswerAConnectionError() throws Exception {
		ActivityController<DashboardActivity> dashboard = dashboardScan();
		scan(dashboard, "4006381333931");
		// The server's own message for an unknown code is shown unchanged, and nothing is started.
		assertEquals("Produkt nebyl nalezen", error(dashboard.get()));
		assertNull(shadowOf(dashboard.get()).getNextStartedActivity());
		assertNull("the error answer stores no subcategory", dashboard.get().getHelper().getSubCategoryDao().queryForId(0));

		TestServer.stop();
		// Shows the dialog directly with a query, without the scanner, while the server is
		// stopped.
		new BarcodeSearchDialog().setQuery("8590000010106").show(dashboard.get().getSupportFragmentManager(), "barcodeResult");
		assertEquals(dashboard.get().getString(R.string.connection_error), error(dashboard.get()));
		assertNull(shadowOf(dashboard.get()).getNextStartedActivity());
	}

	@Test
	public void deniedCameraReturnsToTheDashboardWithNothingShown() throws Exception {
		ActivityController<DashboardActivity> dashboard = dashboardScan();
		// A null code means the camera was denied: no search dialog is added and no result screen
		// is started.
		scan(dashboard, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dashboard.get().getSupportFragmentManager().findFragmentByTag("barcodeResult"));
		assertNull(shadowOf(dashboard.get()).getNextStartedActivity());
	}
}
