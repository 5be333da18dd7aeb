/*
 * Contract for fragments that report whether they handled a back press.
 */
package cz.quatano.android.dtest.fragment.base;

public interface IFragment {
	public boolean onBackPressed();
}
