package cz.quatano.android.dtest.fragment.settings;

import cz.quatano.android.dtest.fragment.base.BaseFragment;

/**
 * Logs the user in with e-mail and password. Skeleton: the login issue fills it.
 */
public class Login extends BaseFragment {
}
