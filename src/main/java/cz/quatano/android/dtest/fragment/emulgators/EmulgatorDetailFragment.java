/*
 * Shows one emulgator: a header from the basic Emulgator row, and an HTML body from the
 * EmulgatorDetail subtype. The entity sits in the emulgator field; if that is empty, it is read
 * from the local database by the "id" argument. onActivityCreated starts a forced load and at once
 * shows what the database holds. When the load returns a detail, the field is replaced, the view
 * is refilled and EmulgatorList is told of new data; otherwise an offline or error message is
 * shown if nothing is shown yet. The share action exists only while a detail is at hand, and the
 * menu is rebuilt after every load.
 */
package cz.quatano.android.dtest.fragment.emulgators;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.Emulgator;
import cz.quatano.android.dtest.api.entity.EmulgatorDetail;
import cz.quatano.android.dtest.api.loader.EmulgatorDetailLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.lib.utils.Utils;

import java.sql.SQLException;

/**
 * Emulgator detail fragment implementation.
 */
public class EmulgatorDetailFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<EmulgatorDetail> {


    public static final String TAG = "EmulgatorDetailFragment";

    private WebView text;
    private TextView title;
    private View progressBar;
    private TextView offlineView;
    private TextView alias;
    private TextView groups;
    private TextView aliasLabel;
    private TextView groupsLabel;
    private ImageView green;
    private ImageView warning;
    /**
     * Holds either a plain Emulgator or, once one is found, an EmulgatorDetail; getEmulgatorDetail
     * swaps in the subtype.
     */
    private Emulgator emulgator;

    /**
     * Needs an arguments bundle set beforehand. The id is stored so getEmulgator can reload the
     * entity when the field is empty.
     */
    public EmulgatorDetailFragment setEmulgator(Emulgator emulgator) {
        this.emulgator = emulgator;
        getArguments().putInt("id", emulgator.getId());
        return this;
    }

    private EmulgatorDetail getEmulgatorDetail() {
        // When the field is not yet a detail, including when it is null, the detail table is
        // queried with the id from getEmulgator. A row found replaces the field. A missing row
        // returns null and leaves the field as it was, and an SQLException also returns null.
        if (!(emulgator instanceof EmulgatorDetail)) {
            try {
                EmulgatorDetail data = getHelper().getEmulgatorDetailDao().queryForId(getEmulgator().getId());
                if (data != null) {
                    emulgator = data;
                }
                return data;
            } catch (SQLException e) {
                return null;
            }
        }
        if (emulgator != null){
            Log.i(TAG,"EmulgatorDetail ID" + emulgator.getId());
            Log.i(TAG,"EmulgatorDetail alias" + emulgator.getAlias());
        }
        return (EmulgatorDetail) emulgator;
    }

    private Emulgator getEmulgator() {
        // Loaded lazily by the "id" argument; on SQLException it logs and returns null.
        if (emulgator == null) {
            try {
                emulgator = getHelper().getEmulgatorDao().queryForId(getArguments().getInt("id"));
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        if (emulgator != null){
            Log.i(TAG,"Emulgator ID" + emulgator.getId());
            Log.i(TAG,"Emulgator alias"+emulgator.getAlias());
        }

        return emulgator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps the emulgator field, and any detail already loaded, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // forceLoad starts a fetch even if the loader already exists. Meanwhile fillData shows
        // whatever the database already holds. The id must match onLoadFinished.
        getLoaderManager().initLoader(Loaders.EMULGATORS, null, this).forceLoad();
        fillData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_emulgator_detail, null);
        title = (TextView) root.findViewById(R.id.title);
        progressBar = root.findViewById(R.id.progressBar);
        offlineView = (TextView) root.findViewById(R.id.offline);
        alias = (TextView) root.findViewById(R.id.alias);
        groups = (TextView) root.findViewById(R.id.groups);
        aliasLabel = (TextView) root.findViewById(R.id.aliasLabel);
        groupsLabel = (TextView) root.findViewById(R.id.groupsLabel);
        text = (WebView) root.findViewById(R.id.text);
        // The WebView goes through setupSslWebView here, before fillData loads content into it.
        setupSslWebView(text);
        warning = (ImageView) root.findViewById(R.id.warning);
        green = (ImageView) root.findViewById(R.id.green);
        return root;
    }

    private void fillData() {

        // Headers come first, so the title and badges show even with no detail row. The text that
        // setHeaders hid then stays hidden, and the progress bar stays up.
        setHeaders();
        if (getEmulgatorDetail() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Wraps the detail text in minimal HTML with no body padding or margin and no paragraph
        // indent.
        String data = "<html><head><style type=\"text/css\">body {padding: 0; margin: 0;}" + "p {text-indent: 0em;}</style></head><body>" + getEmulgatorDetail().getText() + "</body></html>";
        loadDtestData(text, data);
        text.setVisibility(View.VISIBLE);
    }

    private void setHeaders() {
        Emulgator emulgator = getEmulgator();
        String titleString = emulgator.getCode() + " " + emulgator.getName();
        setTitle(titleString);
        fillIfNotNull(title, titleString);
        // Alias and its label are hidden together when the alias is null or only whitespace;
        // fillIfNotNull still runs afterwards.
        if (emulgator.getAlias() == null || emulgator.getAlias().trim().equals("")) {
            alias.setVisibility(View.GONE);
            aliasLabel.setVisibility(View.GONE);
        } else {
            alias.setVisibility(View.VISIBLE);
            aliasLabel.setVisibility(View.VISIBLE);
        }
        fillIfNotNull(alias, emulgator.getAlias());
        if (emulgator.getGroupsString() == null || emulgator.getGroupsString().trim().equals("")) {
            groups.setVisibility(View.GONE);
            groupsLabel.setVisibility(View.GONE);
        } else {
            groups.setVisibility(View.VISIBLE);
            groupsLabel.setVisibility(View.VISIBLE);
        }
        Log.d("id", "Groups: " + emulgator.getGroupsString()+", "+(emulgator instanceof EmulgatorDetail));
        fillIfNotNull(groups, emulgator.getGroupsString());

        // The warning badge takes priority: when both flags are set, only it shows.
        if (emulgator.isWarning()) {
            warning.setVisibility(View.VISIBLE);
            green.setVisibility(View.GONE);
        } else if (emulgator.isGreen()) {
            green.setVisibility(View.VISIBLE);
            warning.setVisibility(View.GONE);
        } else {
            green.setVisibility(View.GONE);
            warning.setVisibility(View.GONE);
        }
        // fillData shows the text again only after content has been loaded into it.
        text.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        // Share is added only once a detail exists. It sends getTextFacebook as the subject and
        // the URL as the body through a chooser.
        if (getEmulgatorDetail() != null) {
            MenuItem share = menu.add(R.string.action_share);
            share.setIcon(R.drawable.ic_action_share);
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, getEmulgatorDetail().getTextFacebook());
                    i.putExtra(Intent.EXTRA_TEXT, getEmulgatorDetail().getUrl());
                    startActivity(Intent.createChooser(i, EmulgatorDetailFragment.this.getResources().getString(R.string.title_share_chooser)));
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Loader<EmulgatorDetail> onCreateLoader(int id, Bundle args) {
        // Every id gets the same kind of loader for the current emulgator's id.
        return new EmulgatorDetailLoader(getActivity(), getEmulgator().getId());
    }

    protected boolean isDataLoaded() {
        return getEmulgatorDetail() != null;
    }

    @Override
    public void onLoadFinished(Loader<EmulgatorDetail> emulgatorDetailLoader, EmulgatorDetail emulgatorDetail) {

        // The loader is destroyed before its result is handled, so a later initLoader makes a new
        // one instead of reusing this one.
        getLoaderManager().destroyLoader(Loaders.EMULGATORS);
        // Success needs the matching loader id and a non-null detail. The detail is stored, shown,
        // and EmulgatorList is notified.
        if (emulgatorDetailLoader.getId() == Loaders.EMULGATORS && emulgatorDetail != null) {
            this.emulgator = emulgatorDetail;
            fillData();
            EmulgatorList.notifyNewData();
        } else if (!isDataLoaded()) {
            // Online, the load failed: the same view says so instead of the offline text.
            if (Utils.isInternetAvailable(getActivity())) {
                offlineView.setText(R.string.connection_error);
            }
            progressBar.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }

        //Update menu items, just for sure
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<EmulgatorDetail> emulgatorDetailLoader) {
    }
}
