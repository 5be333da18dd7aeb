/*
 * Immutable snapshot of the push settings: whether push is enabled, the current token, and whether
 * the server has acknowledged the latest change. Each update method returns a new instance and
 * clears the uploaded flag when the value it sets differs, which forces a later upload. equals
 * lets the upload callback check that the settings did not change while a request was in flight.
 */
package cz.quatano.android.dtest.firebase;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class FirebasePreferenceModel {

    public final boolean isFirebaseEnabled;
    @Nullable
    public final String  token;
    public final boolean wasChangeUploadedToServer;

    public FirebasePreferenceModel(boolean isFirebaseEnabled, @Nullable String token,
                                   boolean wasChangeUploadedToServer) {
        this.isFirebaseEnabled = isFirebaseEnabled;
        this.token = token;
        this.wasChangeUploadedToServer = wasChangeUploadedToServer;
    }

    public FirebasePreferenceModel updateByNewToken(String token) {

        // The same token, e.g. "abc" replacing "abc", keeps the flag. TextUtils.equals also treats
        // two nulls as equal.
        boolean wasChangeUploadedToServer = this.wasChangeUploadedToServer;

        // If old token was different with new one set up new token and set wasChangeUploadedToServer to false
        // because this will force new update with new token to server
        if (!TextUtils.equals(this.token, token)) {
            wasChangeUploadedToServer = false;
        }

        return new FirebasePreferenceModel(this.isFirebaseEnabled, token, wasChangeUploadedToServer);
    }

    /**
     * Sets the flag without any comparison; it is used once the server has confirmed the stored
     * values.
     */
    public FirebasePreferenceModel updateByWasUploaded(boolean wasChangeUploadedToServer) {
        return new FirebasePreferenceModel(this.isFirebaseEnabled, this.token, wasChangeUploadedToServer);
    }

    public FirebasePreferenceModel updateByIsEnabled(boolean isFirebaseEnabled) {

        boolean wasChangeUploadedToServer = this.wasChangeUploadedToServer;

        // If new value is different set up wasChangeUploadedToServer to false
        // because this will force new update to server
        if (isFirebaseEnabled != this.isFirebaseEnabled) {
            wasChangeUploadedToServer = false;
        }

        return new FirebasePreferenceModel(isFirebaseEnabled, this.token, wasChangeUploadedToServer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirebasePreferenceModel that = (FirebasePreferenceModel) o;

        if (isFirebaseEnabled != that.isFirebaseEnabled) return false;
        if (!TextUtils.equals(token, that.token)) return false;
        return wasChangeUploadedToServer == that.wasChangeUploadedToServer;
    }

    @Override
    public int hashCode() {
        // Booleans map to 2 or 1, and a null token hashes as the empty string. For enabled, null
        // token and not uploaded: 31+2=33, then 33*31+0=1023, then 1023*31+1=31714.
        int result = 31 + (isFirebaseEnabled ? 2 : 1);
        result = 31 * result + (token == null ? "" : token).hashCode();
        result = 31 * result + (wasChangeUploadedToServer ? 2 : 1);
        return result;
    }
}
