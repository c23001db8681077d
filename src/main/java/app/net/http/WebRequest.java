package app.net.http;

import network.http.client.HttpPoster;

/** The same form-POST client as HttpPoster, under the name VersionChecker uses. */
public class WebRequest {

	public interface ResultListener {
		void onResult(int status, int requestId, boolean success, String body, int errorCode);
	}

	/** As HttpPoster.post: the listener's second int echoes requestId. */
	public static void post(String url, boolean rejectRedirects, String extra, String formBody,
			int mode, int requestId, final ResultListener listener, boolean onMainThread) {
		HttpPoster.post(url, rejectRedirects, extra, formBody, mode, requestId,
				new HttpPoster.HttpPostResponseListener() {
					@Override
					public void onHttpPostResponse(int status, int id, boolean success, String body, int errorCode) {
						listener.onResult(status, id, success, body, errorCode);
					}
				}, onMainThread);
	}
}
