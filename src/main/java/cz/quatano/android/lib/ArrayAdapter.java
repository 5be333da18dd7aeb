package cz.quatano.android.lib;

import android.content.Context;

import java.util.List;

/**
 * {@link android.widget.ArrayAdapter} that lets subclasses reach the list it shows through
 * {@link #mObjects}. The list is not copied: callers change their own list and then call
 * {@link #notifyDataSetChanged()}.
 * <p>
 * The default {@link #getView} shows {@code getItem(position).toString()} in the view with id
 * {@code android.R.id.text1}, which may be the root of the layout or any view inside it.
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

	/**
	 * The same list instance that was passed to the constructor.
	 */
	protected List<T> mObjects;

	public ArrayAdapter(Context context, int resource, List<T> objects) {
		// findViewById also matches the view it is called on, so text1 is found both as the
		// root TextView and deeper in the layout.
		super(context, resource, android.R.id.text1, objects);
		mObjects = objects;
	}
}
