/*
 * Inflates R.layout.eman_info and shows the drawable from getLogoRes in its logo view. Tapping the
 * logo passes the eman_url string to IntentUtils.startBrowserApp. Version name and code are
 * appended to the version text.
 */
package cz.quatano.android.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.quatano.android.lib.R;
import cz.quatano.android.lib.utils.AppUtils;
import cz.quatano.android.lib.utils.IntentUtils;

/**
 * Basic info view with company logo and app version
 *
 */
public class EmanInfo extends FrameLayout {

	public EmanInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmanInfo(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added to this frame only outside edit mode, so layout
		// previews show nothing.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.eman_info, null);
		ImageView emanLogo = ((ImageView) v.findViewById(R.id.imgLogoEman));
		emanLogo.setImageResource(getLogoRes());
		emanLogo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				IntentUtils.startBrowserApp(getContext(), getContext().getString(R.string.eman_url));
			}
		});

		if (!isInEditMode()) {
			TextView appVersion = (TextView) v.findViewById(R.id.version);
			// Appends to the text the layout already gives, in the form " name (code)".
			appVersion.append(" " + AppUtils.getVersionName(this.getContext()) + " ("+AppUtils.getVersionCode(this.getContext()) + ")");

			this.addView(v);
		}
	}

	/**
	 * Called during construction, before a subclass's own fields are set, so overrides must not
	 * rely on them.
	 */
	protected int getLogoRes() {
		return R.drawable.logo_eman_blue;
	}
}
