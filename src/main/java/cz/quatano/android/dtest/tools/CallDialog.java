/*
 * Either starts the phone's dialer for a number or, on devices without telephony or without an app
 * for the dial intent, shows an OK-only notice instead. The number is kept in the fragment
 * arguments, so show works only on an instance built with the number constructor.
 */
package cz.quatano.android.dtest.tools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import cz.quatano.android.dtest.R;
import cz.quatano.android.lib.utils.IntentUtils;

public class CallDialog extends DialogFragment {
    public static final String TAG = "CallDialog";

    public CallDialog() {
    }

    @SuppressLint("ValidFragment")
    public CallDialog(String phoneNumber) {
        setArguments(new Bundle());
        getArguments().putString("phoneNumber", phoneNumber);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return getNoPhoneModulDialog();
    }

    private Dialog getNoPhoneModulDialog() {
        return new AlertDialog.Builder(getActivity()).
                setMessage(getString(R.string.no_phone_message)).
                setTitle(R.string.no_phone_title).
                setPositiveButton(android.R.string.ok, null).
                create();
    }

    public void show(FragmentActivity context, String tag) {
        PackageManager pm = context.getPackageManager();
        // The availability check uses the number as given, while the dialer gets it with spaces
        // removed, e.g. "+420 123 456" becomes "+420123456"; only when either check fails is the
        // dialog added to the activity's fragment manager.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && IntentUtils.isIntentAvailable(IntentUtils.getDialIntent(getArguments().getString("phoneNumber")), context)) {
            IntentUtils.startDialApp(context, getArguments().getString("phoneNumber").replaceAll(" ", ""));
        } else {
            super.show(context.getSupportFragmentManager(), tag);
        }
    }
}
