/*
 * Shows QuickActionCustomContentLayout popups against anchors in opposite corners of the screen.
 * For each popup it checks where the popup opens, which arrow it shows and which animation style
 * it uses. A subclass supplies a tagged TextView as content, so the test can find that content
 * inside the popup. Helpers read the popup's y from its decor view's window layout params and
 * compare it with the anchor's on-screen y. The test reads the popup's window, contentView,
 * arrowUp, arrowDown and rootView fields directly.
 */
package cz.quatano.android.lib.customlayoutquickaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.quatano.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class QuickActionCustomContentLayoutTest {

	/**
	 * The "share" tag lets the test locate this content in the popup and check that its parent is
	 * contentView.
	 */
	private static QuickActionCustomContentLayout popup(Activity activity) {
		return new QuickActionCustomContentLayout(activity) {
			@Override
			public View getContent() {
				View share = new TextView(context);
				share.setTag("share");
				return share;
			}
		};
	}

	/**
	 * Resolves the style's windowEnterAnimation and returns that resource's entry name, so the
	 * animation is checked by name rather than by id.
	 */
	private static String enterAnimation(Activity activity, int style) {
		TypedArray a = activity.obtainStyledAttributes(style, new int[] {android.R.attr.windowEnterAnimation});
		return activity.getResources().getResourceEntryName(a.getResourceId(0, 0));
	}

	/**
	 * Returns {popup window y, anchor screen y}. The popup's position is read from its decor
	 * view's WindowManager.LayoutParams.
	 */
	private static int[] popupAndAnchorY(QuickActionCustomContentLayout popup, View anchor) {
		int[] anchorXy = new int[2];
		anchor.getLocationOnScreen(anchorXy);
		View decor = popup.window.getContentView().getRootView();
		return new int[] {((WindowManager.LayoutParams) decor.getLayoutParams()).y, anchorXy[1]};
	}

	@Test
	public void opensBelowATopAnchorAndAboveABottomOneWithThePinnedAnimations() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		Button top = new Button(activity);
		Button bottom = new Button(activity);
		// Each button is 100×50. One sits top-left and one bottom-right, giving one anchor for
		// each placement.
		root.addView(top, new FrameLayout.LayoutParams(100, 50, Gravity.TOP | Gravity.LEFT));
		root.addView(bottom, new FrameLayout.LayoutParams(100, 50, Gravity.BOTTOM | Gravity.RIGHT));
		activity.setContentView(root);
		// Idling lets layout run, so the anchors have screen positions and heights before a popup
		// is shown.
		shadowOf(Looper.getMainLooper()).idle();

		QuickActionCustomContentLayout below = popup(activity);
		below.show(top);
		assertTrue(below.window.isShowing());
		int[] y = popupAndAnchorY(below, top);
		// The popup's top equals the anchor's bottom: the anchor's y plus its height of 50.
		assertEquals(y[1] + top.getHeight(), y[0]);
		assertEquals(below.contentView, below.window.getContentView().findViewWithTag("share").getParent());
		assertEquals(View.VISIBLE, below.arrowUp.getVisibility());
		assertEquals(View.INVISIBLE, below.arrowDown.getVisibility());
		assertEquals(R.style.Animations_PopDownMenu_Left, below.window.getAnimationStyle());
		assertEquals("grow_from_topleft_to_bottomright", enterAnimation(activity, R.style.Animations_PopDownMenu_Left));
		below.dismiss();

		QuickActionCustomContentLayout above = popup(activity);
		above.show(bottom);
		assertTrue(above.window.isShowing());
		y = popupAndAnchorY(above, bottom);
		// The popup's bottom, its y plus its measured height, is no lower than the bottom anchor's
		// top.
		assertTrue(y[0] + above.rootView.getMeasuredHeight() <= y[1]);
		assertEquals(View.VISIBLE, above.arrowDown.getVisibility());
		assertEquals(View.INVISIBLE, above.arrowUp.getVisibility());
		assertEquals(R.style.Animations_PopUpMenu_Right, above.window.getAnimationStyle());
		assertEquals("grow_from_bottomright_to_topleft", enterAnimation(activity, R.style.Animations_PopUpMenu_Right));
	}
}
