/*
 * The same info view as its parent, differing only in the logo drawable returned from getLogoRes.
 */
package cz.quatano.android.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

import cz.quatano.android.lib.R;

public class EmanInfoWhite extends EmanInfo {

	public EmanInfoWhite(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmanInfoWhite(Context context) {
		super(context);
	}

	@Override
	protected int getLogoRes() {
		return R.drawable.logo_eman_white;
	}
}
