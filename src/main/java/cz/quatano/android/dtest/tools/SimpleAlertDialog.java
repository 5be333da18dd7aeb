/*
 * Shows an OK-only alert whose optional title and message live in the arguments bundle, so they
 * survive recreation; setters return the fragment for chaining, as in new
 * SimpleAlertDialog().setTitle(t).setMessage(m) before showing.
 */
package cz.quatano.android.dtest.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleAlertDialog extends DialogFragment {

    public SimpleAlertDialog() {
        // Ensures a bundle exists, so the setters can write into it right after construction.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    public SimpleAlertDialog setTitle(String title) {
        getArguments().putString("title", title);
        return this;
    }

    public SimpleAlertDialog setMessage(String message) {
        getArguments().putString("message", message);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getArguments().containsKey("title")) {
            builder.setTitle(getArguments().getString("title"));
        }
        if (getArguments().containsKey("message")) {
            builder.setMessage(getArguments().getString("message"));
        }
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
