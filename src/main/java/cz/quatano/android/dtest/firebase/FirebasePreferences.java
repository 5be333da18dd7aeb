/*
 * Reads and writes a FirebasePreferenceModel as three entries in the app's shared preferences,
 * obtained through Properties.getPreferences. All access goes through whole models, so the three
 * values are always read and stored together.
 */
package cz.quatano.android.dtest.firebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import cz.quatano.android.dtest.Properties;

public class FirebasePreferences {

    private static final String PREFERENCE_FIREBASE_ENABLED     = "gcm";
    private static final String PREFERENCE_FIREBASE_TOKEN       = "firebase_token";
    private static final String PREFERENCE_WAS_SEND_TO_BACKEND  = "was_send_to_backend";

    @NonNull
    private SharedPreferences preferences;

    public FirebasePreferences(@NonNull Context context) {
        this.preferences = Properties.getPreferences(context);
    }

    @NonNull
    public FirebasePreferenceModel getPreferenceModel() {
        // Defaults for a fresh install: push enabled, no token, nothing uploaded.
        return new FirebasePreferenceModel(
                this.preferences.getBoolean(PREFERENCE_FIREBASE_ENABLED, true),
                this.preferences.getString(PREFERENCE_FIREBASE_TOKEN, null),
                this.preferences.getBoolean(PREFERENCE_WAS_SEND_TO_BACKEND, false)
        );
    }

    @SuppressLint("ApplySharedPref")
    public void setPreferenceModel(@NonNull FirebasePreferenceModel preferenceModel) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREFERENCE_FIREBASE_ENABLED, preferenceModel.isFirebaseEnabled);
        editor.putString(PREFERENCE_FIREBASE_TOKEN, preferenceModel.token);
        editor.putBoolean(PREFERENCE_WAS_SEND_TO_BACKEND, preferenceModel.wasChangeUploadedToServer);

        // commit writes synchronously, so a model read right after this call, as in the upload
        // callback, sees these values. The lint warning that prefers apply is suppressed for it.
        editor.commit();
    }
}
