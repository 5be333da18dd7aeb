/*
 * Sends a free-magazine registration for the contact stored through Properties, and clears that
 * stored contact once the server answers true. getRequest builds the payload from the stored User,
 * getMethod names the remote call, and onLoadFinished receives the Boolean result; getErrorResult
 * makes errors come back as false.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;

import com.google.gson.Gson;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFreeMagazineLoader extends BaseDownloadLoader<Boolean, Boolean> {

    public static final String TAG = "RegisterFreeMagazineLoader";

    public RegisterFreeMagazineLoader(Context context) {
        super(context);
    }

    @Override
    protected JSONObject getRequest() throws JSONException {
        Request request = new Request();
        // A magazine request must have been stored before the load starts, because its email and
        // phone are read without a check.
        User user = Properties.getMagazineRequest(getContext());
        request.email =user.getEmail();
        request.phone = user.getPhone();
        request.platform = "android";
        request.durationType = 1;

        return new JSONObject(new Gson().toJson(request));
    }

    @Override
    protected Boolean onLoadFinished(int resultCode, Boolean result) {
        // Clearing only after success keeps the contact for a later retry.
        if (result) Properties.setMagazineRequest(null, getContext());
        return result;
    }

    @Override
    protected Boolean getErrorResult() {
        return false;
    }

    @Override
    protected Boolean getReturnType() {
        return true;
    }

    @Override
    protected String getMethod() {
        return "registerFreeMagazine";
    }

    public static class Request {
        String phone;
        String email;
        String platform;
        int durationType;
    }
}
