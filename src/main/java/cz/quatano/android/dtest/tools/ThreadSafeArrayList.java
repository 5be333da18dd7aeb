package cz.quatano.android.dtest.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ArrayList whose element operations that the app uses are synchronized on the list, so a list can
 * be filled on one thread while another reads or drains it. Iterating is not guarded; readers go by index.
 */
public class ThreadSafeArrayList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public ThreadSafeArrayList() {
		super();
	}

	/**
	 * Replaces the tail of the list: drops every element from offset to the end and appends items,
	 * so afterwards items start at offset (or at the old end, if the list was shorter).
	 */
	public synchronized void removeAndAddNew(int offset, List<T> items) {
		if (offset < size()) {
			removeRange(offset, size());
		}
		addAll(items);
	}

	@Override
	public synchronized boolean add(T object) {
		return super.add(object);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends T> collection) {
		return super.addAll(collection);
	}

	@Override
	public synchronized T get(int index) {
		return super.get(index);
	}

	@Override
	public synchronized T remove(int index) {
		return super.remove(index);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized int size() {
		return super.size();
	}

	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}
}
