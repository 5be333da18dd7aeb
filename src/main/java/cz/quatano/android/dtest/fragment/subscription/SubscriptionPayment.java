/*
 * Serves as the payment page of the subscription wizard. It collects email, phone and a password
 * typed twice, and checks them on every edit to enable or disable the buy button. When the page is
 * selected, it reads the choice made in BuySubscription, shows that plan's price and title, and
 * binds the buy button to a PaymentActivity launch with the matching type code. The result from
 * PaymentActivity is either shown as an error or passed on to the hosting activity, which then
 * finishes. An SMS path runs PaySMSLoader behind a progress dialog and finishes the host with a
 * result code when the loader is done.
 */
package cz.quatano.android.dtest.fragment.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.BuySubscription;
import cz.quatano.android.dtest.activity.PaymentActivity;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.api.loader.PaySMSLoader;
import cz.quatano.android.dtest.fragment.base.BaseWizardFragment;
import cz.quatano.android.dtest.fragment.tests.ProductDetailNotPaid;
import cz.quatano.android.dtest.tools.SimpleAlertDialog;
import cz.quatano.android.dtest.tools.Utils;
import cz.quatano.android.lib.utils.IntentUtils;
import cz.quatano.android.lib.utils.StringUtils;
import cz.quatano.android.lib.widget.DisabledClickableButton;

public class SubscriptionPayment extends BaseWizardFragment implements TextWatcher,
        LoaderManager.LoaderCallbacks<Boolean> {

    public static final String TAG = "SubscriptionPayment";

    /**
     * onPageSelected rewrites type, price and info on each visit to match the current selection.
     */
    private TextView type;
    private TextView info;
    private TextView info2;
    private TextView price;
    private TextView email;
    private TextView phone;
    private TextView password;
    private TextView password2;
    /**
     * Even when disabled, the button reports taps through setOnDisabledClickListener, which is how
     * a password mismatch gets explained.
     */
    private DisabledClickableButton buy;

    /**
     * Every PaymentActivity launch uses this request code, the recurring one included, and
     * onActivityResult never checks it.
     */
    private static final int REQUEST_PAY_YEAR = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_subscription_payment, null);

        type = (TextView) view.findViewById(R.id.type);
        price = (TextView) view.findViewById(R.id.price);
        info = (TextView) view.findViewById(R.id.info);
        info2 = (TextView) view.findViewById(R.id.info2);
        email = (TextView) view.findViewById(R.id.email);
        // The stored email fills the field first; each pay method saves what was typed, so the
        // next visit starts from the last address used.
        fillIfNotNull(email, Properties.getEmail(getActivity()));
        phone = (TextView) view.findViewById(R.id.phone);
        password = (TextView) view.findViewById(R.id.password);
        password2 = (TextView) view.findViewById(R.id.password2);

        // Any edit in these four fields reaches afterTextChanged, which runs the validation again.
        email.addTextChangedListener(this);
        phone.addTextChangedListener(this);
        password.addTextChangedListener(this);
        password2.addTextChangedListener(this);

        buy = (DisabledClickableButton) view.findViewById(R.id.buy);

        view.findViewById(R.id.bottomBar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentUtils.startBrowserApp(getActivity(), Properties.getConditionsLink(getActivity()));
            }
        });

        // Only a password mismatch gets a message. A disabled button with matching passwords, for
        // example because the email is invalid, gives no feedback when tapped.
        buy.setOnDisabledClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check if password & password2 match
                if (password.getText().toString().equals(password2.getText().toString()))
                    return;
                else {
                    new SimpleAlertDialog().setTitle(getString(R.string.password_check_title))
                            .setMessage(getString(R.string.password_check_message)).show(getFragmentManager(), "error");
                }

            }
        });

        // init headless loader
        getLoaderManager().initLoader(Loaders.PAY_SMS, null, this);

        return view;
    }

    @Override
    public void onPageSelected() {
        Integer selection = getWizardActivity().getSelection();

        if (selection == BuySubscription.SELECTION_MONTH) {
            prepareMonth();
        }
        if (selection == BuySubscription.SELECTION_YEAR) {
            prepareYear();
        }
        if (selection == BuySubscription.SELECTION_YEAR_ELEC) {
            prepareYearElec();
        }
        // Validation runs after the page is filled in, so the button state reflects the prefilled
        // email and any earlier input.
        checkForms();
        super.onPageSelected();
    }

    /**
     * Example: a valid email, a visible but empty phone field, and passwords "a" and "a" fail on
     * the phone check; hiding the phone field would make the same input valid.
     */
    private boolean isFormValid() {
        return StringUtils.validateEmail(email.getText().toString())
                && (phone.getVisibility() == View.GONE || phone.getText().length() > 0)
                && password.getText().length() > 0
                && password2.getText().length() > 0
                && password.getText().toString().equals(password2.getText().toString());
    }

    private void checkForms() {
        buy.setEnabled(isFormValid());
    }

    private void prepareYearElec() {
        // prepareYear runs first and sets info, info2 and a buy listener; the lines below then
        // replace the price, the title and the listener, so the last binding wins.
        prepareYear();
        price.setText(Utils.formatNumber(Properties.getSubscriptionElectronicYear(getActivity())) + " "
                + Properties.getCurrencyString(getActivity()));
        type.setText(R.string.sub_elec_title);

        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type codes sent to PaymentActivity are 3 for electronic yearly and 4 for yearly;
                // the recurring path sends 5.
                pay(3);
            }
        });
    }

    private void prepareYear() {
        price.setText(Utils.formatNumber(Properties.getSubscriptionYear(getActivity())) + " "
                + Properties.getCurrencyString(getActivity()));
        type.setText(R.string.sub_year_title);
        info2.setVisibility(View.GONE);
        info.setText(R.string.payment_3dsecure);

        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pay(4);
            }
        });
    }

    private void prepareMonth() {
        price.setText(Utils.formatNumber(Properties.getSubscriptionReccuring(getActivity())) + " "
                + Properties.getCurrencyString(getActivity()));
        type.setText(R.string.sub_reccuring_title);
        info2.setVisibility(View.GONE);
        info.setText(R.string.payment_3dsecure);

        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                payReccuring();
            }
        });
    }

    private BuySubscription getWizardActivity() {
        return (BuySubscription) getActivity();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkForms();
    }

    private void pay(int type) {
        // The email is saved before the screen is left, so it prefills later visits. The password
        // and phone go along as the extras "pass" and "phone".
        Properties.setEmail(getActivity(), email.getText().toString());
        startActivityForResult(new Intent(getActivity(), PaymentActivity.class)
                .putExtra("email", email.getText().toString()).putExtra("pass", password.getText().toString())
                .putExtra("type", type).putExtra("phone", phone.getText().toString()), REQUEST_PAY_YEAR);
    }

    private void paySMS() {
        Properties.setEmail(getActivity(), email.getText().toString());
        // The dialog's "progress" tag is what onLoadFinished uses to find and dismiss it.
        // restartLoader throws away the old loader, so onCreateLoader builds a new request from
        // the current fields, and forceLoad starts it.
        new ProgressDialog().show(getFragmentManager(), "progress");
        getLoaderManager().restartLoader(Loaders.PAY_SMS, null, this).forceLoad();
    }

    private void payReccuring() {
        Properties.setEmail(getActivity(), email.getText().toString());
        startActivityForResult(new Intent(getActivity(), PaymentActivity.class)
                .putExtra("email", email.getText().toString()).putExtra("pass", password.getText().toString())
                .putExtra("type", 5).putExtra("phone", phone.getText().toString()), REQUEST_PAY_YEAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled result goes to the base class. ERROR_API shows the "message" extra in a dialog.
        // Any other code is passed to the hosting activity, which is then finished.
        if (resultCode == Activity.RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == PaymentActivity.ERROR_API) {
            // show error dialog posted to the handler
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    new SimpleAlertDialog().setTitle(getString(R.string.error))
                            .setMessage(data.getStringExtra("message")).show(getFragmentManager(), "dialog");
                }
            });
        } else {
            // other result than cancel or fail
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        }
    }

    // Payment by sms
    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // A PaySMSLoader.Request is built from the email, password and phone as they are when the
        // loader is created.
        return new PaySMSLoader(getActivity(), new PaySMSLoader.Request(new User(email.getText().toString(), password
                .getText().toString()), phone.getText().toString()));
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, final Boolean result) {
        // finish the activity from a handler post after destroying the loader
        getLoaderManager().destroyLoader(Loaders.PAY_SMS);
        // The support LoaderManager throws if fragment transactions, such as dismissing the
        // progress dialog, run inside onLoadFinished, so the work is posted to run after it.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // A null result counts as failure. Success sets RESULT_OK_NO_REFRESH with a
                // "message" extra, and failure sets RESULT_ERROR with no data.
                if (result != null && result) {
                    getActivity().setResult(
                            ProductDetailNotPaid.RESULT_OK_NO_REFRESH,
                            new Intent().putExtra("message", getString(R.string.payment_success_sms)));
                } else {
                    getActivity().setResult(ProductDetailNotPaid.RESULT_ERROR);
                }
                // This is the dialog shown by paySMS under the same tag; the lookup returns null
                // if it is no longer in the fragment manager, so the null check is needed.
                DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag("progress");
                if (progress != null) {
                    progress.dismiss();
                }
                getActivity().finish();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    /**
     * Lists the credit_cards string array. The click handler is empty, so choosing an entry only
     * closes the list, which is AlertDialog's default for adapter items.
     */
    public static class SelectCardDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.choose_card);
            dialog.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getResources()
                    .getStringArray(R.array.credit_cards)), this);
            return dialog.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

    }

    /**
     * Wraps the platform ProgressDialog in a DialogFragment so the fragment manager can find it by
     * tag. The fully qualified name is needed because this nested class has the same simple name.
     */
    public static class ProgressDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final android.app.ProgressDialog progress = new android.app.ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.please_wait));
            return progress;
        }

    }

}
