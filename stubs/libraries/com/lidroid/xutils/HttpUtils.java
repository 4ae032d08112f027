// Replaces xUtils 2 HttpUtils: each request runs on its own thread over HttpURLConnection (so the
// JVM's http.proxyHost/http.proxyPort apply); the callback runs on the main thread.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class HttpUtils {

	/**
	 * Returns nothing, unlike xUtils 2, whose send is generic over the callback's type and returns
	 * an HttpHandler that can cancel the request; here each call starts its own daemon thread and
	 * the request cannot be stopped.
	 */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = request(method, url, params);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(body));
						}
					});
				} catch (final HttpException e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Returns the body of a 2xx answer; anything else is an HttpException. */
	private static String request(HttpMethod method, String url, RequestParams params) throws HttpException {
		HttpURLConnection c = null;
		try {
			String q = encode(params.getQueryStringParams());
			if (q.length() > 0) url += (url.indexOf('?') < 0 ? "?" : "&") + q;
			c = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are fixed at 15 s here, whereas xUtils 2 lets callers change them
			// through configTimeout and configSoTimeout.
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setRequestMethod(method.name());
			if (method == HttpMethod.POST) {
				List<Map.Entry<String, Object>> body = params.getBodyParams();
				boolean multipart = false;
				for (Map.Entry<String, Object> p : body) multipart |= p.getValue() instanceof File;
				c.setDoOutput(true);
				if (!multipart) {
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = c.getOutputStream();
					out.write(encode(body).getBytes("UTF-8"));
					out.close();
				} else {
					String b = "----xUtilsBoundary" + System.nanoTime();
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
					OutputStream out = c.getOutputStream();
					for (Map.Entry<String, Object> p : body) {
						String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"";
						Object v = p.getValue();
						if (v instanceof File) {
							out.write((head + "; filename=\"" + ((File) v).getName()
									+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
							InputStream in = new FileInputStream((File) v);
							copy(in, out);
							in.close();
						} else {
							out.write((head + "\r\n\r\n" + (v == null ? "" : v)).getBytes("UTF-8"));
						}
						out.write("\r\n".getBytes("UTF-8"));
					}
					out.write(("--" + b + "--\r\n").getBytes("UTF-8"));
					out.close();
				}
			}
			int code = c.getResponseCode();
			if (code < 200 || code > 299) throw new HttpException(code + " " + c.getResponseMessage(), null);
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
			copy(in, res);
			in.close();
			return res.toString("UTF-8");
		} catch (IOException e) {
			throw new HttpException(e.toString(), e);
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private static String encode(List<Map.Entry<String, Object>> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> p : params) {
			if (sb.length() > 0) sb.append('&');
			Object v = p.getValue();
			sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(v == null ? "" : v.toString(), "UTF-8"));
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
	}
}
