package cz.quatano.android.lib.downloader;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of a JSON-RPC 2.0 style batch: the body is a JSON array with one object
 * {@code {"jsonrpc":"2.0","method":...,"params":{...},"id":n}} per added call, n counting from 1
 * in the order the calls were added. The server answers with a JSON array of
 * {@code {"result":...}} or {@code {"error":...}} objects.
 */
public class JsonRequest extends DownloadRequest {

	/**
	 * A POST can change data on the server, so a failed one is not sent again.
	 */
	private static final int DEFAULT_RETRIES = 1;

	private String url;
	private List<JsonCall> calls = new ArrayList<JsonCall>();

	public JsonRequest(String url, OutputStream os, String id) {
		super(null, os, id, DEFAULT_RETRIES);
		this.url = url;
	}

	public JsonRequest addCall(JsonCall call) {
		calls.add(call);
		return this;
	}

	/**
	 * Builds a new POST on every call, so calls added after construction are sent.
	 */
	@Override
	public HttpUriRequest getHttpRequest() {
		JSONArray batch = new JSONArray();
		try {
			for (int i = 0; i < calls.size(); i++) {
				JsonCall call = calls.get(i);
				JSONObject o = new JSONObject();
				o.put("jsonrpc", "2.0");
				o.put("method", call.method);
				o.put("params", call.params);
				o.put("id", i + 1);
				batch.put(o);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		HttpPost post = new HttpPost(url);
		try {
			StringEntity entity = new StringEntity(batch.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return post;
	}

	/**
	 * One remote method call with its named parameters.
	 */
	public static class JsonCall {

		private String method;
		private JSONObject params;

		public JsonCall(String method, JSONObject params) {
			this.method = method;
			this.params = params;
		}
	}
}
