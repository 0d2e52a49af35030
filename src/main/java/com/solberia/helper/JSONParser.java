package com.solberia.helper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.List;

public class JSONParser {

	public JSONParser() {
	}

	/**
	 * Sends the params by POST (as a form) or GET (in the query) and returns the response body,
	 * or null when the request fails or the status is not 2xx.
	 */
	public String makeHttpRequest(String url, String method, List<NameValuePair> params) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse;
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				httpResponse = httpClient.execute(httpPost);
			} else {
				String paramString = URLEncodedUtils.format(params, "utf-8");
				url += (url.contains("?") ? "&" : "?") + paramString;
				httpResponse = httpClient.execute(new HttpGet(url));
			}
			int status = httpResponse.getStatusLine().getStatusCode();
			String body = httpResponse.getEntity() == null ? ""
					: EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			if (status < 200 || status > 299)
				return null;
			return body;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
