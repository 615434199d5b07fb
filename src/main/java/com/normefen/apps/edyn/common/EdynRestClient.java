/*
 * Wraps an AsyncHttpClient for the app's REST calls and passes the EdynApp instance as the context
 * of every request. Relative paths get a fixed base URL from getAbsoluteUrl, while the Full and
 * FullUrl methods take complete URLs, and every URL then goes through toServer. getInstance builds
 * a new client on each call, so headers, credentials and timeouts set on one returned object do
 * not carry over to another. Headers added by the private delete and credentials from setBasicAuth
 * or the credential delete stay on that client for its later requests.
 */
package com.normefen.apps.edyn.common;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.models.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

import org.json.JSONObject;

public class EdynRestClient {

	private static EdynRestClient sInstance;
	
	private static final String TAG = EdynRestClient.class.getSimpleName() + " [EDYN] ";
	
	private AsyncHttpClient mAsynHttpClient;
	
	// ================================================================================
	// Public
	// ================================================================================
	
	public static EdynRestClient getInstance() {
		// A fresh client on every call, so callers that chain setTimeout or
		// setMaxRetriesAndTimeout must make their request on that same returned object.
		sInstance = new EdynRestClient();
		return sInstance;
	}
	
	@SuppressWarnings("deprecation")
	private EdynRestClient() {
		mAsynHttpClient = new AsyncHttpClient();
	
		// Ten seconds, in milliseconds.
		mAsynHttpClient.setTimeout(10000);
	}
	
	/**
	 * With the system property {@code edyn.server} set (e.g. {@code http://127.0.0.1:8080/}), the scheme and
	 * host of every URL the app builds become it; unset, the URL stays as the code names it.
	 */
	public static String toServer(String url) {
		String server = System.getProperty("edyn.server");
		if (server == null || server.isEmpty() || url == null) {
			return url;
		}
		int start = url.indexOf("://");
		int path = start < 0 ? -1 : url.indexOf('/', start + 3);
		String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
		// A URL with no path after the host, or with no "://" at all, maps to the server base
		// followed by a single slash.
		return base + (path < 0 ? "/" : url.substring(path));
	}

	public static String constructAuthorizationHeader(){
		User user = User.currentUser(EdynApp.getInstance());
		String token = "";
		// With no current user the token stays empty, and the header is "Bearer " with nothing
		// after it.
		if (user != null) {
			token = user.getAccessToken();
		}
		return "Bearer " + token;
	}
	
	public void cancelAllRequests(boolean mayInterruptIfRunning) {
		Log.d(TAG," [cancelAllRequests] ");
		mAsynHttpClient.cancelAllRequests(mayInterruptIfRunning);
	}
	
	public void delete(String email, String pwd, String url, Header[] headers, ResponseHandlerInterface responseHandler) {
		Log.d(TAG," [DELETE]\turl " + url);
		
		// The credentials stay on this client and apply to its later requests too.
		mAsynHttpClient.setBasicAuth(email,pwd);
		mAsynHttpClient.delete(EdynApp.getInstance(), toServer(getAbsoluteUrl(url)), headers, responseHandler);
	}
	
	public void delete(String url, Header[] headers, HttpEntity entity , String contentType, ResponseHandlerInterface responseHandler) {
		delete(url, false, headers, entity , contentType, responseHandler);
	}
	
	public void deleteFull(String url, Header[] headers, HttpEntity entity , String contentType, ResponseHandlerInterface responseHandler) {
		delete(url, true, headers, entity , contentType, responseHandler);
	}
	
	private void delete(String url, boolean isFullUrl, Header[] headers, HttpEntity entity , String contentType, ResponseHandlerInterface responseHandler) {
		Log.d(TAG," [DELETE]\turl " + url);
		
		// Headers go onto the client itself, not just this call, so they are sent with every later
		// request from it until clearHeaders runs. The array must be non-null.
		for(Header header:headers){
			mAsynHttpClient.addHeader(header.getName(), header.getValue());
		}
		// isFullUrl decides whether the base URL is prepended.
		mAsynHttpClient.delete(EdynApp.getInstance(), toServer(isFullUrl ? url : getAbsoluteUrl(url)), entity, contentType, responseHandler);
	}

	public void getFull(String url, Header[] headers, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		Log.d(TAG," [getFull] " + url);

		// The URL is used as given apart from toServer, and query parameters come from params.
		mAsynHttpClient.get(EdynApp.getInstance(), toServer(url), headers, params, responseHandler);
	}
	
	public void post(String url, Header[] headers, HttpEntity entity , String contentType, ResponseHandlerInterface responseHandler) {
		
		Log.d(TAG," [POST]\turl " + url);
		
		for(Header header:headers){
			// header values may carry the access token, so only names are logged
			Log.d(TAG, header.getName()+"  <hidden>");
		}
		
		// Reading and parsing the body serves only the log line; any failure there is logged and
		// the request is still sent.
		if (entity != null) {
			String retSrc;
			try {
				retSrc = EntityUtils.toString(entity);
				// parsing the string to JSON object
				JSONObject result = new JSONObject(retSrc);
				Log.d(TAG," entity "+result.toString());
			} catch (Exception e) {
				Log.d(TAG, e);
			}
		}
		
		Log.d(TAG," contentType "+contentType);
		
		// The url is relative here and gets the base prepended.
		mAsynHttpClient.post(EdynApp.getInstance(), toServer(getAbsoluteUrl(url)), headers, entity , contentType, responseHandler);
	}
	
	public void putFullUrl(String url, Header[] headers, HttpEntity entity , String contentType, ResponseHandlerInterface responseHandler) {

		Log.d(TAG, " [POST]\turl " + url);

		for(Header header:headers){
			String format = "(Name: Value)=(%s: %s)";
            Log.d(TAG, String.format(format, header.getName(), "<hidden>"));
		}
		
		if (entity != null) {
			String retSrc;
			try {
				retSrc = EntityUtils.toString(entity);
				Log.d(TAG, " entity " + retSrc);
			} catch (IOException e) {
				Log.e(TAG, "",e);
			}
			
		}
		
		Log.d(TAG, " contentType " + contentType);

		// The url is used as given, without the base.
		mAsynHttpClient.put(EdynApp.getInstance(), toServer(url), headers, entity, contentType, responseHandler);
	}
	
	public void put(String url, Header[] headers, HttpEntity entity , String contentType, ResponseHandlerInterface responseHandler) {

		Log.d(TAG, " [POST]\turl " + url);



		mAsynHttpClient.put(EdynApp.getInstance(), toServer(getAbsoluteUrl(url)), headers, entity, contentType, responseHandler);
	}
	
	public void postFullUrl(String url, Header[] headers, HttpEntity entity , String contentType, ResponseHandlerInterface responseHandler) {
		Log.d(TAG, " [POST FULL URL]\turl " + url);
		mAsynHttpClient.post(EdynApp.getInstance(), toServer(url), headers, entity , contentType, responseHandler);
	}
	
	public void setBasicAuth(String username, String password) {
		mAsynHttpClient.setBasicAuth(username, password);
	}
	
	/**
	 * Returns this so calls can chain on the object from getInstance.
	 */
	public EdynRestClient setMaxRetriesAndTimeout(int retries, int timeout) {
		Log.d(TAG," [setMaxRetriesAndTimeout] ");
		mAsynHttpClient.setMaxRetriesAndTimeout(retries, timeout);
		return this;
	}
	
	public EdynRestClient setTimeout(int value) {
		Log.d(TAG," [setTimeout] ");
		mAsynHttpClient.setTimeout(value);
		return this;
	}
	

	// ================================================================================
	// Private
	// ================================================================================
	private String getAbsoluteUrl(String relativeUrl) {
		// Plain concatenation onto a base that already ends in a slash, so a relativeUrl starting
		// with a slash gives a double slash.
		return "https://api.identity.example/" + relativeUrl;
	}

	/**
	 * Removes headers added to the client, including those left by the private delete.
	 */
	public void clearHeaders() {
		mAsynHttpClient.removeAllHeaders();
		
	}
}
