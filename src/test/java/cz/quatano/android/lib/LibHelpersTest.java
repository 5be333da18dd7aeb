/*
 * Exercises several library helpers under Robolectric, each against an activity created through
 * its lifecycle with setup(). The tests cover the alphabet index of IndexedArrayAdapter, the date
 * and time picker factories writing into an EditText, SortedArrayList's ordered insertion,
 * ResourceReader turning a raw resource into a map, and RotationAsyncTask handing its result to
 * whichever activity is attached when it finishes. Picker dialogs are confirmed through one helper
 * that clicks the positive button and then drains the main looper, so that work posted by the
 * click has run before the fields are read.
 */
package cz.quatano.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import cz.quatano.android.dtest.testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class LibHelpersTest {

	/**
	 * JUnit makes a new test instance for every test method, so each test gets its own freshly
	 * resumed activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void indexedAdapterFilesAccentedNamesUnderTheirUnaccentedLetter() {
		// The list is handed over empty and filled afterwards, so the sections checked below must
		// come from the notifyDataSetChanged call, not the constructor.
		List<String> names = new ArrayList<String>();
		IndexedArrayAdapter<String> adapter = new IndexedArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, names);
		// sorted by unaccented name, as the app's entities compare
		names.addAll(Arrays.asList("Adam", "Čeněk", "Chrudoš", "David", "Šárka", "Štěpán", "Tomáš", "Žofie"));
		adapter.notifyDataSetChanged();

		// Positions run 0 Adam, 1 Čeněk, 2 Chrudoš, 3 David, 4 Šárka, 5 Štěpán, 6 Tomáš, 7 Žofie.
		// Chrudoš at 2 falls in section 1 (C) with Čeněk, not a section of its own; Štěpán at 5
		// falls in section 3 (S); and section 3 begins at Šárka, position 4.
		assertArrayEquals(new Object[] {"A", "C", "D", "S", "T", "Z"}, adapter.getSections());
		assertEquals(1, adapter.getSectionForPosition(2));
		assertEquals(3, adapter.getSectionForPosition(5));
		assertEquals(4, adapter.getPositionForSection(3));

		// built with its items, and an item with no text starts no section
		IndexedArrayAdapter<String> given = new IndexedArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("", "Adam", "Bára")));
		// Sections already exist before any notify: A starts at position 1 and B (section 1) at
		// position 2, while the empty string at position 0 adds nothing.
		assertEquals(2, given.getPositionForSection(1));
		// Recomputing on notify gives the same two sections.
		given.notifyDataSetChanged();
		assertArrayEquals(new Object[] {"A", "B"}, given.getSections());
	}

	/**
	 * Clicking alone is not enough, because the tests read the EditText only after the main looper
	 * has been idled.
	 */
	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickersWriteThePickedDateAndTime() {
		EditText date = new EditText(activity);
		date.setText("24.12.2023");
		// Creating the factory leaves the field's existing text untouched.
		DatePickerFactory dates = new DatePickerFactory(activity, date);
		assertEquals("24.12.2023", date.getText().toString());
		Calendar stored = Calendar.getInstance();
		stored.set(2024, Calendar.MARCH, 5);
		DatePickerDialog dateDialog = (DatePickerDialog) dates.getDialog(stored);
		dateDialog.show();
		assertEquals(Calendar.MARCH, dateDialog.getDatePicker().getMonth());
		dateDialog.updateDate(2024, Calendar.JANUARY, 9);
		confirm(dateDialog);
		// Day and month are zero-padded and joined by dots: 9 January 2024 becomes "09.01.2024".
		assertEquals("09.01.2024", date.getText().toString());

		EditText time = new EditText(activity);
		TimePickerDialog timeDialog = (TimePickerDialog) new TimePickerFactory(activity, time).getDialog();
		timeDialog.show();
		// Hours and minutes are zero-padded: 7 and 5 give "07:05".
		timeDialog.updateTime(7, 5);
		confirm(timeDialog);
		assertEquals("07:05", time.getText().toString());
	}

	@Test
	public void sortedListKeepsOrderAndPutsEqualItemsAfterEarlierOnes() {
		// Ordering is by length alone, so any two strings of the same length compare as equal.
		SortedArrayList<String> list = new SortedArrayList<String>(Comparator.comparingInt(String::length));
		for (String s : new String[] {"ccc", "a", "bb", "dd", "e"}) {
			list.insertSorted(s);
		}
		// Trace: ccc; a goes first; bb lands between a and ccc; dd equals bb and goes after it; e
		// equals a and goes after it, before bb.
		assertEquals(Arrays.asList("a", "e", "bb", "dd", "ccc"), list);
	}

	@Test
	public void resourceReaderMapsNumberedLinesOfARawResource() {
		// The wrapper's Resources returns the same fixed text for any raw resource id, so id 1
		// needs no real resource.
		Context context = new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				Resources res = activity.getResources();
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new ByteArrayInputStream("1 Zdraví\n2 Dvě slova\nheader\nx y\n".getBytes());
					}
				};
			}
		};
		// Only lines that begin with a number and a space are kept. The value is the rest of the
		// line, spaces included ("Dvě slova"). "header" and "x y" leave no entry.
		assertEquals(Map.of(1, "Zdraví", 2, "Dvě slova"), ResourceReader.getMap(context, 1));
	}

	/**
	 * The task's attached activity is a String here. doInBackground waits on the latch, so it
	 * cannot finish before the test has rearranged attachments.
	 */
	static class Task extends RotationAsyncTask<Void, Void, Void, String> {
		final CountDownLatch go = new CountDownLatch(1);
		final List<String> posted = new ArrayList<String>();

		Task() {
			super("first activity");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				go.await();
			} catch (InterruptedException e) {
				// doInBackground cannot throw a checked exception, so the interruption is wrapped
				// in an unchecked one.
				throw new RuntimeException(e);
			}
			return null;
		}

		@Override
		protected void postExecute() {
			// Records the activity attached at the moment postExecute runs.
			posted.add(getActivitity());
		}
	}

	@Test
	public void rotatedTaskReportsToTheNewActivityAndADetachedOneToNone() {
		Task rotated = new Task();
		Task left = new Task();
		// The thread pool lets both tasks wait on their latches at the same time instead of
		// queueing one behind the other.
		rotated.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		left.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		rotated.detach();
		rotated.attach("second activity");
		left.detach();
		rotated.go.countDown();
		left.go.countDown();
		// Blocks until both tasks report FINISHED, after which their posted lists are final.
		Wait.until(() -> rotated.getStatus() == AsyncTask.Status.FINISHED && left.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(List.of("second activity"), rotated.posted);
		// A task detached and never reattached adds nothing to its list.
		assertEquals(List.of(), left.posted);
	}
}
