/*
 * Base for wizard pages: it holds the page title and applies it to the activity only when the page
 * is selected. It also looks up the activity's next button and retries the lookup lazily if
 * onCreate found none.
 */
package cz.quatano.android.dtest.fragment.base;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseWizardActivity;

abstract public class BaseWizardFragment extends BaseFragment {
	public static final String TAG = "BaseWizardFragment";

	private Button btnNext;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		btnNext = (Button) getActivity().findViewById(R.id.btnNext);
		super.onCreate(savedInstanceState);
	}

	protected Button getBtnNext() {
		if (btnNext == null)
			if (getActivity() != null)
				btnNext = (Button) getActivity().findViewById(R.id.btnNext);
		return btnNext;
	}

	@Override
	public void setTitle(int resId) {
		setTitle(getResources().getString(resId));
	}

	@Override
	public void setTitle(String title) {
		Log.v(TAG, "Setting title");
		this.title = title;
		// Inside a wizard the title waits for onPageSelected; in any other activity it is applied
		// now.
		if (!(getActivity() instanceof BaseWizardActivity)) {
			Log.e(TAG, "NOT a wizard!!!");
			super.setTitle(title);
		}
	}

	public void onSaveFormFields() {
	}

	public void onPageSelected() {
		Log.v(TAG, "onPageSelected");
		if (title != null && getActivity() != null) {
			getActivity().setTitle(title);
		}
	}

}
