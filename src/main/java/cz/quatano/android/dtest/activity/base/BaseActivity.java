/*
 * Base for the app's activities. It reports each start and stop to the shared activity counter. It
 * finishes the activity whenever the global locale-change flag is set, and redirects to the update
 * screen when an update is required. On creation it enables the action bar Up button, starts the
 * Firebase token check, and sends any stored magazine request on a background thread. Subclasses
 * reach the database through getHelper, which lazily obtains an ORMLite helper that is released in
 * onDestroy. Subclasses also get navigation helpers such as goHome and click listeners that start
 * an intent.
 */
package cz.quatano.android.dtest.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.api.loader.RegisterFreeMagazineLoader;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.dtest.firebase.FirebasePreferenceModel;
import cz.quatano.android.dtest.firebase.FirebasePreferences;
import cz.quatano.android.dtest.firebase.SendFirebaseTokenToServerTask;
import cz.quatano.android.dtest.fragment.settings.Update;
import cz.quatano.android.lib.utils.UiUtils;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String TAG = "BaseActivity";
    /** the database helper object */
    private volatile DatabaseHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs first, so an activity created while the locale flag is set is finished at
        // once. finish only marks the activity for closing, so the rest of onCreate still runs.
        testLocaleChanged();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ImageView view = (ImageView) findViewById(android.R.id.home);
            if (view == null && view != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getLayoutParams());
                params.setMargins((int) UiUtils.dpToPixels(this, 5), 0, (int) UiUtils.dpToPixels(this, 15), 0);
                view.setLayoutParams(params);
            }
        }

        initFirebase(this);
        sendPendingRequests(this);
    }

    private void checkUpdate() {
        // The fragment-name extra shows whether this activity already hosts Update. Without that
        // check, the update screen would keep redirecting to itself.
        String fragmentType = getIntent().getStringExtra(BaseFragmentActivity.EXTRA_FRAGMENT_NAME);
        if (Properties.isUpdateNeeded(this) && (fragmentType == null || !fragmentType.equals(Update.class.getName()))) {
            // Starts a plain BaseFragmentActivity hosting Update and finishes this one, so while
            // an update is needed only the update screen remains.
            startActivity(new Intent(this, BaseFragmentActivity.class).putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_NAME,
                    Update.class.getName()));
            finish();
        }
    }

    @Override
    protected void onStart() {
        // Each start reported here is paired with the onActivityStop call in onStop, which also
        // passes whether the activity is finishing.
        DTestApp.activityCounter.onActivityStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        DTestApp.activityCounter.onActivityStop(isFinishing());
        super.onStop();
    }

    @Override
    protected void onResume() {
        testLocaleChanged();
        // The update check runs on every resume, so an update requirement that appears while the
        // app is open takes effect on the next return to any activity.
        checkUpdate();
        super.onResume();
    }

    /**
     * Reads the stored token state first, then asks Firebase for the current instance ID
     * asynchronously. The callback uploads the token when it differs from the stored one, or when
     * the last change was not confirmed as uploaded. Any exception while starting this is logged
     * and swallowed, so activity creation does not fail because of it.
     */
    public static void initFirebase(@NonNull final Context context) {
        try {
            final FirebasePreferenceModel preferenceModel = new FirebasePreferences(context).getPreferenceModel();

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.e(BaseActivity.TAG, "firebase token was not retrieved");
                        return;
                    }
                    // Get new Instance ID token
                    String newToken = task.getResult().getToken();

                    // Upload if the token changed or the last change was not uploaded
                    if (!TextUtils.equals(preferenceModel.token, newToken) || !preferenceModel.wasChangeUploadedToServer) {
                        new SendFirebaseTokenToServerTask(context).callServer(newToken);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Entry point for deferred requests; it only forwards to sendMagazineRequest.
     */
    public static void sendPendingRequests(Context context) {
        sendMagazineRequest(context);
    }

    public static void sendMagazineRequest(final Context ctx) {
        // A stored magazine request is the only trigger. loadInBackground runs synchronously, so
        // it is called on a new plain thread, and nothing waits for or reads its result.
        if (Properties.getMagazineRequest(ctx) != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Log.d(TAG, "starting magazine task");
                    new RegisterFreeMagazineLoader(ctx).loadInBackground();
                }
            };
            thread.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back, so subclass back handling, such as popping fragments or closing
        // search, also applies to Up.
        switch (item.getItemId()) {
        case android.R.id.home :
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Obtains a new helper when none was fetched yet or the current one has been closed. Each
     * fetch takes a reference from OpenHelperManager, which releaseHelper hands back.
     */
    public DatabaseHelper getHelper() {
        if (helper == null || !helper.isOpen()) {
            helper = getHelperInternal(this);
        }
        return helper;
    }

    /**
     * Subclasses may override this to supply the helper another way. The default takes the shared
     * DatabaseHelper from OpenHelperManager.
     */
    protected DatabaseHelper getHelperInternal(android.content.Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    /**
     * Releases only if a helper was obtained, then clears the field so a later getHelper fetches
     * again.
     */
    protected void releaseHelper() {
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    protected void goHome() {
        // CLEAR_TOP brings back an existing dashboard by removing the activities above it. finish
        // also closes this activity when no dashboard was on the stack.
        Intent i = new Intent(this, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @SuppressWarnings("unused")
    protected void setOnclickListener(int id, final Intent intent) {
        setOnclickListener(findViewById(id), intent);
    }

    @SuppressWarnings("WeakerAccess")
    protected void setOnclickListener(View v, final Intent intent) {
        // The same intent object is started on every click.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onRestart() {
        // Restart and configuration changes repeat the locale check, so activities returning from
        // the background also close after a locale change.
        testLocaleChanged();
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        testLocaleChanged();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * DTestApp.localeChanged is a global flag, checked at create, restart, resume and
     * configuration change. This method never clears it; it only delegates to onLocaleChanged.
     */
    private void testLocaleChanged() {
        if (DTestApp.localeChanged) {
            onLocaleChanged();
        }
    }

    /**
     * The default reaction is to finish; subclasses can override it.
     */
    protected void onLocaleChanged() {
        Log.i("restart", "restart");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released after super.onDestroy, so fragments torn down during
        // super.onDestroy can still reach it.
        releaseHelper();
        System.gc();
    }
}
