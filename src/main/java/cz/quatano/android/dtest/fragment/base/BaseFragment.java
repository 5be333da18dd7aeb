/*
 * Base fragment shared by the app's screens. It guarantees an arguments bundle and keeps a title
 * that is pushed to the host activity once the fragment is attached. It exposes the host's
 * database helper and offers helpers that fill text views and show Base64-encoded HTML in a
 * WebView against the site's base URL. Several helpers cast the host activity, so the fragment
 * must live in a BaseActivity or a BaseFragmentActivity, as the helper used requires.
 */
package cz.quatano.android.dtest.fragment.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseActivity;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.io.UnsupportedEncodingException;

public class BaseFragment extends Fragment implements IFragment {

    public static final String TAG = "BaseFragment";

    public static final String EXTRA_ID = "id";

    private String title;

    /**
     * An empty bundle is set here so getArguments is not null for a fragment built this way, and
     * subclasses can put values into it without a check.
     */
    public BaseFragment() {
        super();
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    public DatabaseHelper getHelper() {
        // Casts the host to BaseActivity. Before attachment getActivity is null, and this call
        // throws.
        return ((BaseActivity) getActivity()).getHelper();
    }

    public void setTitle(String title) {
        // The title is stored so that onActivityCreated can apply it if the fragment is not
        // attached yet.
        this.title = title;
        if (getActivity() != null) {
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

    protected BaseFragmentActivity getBaseActivity() {
        return (BaseFragmentActivity) getActivity();
    }

    protected void fillIfNotNull(TextView view, String text) {
        if (text != null) {
            view.setText(text);
        }
    }

    protected void fillFromResource(TextView view, int resource) {
        view.setText(resource);
    }

    protected void finish() {
        // popBackStackImmediate returns false when there is nothing to pop, and the activity
        // itself is then closed.
        if (!getFragmentManager().popBackStackImmediate()) {
            getActivity().finish();
        }
    }

    protected void fillIfNotNullEncodedHtml(WebView webview, String text) {
        if (text != null) {
            try {
                // The text must be Base64 encoding UTF-8 HTML. The decoded fragment is wrapped in
                // a page whose style removes margins and padding from paragraphs and lists.
                byte[] data = Base64.decode(text, Base64.DEFAULT);
                text = "<html><head><style type=\"text/css\">p {margin:0; padding: 0;}ul {margin:0; " +
                        "padding-bottom: 0}li {margin:0; }</style></head><body>" + new String(data, "utf-8") + "</body></html>";
                Log.v(TAG, text);
                loadDtestData(webview, text);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    protected void setupSslWebView(WebView webview) {
        // Replaces the WebView's client, so any client set earlier is dropped. On a certificate
        // error it shows a dialog with the invalid-certificate message.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(R.string.txt_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    protected void loadDtestData(WebView webview, String text) {
        // Relative links and image paths in the HTML resolve against this base URL.
        webview.loadDataWithBaseURL("https://www.site.example", text, "text/html", "utf-8", null);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
