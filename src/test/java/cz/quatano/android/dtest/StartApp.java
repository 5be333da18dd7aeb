/*
 * Runs the app's launcher screen under Robolectric against the local test server and prints what
 * it shows. An InAppBillingService instance answers the billing bind. The launcher activity is
 * found through the package manager instead of being named. The main looper is drained for a while
 * so loads can finish. Then the visible texts are printed, and the window is drawn into
 * target/screenshot.png with any showing dialog centred on top. The server is stopped in the
 * finally block even when a step throws.
 */
package cz.quatano.android.dtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cz.quatano.android.dtest.testing.TestServer;

/**
 * The README's start command: starts the stub server, then the manifest's launcher activity on Robolectric,
 * prints the texts on screen and writes target/screenshot.png. Run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestServer.start();
		// the device's Play billing service: the stand-in, for a user who has paid nothing
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				new InAppBillingService(RuntimeEnvironment.getApplication()));
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// get(0) takes the first match, so a manifest with no launcher activity makes this
			// throw IndexOutOfBoundsException.
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
			Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
					.setup().get();
			// Twenty rounds of idling plus a 100 ms sleep give background work about two seconds
			// to post its results to the main thread.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}

			View window = activity.getWindow().getDecorView();
			System.out.println("== " + activity.getTitle());
			printTexts(window);
			Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			window.draw(canvas);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View dialogView = dialog.getWindow().getDecorView();
				System.out.println("== dialog");
				printTexts(dialogView);
				// Centres the dialog: on a 400-pixel-wide screen a 300-pixel-wide dialog shifts
				// the canvas right by (400 - 300) / 2 = 50 pixels.
				canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
			}
			File png = new File("target/screenshot.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality value of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== screenshot: " + png.getAbsolutePath());
		} finally {
			TestServer.stop();
		}
	}

	/**
	 * Prints non-empty texts depth-first in child order; a view that is not VISIBLE skips its
	 * whole subtree, because the check comes before the recursion.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
