/*
 * Hosts one fragment at a time in a container with id R.id.content. onCreate builds that container
 * through onCreateView and takes the fragment class from getFragmentName, which by default is the
 * "fragment" intent extra. It creates the fragment through instantiateFragment and adds it only
 * when no fragment with that tag exists, so a recreated activity keeps the restored one. Later
 * screens are swapped in with replaceFragment. Back is first offered to the current fragment if it
 * implements IFragment.
 */
package cz.quatano.android.dtest.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.fragment.base.IFragment;

public class BaseFragmentActivity extends BaseActivity {

    public static final String TAG = "BaseFragmentActivity";

    public static final String EXTRA_FRAGMENT_NAME = "fragment";

    /**
     * Both the default FrameLayout and any subclass layout must carry this id, because
     * getCurrentFragment and every transaction here target it.
     */
    public static final int CONTENT_VIEW_ID = R.id.content;

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(CONTENT_VIEW_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(onCreateView());

        String fragmentName = getFragmentName();
        // With no fragment name there is nothing to show, so the activity closes.
        if (fragmentName == null) {
            finish();
        } else if (getSupportFragmentManager().findFragmentByTag(fragmentName) == null) {
            Fragment fragment = instantiateFragment(fragmentName);
            // The tag is the class name, which matches the findFragmentByTag check above after
            // recreation. This first fragment is not on the back stack.
            getSupportFragmentManager().beginTransaction().add(CONTENT_VIEW_ID, fragment, fragment.getClass().getName())
                    .commit();
        }
    }

    /**
     * Subclasses override this to inflate their own layout, which must contain a view with
     * CONTENT_VIEW_ID.
     */
    protected View onCreateView() {
        FrameLayout view = new FrameLayout(this);
        view.setId(CONTENT_VIEW_ID);
        return view;
    }

    /**
     * Hook for configuring the fragment before it is added; the product detail activities use it
     * to set the product.
     */
    protected Fragment instantiateFragment(String fragmentName) {
        return Fragment.instantiate(this, fragmentName);
    }

    protected String getFragmentName() {
        return getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
    }

    /**
     * Pushes the replaced state onto the back stack under the new fragment's class name.
     */
    public void replaceFragment(Fragment fragment) {
        replaceFragment(fragment, fragment.getClass().getName(), true, null);
    }

    public void replaceFragment(Fragment fragment, boolean keepOnBackStack) {
        replaceFragment(fragment, fragment.getClass().getName(), keepOnBackStack, null);
    }

    public void replaceFragment(Fragment fragment, String backStackName) {
        replaceFragment(fragment, backStackName, true, null);
    }

    /**
     * Pops every back-stack entry, which leaves the fragment added in onCreate.
     */
    public void clearBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * When clearBackToFragment is given, that named entry and every entry above it are popped
     * first. For example, stack A,B,C with "B" leaves only A's state before the new fragment
     * replaces the current one. Both operations are queued in order, so the pop runs before the
     * commit. With keepOnBackStack false, Back does not return to the replaced fragment.
     */
    public void replaceFragment(Fragment fragment, String backStackName, boolean keepOnBackStack, String clearBackToFragment) {
        if (clearBackToFragment != null) {
            getSupportFragmentManager().popBackStack(clearBackToFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                .replace(CONTENT_VIEW_ID, fragment, fragment.getClass().getName());
        if (keepOnBackStack) {
            fragmentTransaction.addToBackStack(backStackName);
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
    }

    @Override
    public void onBackPressed() {
        try {
            Fragment fragment = getCurrentFragment();
            // The current fragment returns true to consume Back; in every other case default
            // handling runs. Exceptions from either path are printed and ignored, so a failing
            // back press does not crash.
            if (fragment == null || !(fragment instanceof IFragment) || !((IFragment) fragment).onBackPressed()) {
                super.onBackPressed();
            } else {
                Log.d(TAG, "onBackPressed consumed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
