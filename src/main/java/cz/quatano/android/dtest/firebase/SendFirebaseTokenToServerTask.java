/*
 * Registers a push token with the backend. The token is first saved into the stored preference
 * model. Then a JSON body with the token, the enabled flag and the device language is POSTed
 * through the shared Downloader. On an HTTP 200 answer the callback marks the model as uploaded,
 * but only if the stored model still equals the one the request was built from, so a change made
 * while the request ran stays pending.
 */
package cz.quatano.android.dtest.firebase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;

import cz.quatano.android.lib.downloader.DownloadListener;
import cz.quatano.android.lib.downloader.DownloadRequest;
import cz.quatano.android.lib.downloader.DownloadResult;
import cz.quatano.android.lib.downloader.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class SendFirebaseTokenToServerTask {

    private static final String TAG = "FirebaseTokenTask";

    @NonNull
    private final Context context;
    @NonNull
    private final FirebasePreferences preferences;

    public SendFirebaseTokenToServerTask(@NonNull Context context) {
        this.context = context;
        this.preferences = new FirebasePreferences(context);
    }

    public void callServer(String gcmRegId) {

        // updateByNewToken clears the uploaded flag if the token differs from the stored one.
        final FirebasePreferenceModel preferenceModel = this.preferences.getPreferenceModel().updateByNewToken(gcmRegId);
        this.preferences.setPreferenceModel(preferenceModel);

        Log.v(TAG, "callServer " + preferenceModel.isFirebaseEnabled);

        HttpPost post = new HttpPost("https://push.example/api/v1/push_notification/register/");

        post.addHeader("User-Agent", "android");
        post.addHeader("Accept", "application/json");
        post.addHeader("Content-type", "application/json");
        post.addHeader("Authorization", "<AUTHORIZATION>");

        Request request = new Request();
        request.registerId = gcmRegId;
        request.enabled = preferenceModel.isFirebaseEnabled;
        // Only the language code of the default locale is sent, e.g. "cs", without the country.
        request.locale = Locale.getDefault().getLanguage();

        Gson gson = new Gson();
        // Gson serialises the fields of Request by their names, so the body has the keys
        // registerId, enabled and locale.
        final String json = gson.toJson(request);

        StringEntity postingString;
        try {
            postingString = new StringEntity(json, "UTF-8");
            post.setEntity(postingString);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        Log.v(TAG, json);

        Downloader downloader = Downloader.getInstance(this.context);

        downloader.download(new DownloadRequest(post, new ByteArrayOutputStream(), json,
                1), new DownloadListener() {

            @Override
            public void onDownloadStarted(DownloadRequest request, Context context) {

            }

            @Override
            public void onProgressUpdate(DownloadResult result, Context context) {

            }

            @Override
            public void onDownloadFinished(DownloadResult result, Context context) {
                Log.i(TAG, "onDownloadFinished");

                // Starts as 503 so that a missing result or response, whose exception is swallowed
                // below, counts as a failure like any non-200 code.
                int code = HttpStatus.SC_SERVICE_UNAVAILABLE;

                try {
                    code = result.getHttpResponse().getStatusLine().getStatusCode();
                } catch (Exception e) {}

                if (code == HttpStatus.SC_OK) {
                    Log.i(TAG, "callserver succesful");

                    FirebasePreferenceModel currentModel = preferences.getPreferenceModel();
                    // If a newer token or enabled change was saved meanwhile, the models differ.
                    // The flag then stays false and the newer values wait for their own upload.
                    if (preferenceModel.equals(currentModel)) {
                        preferences.setPreferenceModel(preferenceModel.updateByWasUploaded(true));
                    }
                } else {
                    Log.w(TAG, "callserver NOT succesful - server error");
                }

            }
        });


    }

    /**
     * Request body mapped to JSON by Gson, which also serialises package-private fields.
     */
    public static class Request {
        String  registerId;
        boolean enabled;
        String  locale;
    }

}
