package cz.quatano.android.dtest.fragment.settings;

import cz.quatano.android.dtest.fragment.base.BaseFragment;

/**
 * Region, push notifications, login and app information. Skeleton: the settings issue fills it.
 */
public class Settings extends BaseFragment {
}
