package network.http.client;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP form-POST client: posts a form-urlencoded body off the calling thread and hands the reply
 * to a listener, whose second int echoes the caller's request id.
 */
public class HttpPoster {

	/** System property naming the server that requests for the vendor's hosts go to. */
	public static final String SERVER_PROPERTY = "vendor.server";

	public interface HttpPostResponseListener {
		void onHttpPostResponse(int status, int requestId, boolean success, String body, int errorCode);
	}

	/**
	 * status is the HTTP status (0 when none came back); success is false on a transport failure
	 * or a status other than 200. rejectRedirects stops the connection following redirects.
	 * onMainThread delivers the reply on the main thread. The third and fifth arguments have no
	 * use that a caller shows.
	 */
	public static void post(final String url, final boolean rejectRedirects, String extra,
			final String formBody, int mode, final int requestId,
			final HttpPostResponseListener listener, final boolean onMainThread) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String body = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(route(url)).openConnection();
					conn.setInstanceFollowRedirects(!rejectRedirects);
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write((formBody == null ? "" : formBody).getBytes("UTF-8"));
					out.close();
					status = conn.getResponseCode();
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					for (int n; in != null && (n = in.read(b)) > 0; ) {
						buf.write(b, 0, n);
					}
					body = buf.toString("UTF-8");
				} catch (Exception e) {
					body = null;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final int code = status;
				final String reply = body;
				final boolean success = status == 200 && body != null;
				Runnable deliver = new Runnable() {
					@Override
					public void run() {
						listener.onHttpPostResponse(code, requestId, success, reply, success ? 0 : -1);
					}
				};
				if (onMainThread) {
					new Handler(Looper.getMainLooper()).post(deliver);
				} else {
					deliver.run();
				}
			}
		}).start();
	}

	/** Sends requests for the vendor's hosts (*.vendor.example) to the server the setting names. */
	static String route(String url) {
		URL u;
		try {
			u = new URL(url);
		} catch (Exception e) {
			return url;
		}
		if (!u.getHost().endsWith("vendor.example")) {
			return url;
		}
		String base = System.getProperty(SERVER_PROPERTY, "http://localhost:8787");
		return base + u.getFile();
	}
}
