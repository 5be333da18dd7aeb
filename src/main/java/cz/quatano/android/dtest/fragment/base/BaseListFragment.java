/*
 * List-fragment counterpart of BaseFragment, with the same empty arguments bundle, title handling
 * and back-press answer. It adds a helper that turns the loading list into a connection-error
 * message.
 */
package cz.quatano.android.dtest.fragment.base;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseActivity;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.db.DatabaseHelper;

public class BaseListFragment extends ListFragment implements IFragment {

    public static final String TAG = "BaseListFragment";

    public static final String EXTRA_ID = "id";

    private String title;

    public BaseListFragment() {
        super();
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    public DatabaseHelper getHelper() {
        if (getActivity() == null) {
            // Without an attached activity, the helper comes from ORMLite's OpenHelperManager with
            // the application instance as context. This lets it be reached before attachment or
            // after detachment.
            return OpenHelperManager.getHelper(DTestApp.instance, DatabaseHelper.class);
        } else {
            return ((BaseActivity) getActivity()).getHelper();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (getActivity() != null) {
            // The title is stored as well as applied, so a title set before attachment is shown by
            // onActivityCreated.
            getActivity().setTitle(title);
        }
    }

    public void setTitle(int resource) {
        setTitle(getResources().getString(resource));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (title != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Ends the progress of a load that the empty list waited for and that brought nothing: the
     * list shows itself with the connection error as its empty text.
     */
    protected void showConnectionError() {
        setListShown(true);
        setEmptyText(getString(R.string.connection_error));
    }

    protected BaseFragmentActivity getBaseActivity() {
        return (BaseFragmentActivity) getActivity();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
