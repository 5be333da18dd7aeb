/*
 * Holds a request, the HTTP response and a progress value, which is either a percentage from 0 to
 * 100 during progress callbacks or one of the negative outcome codes passed to onDownloadFinished.
 */
package cz.quatano.android.lib.downloader;

import org.apache.http.HttpResponse;

public class DownloadResult {

    /**
     * These are negative so they can never be mistaken for a 0 to 100 percentage in the same
     * field.
     */
    public static final int DOWNLOAD_FINISHED = -1;
    public static final int DOWNLOAD_CANCELLED = -2;
    public static final int DOWNLOAD_ERROR = -3;

    private DownloadRequest request;

    private HttpResponse httpResponse;

    private int progress;

    public DownloadResult(DownloadRequest request, int progress, HttpResponse httpResponse) {
        this.request = request;
        this.progress = progress;
        this.httpResponse = httpResponse;
    }

    public DownloadRequest getRequest() {
        return request;
    }

    public void setRequest(DownloadRequest request) {
        this.request = request;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }
}
