/*
 * Exercises the library's custom views inside a Robolectric activity. It covers EmanInfo's logo,
 * version line and browser intent; TableView rows and dividers styled from an AttributeSet;
 * CheckBoxLayout toggling its box; EllipsizingTextView cutting text once drawn; and
 * BaseExpandableLinearLayout expanding groups and reporting taps. Helpers read a TextView's text
 * by id, drain the main looper, and draw a view onto a 200×400 bitmap. The ellipsizing test
 * depends on that drawing to change the text.
 */
package cz.quatano.android.lib.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cz.quatano.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emanInfoShowsLogoAndVersionAndOpensTheCompanySiteOnLogoTap() {
		EmanInfo info = new EmanInfo(activity);
		ImageView logo = info.findViewById(R.id.imgLogoEman);
		assertEquals(R.drawable.logo_eman_blue, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.version) + " 1.0 (1)", text(info, R.id.version));
		logo.performClick();
		// Robolectric records the started intent rather than opening a browser, so the action and
		// URL can be checked.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.eman_url), browser.getDataString());

		// The white variant uses the same logo id with a different drawable.
		ImageView white = new EmanInfoWhite(activity).findViewById(R.id.imgLogoEman);
		assertEquals(R.drawable.logo_eman_white, shadowOf(white.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tableViewShowsRowsStyledFromXmlAttributes() {
		TableView table = new TableView(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textSize, "20sp")
				.addAttribute(android.R.attr.divider, "@color/text_grey")
				.addAttribute(android.R.attr.dividerPadding, "8dip").build());
		boolean[] clicked = {false};
		table.addRow("Price", "120 Kč");
		table.addRow("Paid", TableView.Confirmation.YES);
		table.addRow("Sent", TableView.Confirmation.NO);
		table.addRow("Shop", "Open", v -> clicked[0] = true);
		activity.setContentView(table);

		// four rows with a divider between each two
		assertEquals(7, table.getChildCount());
		assertEquals("Price", text(table.getChildAt(0), R.id.name));
		assertEquals("120 Kč", text(table.getChildAt(0), R.id.value));
		// The test's display scales 20sp to 20 px.
		assertEquals(20f, ((TextView) table.getChildAt(0).findViewById(R.id.value)).getTextSize(), 0.01f);
		// A Confirmation is shown as the yes or no string, not as text passed in.
		assertEquals(activity.getString(R.string.yes), text(table.getChildAt(2), R.id.value));
		assertEquals(activity.getString(R.string.no), text(table.getChildAt(4), R.id.value));
		View divider = table.getChildAt(1);
		assertEquals(activity.getColor(cz.quatano.android.dtest.R.color.text_grey),
				((ColorDrawable) divider.getBackground()).getColor());
		// A divider padding of 8dip becomes a top margin of 4, half the padding.
		assertEquals(4, ((LinearLayout.LayoutParams) divider.getLayoutParams()).topMargin);
		// Index 6 is the fourth row, the only one given a click listener.
		table.getChildAt(6).performClick();
		assertTrue(clicked[0]);

		TableView plain = new TableView(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.divider, "@color/text_grey").build());
		plain.addRow("Price", "120 Kč");
		plain.addRow("Shop", "Open");
		assertEquals("no divider padding set, none used", 0, ((LinearLayout.LayoutParams) plain.getChildAt(1).getLayoutParams()).topMargin);
	}

	@Test
	public void checkBoxLayoutTogglesItsBoxAndCallsAClickListenerSetBeforeAttach() {
		CheckBoxLayout layout = new CheckBoxLayout(activity);
		CheckBox box = new CheckBox(activity);
		box.setId(android.R.id.checkbox);
		layout.addView(box);
		int[] clicks = {0};
		// The listener is set before the layout is attached to a window, and it must still fire.
		layout.setOnClickListener(v -> clicks[0]++);
		activity.setContentView(layout);
		// One tap both checks the box and calls the listener exactly once.
		layout.performClick();
		assertTrue(box.isChecked());
		assertEquals(1, clicks[0]);
	}

	/**
	 * The idle before drawing runs pending layout. The idle after runs anything posted during the
	 * draw, before the test looks at the text.
	 */
	private static void draw(View view) {
		idle();
		view.draw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)));
		idle();
	}

	/**
	 * Native graphics gives real text measurement and line breaking, which decide where the text
	 * is cut.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ellipsizingTextViewCutsTextAfterMaxLines() {
		EllipsizingTextView view = new EllipsizingTextView(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "2").build());
		// The value starts as null, so a listener that never fired is told apart from one that
		// reported false.
		Boolean[] state = {null};
		view.addEllipsizeListener(e -> state[0] = e);
		String full = "word ".repeat(40).trim();
		view.setText(full);
		activity.setContentView(view, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		draw(view);
		String shown = view.getText().toString();
		assertEquals(Boolean.TRUE, state[0]);
		// The shown text is a prefix of the full text with "..." appended.
		assertTrue(shown, shown.endsWith("...") && full.startsWith(shown.substring(0, shown.length() - 3)));
		draw(view);
		// A second draw leaves the cut text within two lines.
		assertTrue(view.getLineCount() <= 2);

		// short words: the text left after dropping words is shorter than the line it was cut at
		view.setText("abc, de, f ".repeat(30).trim());
		draw(view);
		assertTrue(view.getText().toString().endsWith("..."));

		// A text that fits is left as it is, and the listener reports false.
		view.setText("Short text");
		draw(view);
		assertFalse(view.isEllipsized());
		assertEquals(Boolean.FALSE, state[0]);
		assertEquals("Short text", view.getText().toString());
	}

	@Test
	public void expandableLayoutTogglesGroupsAndReportsTaps() {
		// Two groups, where group g has g+1 children, so group 1 has two.
		BaseExpandableLinearLayout list = new BaseExpandableLinearLayout(activity) {
			public int getGroupCount() {
				return 2;
			}

			public int getChildCount(int groupPosition) {
				return groupPosition + 1;
			}

			public View getGroupView(View parent, int groupPosition) {
				return new TextView(activity);
			}

			public View getChildView(View parent, int groupPosition, int childPosition) {
				return new TextView(activity);
			}
		};
		// Holds expanded flag, group, child's group and child. Expanded is stored as 1 or −1, so 0
		// means no call.
		int[] events = new int[4];
		list.setOnGroupItemClickListener((v, expanded, g) -> {
			events[0] = expanded ? 1 : -1;
			events[1] = g;
		});
		list.setOnChildItemClickListener((v, g, c) -> {
			events[2] = g;
			events[3] = c;
		});
		activity.setContentView(list);
		idle();

		assertEquals(2, list.getChildCount());
		// Each group view holds its header at index 0 and its children's container at index 1.
		ViewGroup group = (ViewGroup) list.getChildAt(1);
		ViewGroup children = (ViewGroup) group.getChildAt(1);
		assertEquals(2, children.getChildCount());
		// Groups start collapsed.
		assertEquals(View.GONE, children.getVisibility());
		group.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, children.getVisibility());
		children.getChildAt(1).performClick();
		// The header tap expanded group 1, and the child tap reported child 1 of group 1.
		assertArrayEquals(new int[] {1, 1, 1, 1}, events);
		// Collapsing in code hides the container without a tap.
		list.collapseGroup(1);
		assertEquals(View.GONE, children.getVisibility());
	}
}
