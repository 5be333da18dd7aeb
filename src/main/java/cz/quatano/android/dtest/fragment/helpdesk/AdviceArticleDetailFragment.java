/*
 * Shows one advice article's name and HTML body, with a share action and, when the region is "cz",
 * a call action. The article comes from setAdviceArticle, or is queried by the id kept in the
 * arguments. onCreateView finds the title and web views, and onActivityCreated, which runs after
 * it, fills them through fillData.
 */
package cz.quatano.android.dtest.fragment.helpdesk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.AdviceArticle;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.tools.CallDialog;

import java.sql.SQLException;

public class AdviceArticleDetailFragment extends BaseFragment
{

	public static final String TAG = "AdviceArticleDetailFragment";
	private AdviceArticle		adviceArticle;
	private TextView			title;
	private WebView						body;
	
	/**
	 * Keeps the id in the arguments so getAdviceArticle can query the article again when the field
	 * is empty. Returns this for chaining.
	 */
	public AdviceArticleDetailFragment setAdviceArticle(AdviceArticle adviceArticle) {
		this.adviceArticle = adviceArticle;
		getArguments().putInt("id", adviceArticle.getId());
		return this;
	}
	
	/**
	 * Queries by id only while the field is null. A SQLException is only logged and null is
	 * returned, and fillData then leaves both views unfilled.
	 */
	private AdviceArticle getAdviceArticle() {
		if (adviceArticle == null) {
			try {
				adviceArticle = getHelper().getAdviceArticleDao().queryForId(getArguments().getInt("id"));
			} catch (SQLException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return adviceArticle;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.title_activity_helpdesk);
		
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		fillData();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.activity_advice_article_detail, null);
		title = (TextView) parent.findViewById(R.id.title);
		body = (WebView) parent.findViewById(R.id.webView1);
		// Sets up the web view right after it is found, before fillData writes the article body
		// into it.
		setupSslWebView(body);
		return parent;
	}
	
	/**
	 * Returns early when no article is available, so nothing is written to the views.
	 */
	private void fillData() {
		if (getAdviceArticle() == null) {
			return;
		}
		AdviceArticle adviceArticle = getAdviceArticle();
		fillIfNotNull(title, adviceArticle.getName());
		fillIfNotNullEncodedHtml(body, adviceArticle.getText());
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");
		
		MenuItem shareItem = menu.add(R.string.action_share);
		shareItem.setIcon(R.drawable.ic_action_share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				// An article that is not stored has nothing to share.
				if (adviceArticle == null) {
					return false;
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The subject comes from getTextFacebook and the body text is the article URL.
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, adviceArticle.getTextFacebook());
				sendIntent.putExtra(Intent.EXTRA_TEXT, adviceArticle.getUrl());

				// Wrapping the intent in a chooser makes the user pick the target app each time.
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.title_share_chooser)));
				return false;
			}
		});

		// The call item is added only when the region from Properties equals "cz"; otherwise the
		// menu holds just the share item.
		if (Properties.getRegion(getActivity()).equals("cz")) {	
			MenuItem callItem = menu.add(R.string.action_call);
			callItem.setIcon(R.drawable.ic_action_call);
			callItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			callItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					new CallDialog("+420 555 010 010").show(getActivity(), "call");
					return false;
				}
			});
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
}
