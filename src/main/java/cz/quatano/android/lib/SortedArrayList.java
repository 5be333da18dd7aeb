/*
 * An ArrayList that keeps its order through insertSorted, provided the list was already sorted by
 * the comparator.
 */
package cz.quatano.android.lib;

import java.util.ArrayList;
import java.util.Comparator;

public class SortedArrayList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 4887319141398644437L;
	private Comparator<T> comparator;

	public SortedArrayList(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	public void setComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	public void insertSorted(T value) {
		add(value);
		int k = this.size() - 1;

		// Moves the new value left past larger items; equal items stay ahead of it. Inserting 2
		// into [1,3,5] gives [1,2,3,5].
		while ((k > 0) && (comparator.compare(value, get(k - 1)) < 0)) {
			T temp = get(k);
			this.set(k, this.get(k - 1));
			this.set(k - 1, temp);
			k--;
		}
	}

}
