/*
 * Shows three subscription rows (yearly, electronic yearly, monthly recurring), each filled with a
 * title, description and price taken from string resources and Properties. The rows act as one
 * choice: checking a row writes its index into the hosting BuySubscription through setSelection
 * and unchecks the other two. The choice stored in the activity is read back when the view is
 * built, so the page shows it again when it is recreated. A bottom bar shows the subscription
 * phone number and opens a call dialog when tapped.
 */
package cz.quatano.android.dtest.fragment.subscription;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.BuySubscription;
import cz.quatano.android.dtest.fragment.base.BaseWizardFragment;
import cz.quatano.android.dtest.tools.CallDialog;
import cz.quatano.android.dtest.tools.Utils;
import cz.quatano.android.lib.widget.CheckBoxLayout;

public class SubscriptionOptions extends BaseWizardFragment {

    public static final String TAG = "SubscriptionOptions";

    /**
     * These three fields hold the item views of the rows and stay alive after onCreateView, so
     * each row's listener can uncheck the other two.
     */
    private CheckBoxLayout year;
    private CheckBoxLayout yearElec;
    private CheckBoxLayout month;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_subscription, container, false);

        // All three rows contain a child with the id item, so each lookup first finds the row by
        // its own id; searching the whole view for R.id.item would return the same child all three
        // times.
        year = (CheckBoxLayout) view.findViewById(R.id.subYear).findViewById(R.id.item);
        yearElec = (CheckBoxLayout) view.findViewById(R.id.subElectronic).findViewById(R.id.item);
        month = (CheckBoxLayout) view.findViewById(R.id.subMonth).findViewById(R.id.item);

        TextView bottomBar = (TextView) view.findViewById(R.id.bottomBar);
        // for_more_info_call is a format string whose placeholder gets the subscription phone
        // number; the click handler reads the number again for the dialog.
        bottomBar.setText(String.format(getString(R.string.for_more_info_call), Properties.getSubscriptionPhone(
                getActivity())));
        bottomBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new CallDialog(Properties.getSubscriptionPhone(getActivity())).show(getActivity(), "call");
            }
        });

        fillFromResource((TextView) year.findViewById(R.id.title), R.string.sub_year_title);
        fillFromResource((TextView) year.findViewById(R.id.desc), R.string.sub_year_desc);
        fillFromResource((TextView) yearElec.findViewById(R.id.title), R.string.sub_elec_title);
        fillFromResource((TextView) yearElec.findViewById(R.id.desc), R.string.sub_elec_desc);
        fillFromResource((TextView) month.findViewById(R.id.title), R.string.sub_reccuring_title);
        fillFromResource((TextView) month.findViewById(R.id.desc), R.string.sub_reccuring_desc);

        // All three price lookups share one try block. A failure is only logged, the view is still
        // returned and the listeners still attached, but the failing row and any rows after it
        // keep whatever price text the layout gives them. Each price is the formatted amount, a
        // space, then the currency string.
        try {
            fillIfNotNull((TextView) year.findViewById(R.id.price), Utils.formatNumber(Properties
                            .getSubscriptionYear(getActivity())) + " "
                    + Properties.getCurrencyString(getActivity()));
            fillIfNotNull((TextView) yearElec.findViewById(R.id.price), Utils.formatNumber(Properties
                            .getSubscriptionElectronicYear(getActivity())) + " "
                    + Properties.getCurrencyString(getActivity()));
            fillIfNotNull((TextView) month.findViewById(R.id.price), Utils.formatNumber(Properties
                            .getSubscriptionReccuring(getActivity())) + " "
                    + Properties.getCurrencyString(getActivity()));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // The listeners act only when a box becomes checked. Unchecking the other two calls their
        // listeners with isChecked false, and those return at once, so nothing loops. When the
        // user unchecks a row, the activity keeps its old selection.
        year.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The indexes 0, 1 and 2 are literals here, while the restore switch below
                    // reads them through the BuySubscription.SELECTION_* constants, so the two
                    // sets of values have to stay equal.
                    getWizardActivity().setSelection(0);
                    yearElec.setChecked(false);
                    month.setChecked(false);
                }
            }
        });
        yearElec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getWizardActivity().setSelection(1);
                    year.setChecked(false);
                    month.setChecked(false);
                }
            }
        });
        month.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getWizardActivity().setSelection(2);
                    yearElec.setChecked(false);
                    year.setChecked(false);
                }
            }
        });

        // Restores the stored choice after the listeners exist, so the listener also runs: it
        // writes the same selection back and clears the other boxes. Any value other than the three
        // SELECTION_* values leaves all three unchecked.
        switch (getWizardActivity().getSelection()) {
            case BuySubscription.SELECTION_YEAR:
                year.setChecked(true);
                break;
            case BuySubscription.SELECTION_YEAR_ELEC:
                yearElec.setChecked(true);
                break;
            case BuySubscription.SELECTION_MONTH:
                month.setChecked(true);
                break;
        }
        return view;
    }

    /**
     * The cast means this fragment works only inside BuySubscription; any other host makes it
     * throw ClassCastException.
     */
    private BuySubscription getWizardActivity() {
        return (BuySubscription) getActivity();
    }
}
