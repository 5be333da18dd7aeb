/*
 * Callbacks that Downloader posts on the main thread when a request starts, makes progress and
 * finishes.
 */
package cz.quatano.android.lib.downloader;

import android.content.Context;

public interface DownloadListener {

    public void onDownloadStarted(DownloadRequest request, Context context);

    public void onProgressUpdate(DownloadResult result, Context context);

    public void onDownloadFinished(DownloadResult result, Context context);

}
