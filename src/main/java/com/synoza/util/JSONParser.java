/*
 * Sends one HTTP or HTTPS request per makeHttpRequest call and returns the body of a 200 response
 * as a string. The parameters are joined into a key=value&key=value string. For POST that string
 * goes in the request body; for GET it goes in the query string. The URL, both connections, the
 * last body and the last headers live in fields, so one instance carries them from call to call.
 * getHttpHeaders reports the headers of the latest 200 response. Every failure is logged and
 * rethrown to the caller.
 */
package com.synoza.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class JSONParser {
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String LOG_TAG = this.getClass().getName();

	private URL urlObj;
	private HttpURLConnection connHttp;
	private HttpsURLConnection connHttps;

	/**
	 * Set only when a response has status 200; null until the first such call.
	 */
	private Map<String, List<String>> httpHeaders;

	/**
	 * Starts empty and is overwritten only on status 200, because any other status throws before
	 * this value is returned.
	 */
	private String response = "";

	/**
	 * The method makeHttpRequest() is used to send the
	 * URL & URL-encoded parameters to the Server & receive back the response body.
	 *
	 * @param url
	 *            - URL of the WebService
	 * @param method
	 *            - Method Type POST / GET
	 * @param params
	 *            - request parameters, URL-encoded before sending
	 * @return This method returns response from WebService.
	 * @throws MalformedURLException
	 * @throws ProtocolException
	 * @throws Exception
	 */
	public String makeHttpRequest(String url, String method, HashMap<String, String> params) throws Exception {
		// Keys are appended as given and values are URL-encoded as UTF-8; a null value yields
		// key=. For example, a mapped to "x y" and b mapped to null give a=x+y&b=, in whatever
		// order the HashMap iterates.
		StringBuilder sbParams = new StringBuilder();
		int i = 0;
		for (String key : params.keySet()) {
			// i counts the pairs already appended, so & goes between pairs and never at the start.
			if (i != 0) {
				sbParams.append("&");
			}
			String value = params.get(key);
			if (value == null) {
				sbParams.append(key).append("=")
						.append("");
			} else {
				sbParams.append(key).append("=")
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			i++;
		}

		Log.d(LOG_TAG, sbParams.toString());

		try {
			// check for request method
			if (method != null && method.equals("POST")) {
				urlObj = new URL(url);
				boolean isHTTPS = urlObj.getProtocol().toLowerCase().equals("https");
				if (isHTTPS) {
					connHttps = (HttpsURLConnection) urlObj.openConnection();

					connHttps.setRequestMethod("POST");
					connHttps.setDoInput(true);
					connHttps.setDoOutput(true);
					connHttps.setUseCaches(false);
					// The read timeout is 120000 ms (two minutes) and the connect timeout is 15000
					// ms; the GET branches use the same values.
					connHttps.setReadTimeout(120000);
					connHttps.setConnectTimeout(15000);
				} else {
					connHttp = (HttpURLConnection) urlObj.openConnection();

					connHttp.setRequestMethod("POST");
					connHttp.setDoInput(true);
					connHttp.setDoOutput(true);
					connHttp.setUseCaches(false);
					connHttp.setReadTimeout(120000);
					connHttp.setConnectTimeout(15000);
				}
			} else if (method != null && method.equals("GET")) {
				// request method is GET
				if (sbParams.length() != 0) {
					url += "?" + sbParams.toString();
				}
				Log.d(LOG_TAG, url);
				urlObj = new URL(url);
				boolean isHTTPS = urlObj.getProtocol().toLowerCase().equals("https");
				if (isHTTPS) {
					connHttps = (HttpsURLConnection) urlObj.openConnection();
					connHttps.setRequestMethod("GET");
					connHttps.setDoInput(true);
					// GET has no body, so the getDoOutput check below skips writing.
					connHttps.setDoOutput(false);
					connHttps.setUseCaches(false);
					connHttps.setReadTimeout(120000);
					connHttps.setConnectTimeout(15000);
				} else {
					connHttp = (HttpURLConnection) urlObj.openConnection();
					connHttp.setRequestMethod("GET");
					connHttp.setDoInput(true);
					connHttp.setDoOutput(false);
					connHttp.setUseCaches(false);
					connHttp.setReadTimeout(120000);
					connHttp.setConnectTimeout(15000);
				}
			}
		} catch (MalformedURLException | ProtocolException e) {
			Log.w(LOG_TAG ,"URL is malformed");
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			Log.w(LOG_TAG ,"Some connection problem occured");
			e.printStackTrace();
			throw e;
		}


		// The connection field is chosen again from urlObj's protocol, which matches the branch
		// that opened it above.
		try {
			String urlParameters = sbParams.toString();
			DataOutputStream wr;
			InputStream is;

			if (urlObj.getProtocol().toLowerCase().equals("https")) {
				// Only a POST sends a body. Calling getOutputStream() already opens the connection,
				// so the connect() call that follows is then ignored.
				if (connHttps.getDoOutput()) {
					wr = new DataOutputStream(connHttps.getOutputStream());
					// writeBytes writes the low eight bits of each char; URL-encoded values are
					// plain ASCII.
					wr.writeBytes(urlParameters);
				}
				connHttps.connect();

				int http_code = connHttps.getResponseCode();
				// Only status 200 updates response and httpHeaders. Any other status throws.
				if (http_code == 200) {
					httpHeaders = connHttps.getHeaderFields();
					is = connHttps.getInputStream();
					// new String(bytes) decodes with the platform default charset.
					response = new String(readInputStreamToByte(is));
				}
				// Disconnect runs before the status check throws, so the connection is closed on a
				// non-200 status too.
				connHttps.disconnect();
				if (http_code != 200) {
					throw new IOException("Server answered with status " + http_code);
				}
			} else {
				if (connHttp.getDoOutput()) {
					wr = new DataOutputStream(connHttp.getOutputStream());
					wr.writeBytes(urlParameters);
				}
				connHttp.connect();

				int http_code = connHttp.getResponseCode();
				if (http_code == 200) {
					httpHeaders = connHttp.getHeaderFields();
					is = connHttp.getInputStream();
					response = new String(readInputStreamToByte(is));
				}
				connHttp.disconnect();
				if (http_code != 200) {
					throw new IOException("Server answered with status " + http_code);
				}
			}

		} catch (MalformedURLException | ProtocolException e) {
			Log.w(LOG_TAG ,"URL is malformed");
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			Log.w(LOG_TAG ,"Some connection problem occured");
			e.printStackTrace();
			throw e;
		}

		return response;
	}

	/**
	 * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1, then
	 * closes both streams. A 2500-byte body, for example, arrives as reads of 1024, 1024 and 452
	 * bytes.
	 */
	private byte[] readInputStreamToByte(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Returns HTTP headers.
	 *
	 * @return The HTTP headers.
	 */
	public Map<String, List<String>> getHttpHeaders() {
		return httpHeaders;
	}
}
