package cz.quatano.android.dtest.fragment.base;

/**
 * Lets a component consume a back press; returning false passes it on.
 */
public interface IBackPressedListener {
	/**
	 * 
	 * @return true if back pressed was handled, otherwise false
	 */
	boolean onBackPressed();
}
