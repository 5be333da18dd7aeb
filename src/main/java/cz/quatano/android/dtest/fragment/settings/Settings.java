package cz.quatano.android.dtest.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseActivity;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.firebase.FirebasePreferenceModel;
import cz.quatano.android.dtest.firebase.FirebasePreferences;
import cz.quatano.android.dtest.fragment.base.BaseFragment;

/**
 * Region, push notifications, login and app information. A region change clears the region's
 * cached lists and has its prices fetched again (Properties.setRegion); the push switch is stored and sent to the push registry;
 * logging out forgets the user and the receipts that came with the login, while the purchases made
 * on this device stay.
 */
public class Settings extends BaseFragment {

	public static final String TAG = "Settings";

	private TextView user;
	private Button login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dashboard_settings);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		RadioGroup region = (RadioGroup) view.findViewById(R.id.region);
		// Checked before the listener is set, so showing the stored region changes nothing.
		region.check("sk".equals(Properties.getRegion(getActivity())) ? R.id.regionSk : R.id.regionCz);
		region.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Properties.setRegion(getActivity(), checkedId == R.id.regionSk ? "sk" : "cz");
			}
		});

		CheckBox push = (CheckBox) view.findViewById(R.id.push);
		push.setChecked(new FirebasePreferences(getActivity()).getPreferenceModel().isFirebaseEnabled);
		push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FirebasePreferences preferences = new FirebasePreferences(getActivity());
				FirebasePreferenceModel model = preferences.getPreferenceModel().updateByIsEnabled(isChecked);
				preferences.setPreferenceModel(model);
				// The changed flag is marked as not uploaded, so this sends it with the token.
				BaseActivity.initFirebase(getActivity());
			}
		});

		user = (TextView) view.findViewById(R.id.user);
		login = (Button) view.findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Properties.isUser(getActivity())) {
					Properties.setUser(getActivity(), null);
					Receipt.deleteNonAndroid(getHelper());
					showUser();
				} else {
					startActivity(new Intent(getActivity(), BaseFragmentActivity.class).putExtra(
							BaseFragmentActivity.EXTRA_FRAGMENT_NAME, Login.class.getName()));
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also after coming back from the login screen.
		showUser();
	}

	private void showUser() {
		if (Properties.isUser(getActivity())) {
			user.setText(getString(R.string.settings_logged_in, Properties.getUser(getActivity()).getEmail()));
			login.setText(R.string.logout);
		} else {
			user.setText(R.string.settings_logged_out);
			login.setText(R.string.login);
		}
	}
}
