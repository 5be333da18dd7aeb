package cz.quatano.android.lib.downloader;

import android.text.TextUtils;

import java.io.OutputStream;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * One request for {@link Downloader}: the HTTP request to execute, the stream the response body
 * is written to, the id used for the request history and duplicate checks, and how many times
 * the request is tried.
 */
public class DownloadRequest {

	private HttpUriRequest httpRequest;
	private OutputStream os;
	private String id;
	private int retries;

	/**
	 * @param retries number of attempts; at least 1, otherwise nothing is fetched
	 */
	public DownloadRequest(HttpUriRequest httpRequest, OutputStream os, String id, int retries) {
		this.httpRequest = httpRequest;
		this.os = os;
		this.id = id;
		this.retries = retries;
	}

	public HttpUriRequest getHttpRequest() {
		return httpRequest;
	}

	public OutputStream getOs() {
		return os;
	}

	public void setOs(OutputStream os) {
		this.os = os;
	}

	public String getId() {
		return id;
	}

	public int getRetries() {
		return retries;
	}

	/**
	 * Requests with the same id are the same request.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DownloadRequest && TextUtils.equals(id, ((DownloadRequest) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
