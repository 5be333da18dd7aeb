/*
 * Shows a screen whose button opens the app's market listing through Utils, and on every resume
 * moves on to the dashboard as soon as Properties reports that no update is needed.
 */
package cz.quatano.android.dtest.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.tools.Utils;

public class Update extends BaseFragment {

    public static final String TAG = "Update";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the layout's root parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.activity_update, null);
        view.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.openAppInMarket(getActivity());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs in onResume, not once at creation, so each return to this screen looks at
        // the update state again.
        if (!Properties.isUpdateNeeded(getActivity())) {
            Log.d(TAG, "update not needed");
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing DashboardActivity in the task forward and
            // clears the activities above it, instead of stacking a new one.
            startActivity(new Intent(getActivity(), DashboardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }
}
