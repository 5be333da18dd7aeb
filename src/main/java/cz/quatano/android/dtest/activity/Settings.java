/*
 * Shows the settings fragment in the base single-fragment container. The fully qualified name
 * tells that fragment apart from this activity of the same simple name.
 */
package cz.quatano.android.dtest.activity;

import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;

public class Settings extends BaseFragmentActivity {

    public static final String TAG = "Settings";

    @Override
    protected String getFragmentName() {
        return cz.quatano.android.dtest.fragment.settings.Settings.class.getName();
    }
}
