package cz.quatano.android.lib;

import android.content.Context;
import android.util.Log;
import android.widget.SectionIndexer;

import cz.quatano.android.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Section index built from each item's upper-cased, unaccented first letter, in the order the
 * letters first appear.
 */
public class IndexedArrayAdapter<T> extends ArrayAdapter<T> implements SectionIndexer{

	private static final String TAG = "IndexedArrayAdapter";

	HashMap<String, Integer> alphaIndexer;
	@Override
	public void notifyDataSetChanged() {
		Log.d(TAG, "init");
		init();
		super.notifyDataSetChanged();
	}

	private void init() {
		// Built by the constructor and rebuilt on every notifyDataSetChanged. An empty list keeps
		// the previous sections, and they are null until a build with items.
		alphaIndexer.clear();
		int size = mObjects.size();
		List<String> sectionsList = new ArrayList<String>();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				// An item with no text has no first letter, so it starts no section.
				if (mObjects.get(i).toString().isEmpty()) {
					continue;
				}
				String firstLetter = StringUtils.unAccent(mObjects.get(i).toString().substring(0, 1).toUpperCase());
				// first letter of the item; add it as a section if it is
				// not there already
				if (!alphaIndexer.containsKey(firstLetter)) {
					// Records the first position where each letter appears.
					alphaIndexer.put(firstLetter, i);
					sectionsList.add(firstLetter);
				}
			}
			sections = sectionsList.toArray(new String[sectionsList.size()]);
		}
	}

	String[] sections;

	public IndexedArrayAdapter(Context context, int resource,
			List<T> objects) {
		super(context, resource, objects);
		alphaIndexer = new HashMap<String, Integer>();
		init();
	}

	@Override
	public int getPositionForSection(int section) {
		// A section outside the range gives -1.
		if (section >= 0 && section < sections.length) {
			return alphaIndexer.get(sections[section]);
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// An item with no text has no letter of its own; it counts to the first section.
		if (mObjects.get(position).toString().isEmpty()) {
			return 0;
		}
		String firstLetter = StringUtils.unAccent(mObjects.get(position).toString().substring(0, 1).toUpperCase());
		// Binary search needs sections in sorted order, so items must already be sorted by first
		// letter.
		return Arrays.binarySearch(sections, firstLetter);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

}
