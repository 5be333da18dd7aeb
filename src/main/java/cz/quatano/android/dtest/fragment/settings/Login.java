/*
 * Logs in from the two text fields: login() checks the e-mail and password, builds the User, and
 * starts the LOGIN loader, which onCreateLoader turns into a LoginLoader for that user.
 * onLoadFinished hides the progress again and either shows a dialog or stores the user and closes
 * the screen. The user field must be set before the loader is restarted, because onCreateLoader
 * reads it then.
 */
package cz.quatano.android.dtest.fragment.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.LoginLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.tools.SimpleAlertDialog;
import cz.quatano.android.lib.utils.StringUtils;

/**
 * Logs the user in with e-mail and password. LoginLoader stores the receipts the server returns;
 * on success the user is kept in Properties and the host activity finishes with RESULT_OK.
 */
public class Login extends BaseFragment implements LoaderManager.LoaderCallbacks<LoginLoader.Response> {

	public static final String TAG = "Login";

	private EditText email;
	private EditText password;
	private View login;
	private View progressBar;
	/**
	 * Built by login() for each attempt; the loader sends it, and on success this same object is
	 * stored as the logged-in user.
	 */
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.login);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		email = (EditText) view.findViewById(R.id.email);
		password = (EditText) view.findViewById(R.id.password);
		progressBar = view.findViewById(R.id.progressBar);
		login = view.findViewById(R.id.login);
		// The e-mail last typed in the subscription wizard, so a new subscriber only adds the password.
		fillIfNotNull(email, Properties.getEmail(getActivity()));
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
		return view;
	}

	private void login() {
		// The e-mail is trimmed before it is validated and stored, while the password is kept
		// exactly as typed and only has to be non-empty.
		String mail = email.getText().toString().trim();
		if (!StringUtils.validateEmail(mail)) {
			showMessage(getString(R.string.wrong_email));
		} else if (password.getText().length() == 0) {
			showMessage(getString(R.string.no_password));
		} else {
			user = new User(mail, password.getText().toString());
			setProgress(true);
			// restartLoader drops any earlier login load, and forceLoad makes the new one send the
			// request at once.
			getLoaderManager().restartLoader(Loaders.LOGIN, null, this).forceLoad();
		}
	}

	private void setProgress(boolean running) {
		progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
		// Disabling the button while the request runs keeps a second tap from starting another
		// login.
		login.setEnabled(!running);
	}

	private void showMessage(String message) {
		new SimpleAlertDialog().setMessage(message).show(getFragmentManager(), "loginMessage");
	}

	@Override
	public Loader<LoginLoader.Response> onCreateLoader(int id, Bundle args) {
		return new LoginLoader(getActivity(), user);
	}

	@Override
	public void onLoadFinished(Loader<LoginLoader.Response> loader, LoginLoader.Response result) {
		setProgress(false);
		// A null response means the server could not be reached; an error response shows the
		// server's message, or login_error when it sent none.
		if (result == null) {
			showMessage(getString(R.string.connection_error));
		} else if (result.isError()) {
			showMessage(result.message != null ? result.message : getString(R.string.login_error));
		} else {
			Properties.setUser(getActivity(), user);
			getActivity().setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<LoginLoader.Response> loader) {
	}
}
