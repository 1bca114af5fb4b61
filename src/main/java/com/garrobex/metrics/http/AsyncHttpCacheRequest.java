package com.garrobex.metrics.http;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Creates an AsyncHttpCacheRequest with an internal HttpRequestTask instance. Runs on another thread using
 * AsyncTask. On completion, returns a HttpResponse object through event handler. The response is not resolved or bound
 * to a result or error.
 * 
 * Example usage:
 * 
 * <code>
 * 	AsyncHttpCacheRequest httpRequest;
 * 	HttpHeaders headers;
 * 	private void send() {
 * 		headers = new HttpHeaders();
 * 		headers.setHeader("Authorization", "OAuth <ACCESS_TOKEN>");
 * 		httpRequest = AsyncHttpCacheRequest.post(context, "https://api.example/v1/favorites/add_favorites?ids=3", headers, null, new IHttpResponseHandler() {
 * 		public void onResponseCompleted(HttpResponse httpResponse) {
 * 			Log.d("PrefTestActivity", getResponseText(httpResponse));
 * 		}});
 * 	}
 * 	private String getResponseText(HttpResponse httpResponse) {
 * 		if (httpResponse.status != 0) {
 * 			return "status=" + httpResponse.status + ((httpResponse.getData() == null) ? "" : "\r\n" + new String(httpResponse.getData()));
 * 		} else {
 * 			return httpResponse.statusText;
 * 		}
 * 	}
 * 	private void cancel() { // call cancel() if app on background or no longer needs request results
 * 		if (httpRequest != null) httpRequest.cancel();
 * 	}
 * </code>
 * 
 * @see HttpRequest
 * @see HttpResponse
 * @see HttpCacheRequest
 * @see HttpCacheResponse
 */
public final class AsyncHttpCacheRequest {
	private Context mContext;
	private String mMethod;
	private String mUrl;
	private HttpHeaders mHeaders;
	private byte[] mBody;
	private long mExpirationMS;
	private HttpCacheFormatter mCacheFormatter;
	private IHttpResponseHandler mResponseHandler;
	private HttpRequestTask mHttpRequestTask;
	private HttpResponse mHttpResponse;

	private static String sUserAgent;

	/**
	 * @param context
	 * @param url
	 * @param headers
	 * @param body
	 */
	public AsyncHttpCacheRequest(Context context, String method, String url, HttpHeaders headers, byte[] body,
			long expirationMS, HttpCacheFormatter cacheFormatter, IHttpResponseHandler responseHandler) {
		mContext = context;
		mMethod = method;
		mUrl = url;
		// A new header set is made only when headers is null and a user agent is set; with both
		// null, mHeaders stays null and no header is added.
		mHeaders = (headers == null && sUserAgent != null) ? new HttpHeaders() : headers;
		// This writes into the caller's HttpHeaders object, so a shared headers instance also
		// gains the User-Agent header.
		if (sUserAgent != null) mHeaders.setHeader("User-Agent", sUserAgent);
		mBody = body;
		mResponseHandler = responseHandler;
		mExpirationMS = expirationMS;
		mCacheFormatter = cacheFormatter;
		// One task per request: an AsyncTask can be executed only once, so calling execute() twice
		// on this object throws.
		mHttpRequestTask = new HttpRequestTask();
	}

	/**
	 * @see android.os.AsyncTask#cancel(boolean)
	 */
	public void cancel() {
		// Passing false lets a running doInBackground finish; onPostExecute is then skipped, so
		// the handler is not called.
		mHttpRequestTask.cancel(false);
	}

	/**
	 * @see android.os.AsyncTask#execute(Object[])
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	public void execute() {
		// AsyncTask.execute must be called from the main thread; the handler then runs on the main
		// thread.
		mHttpRequestTask.execute();
	}

	/**
	 * @param context
	 * @param url
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest get(Context context, String url, IHttpResponseHandler responseHandler) {
		return execute(context, "GET", url, null, null, responseHandler);
	}

	/**
	 * @param context
	 * @param url
	 * @param headers
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest get(Context context, String url, HttpHeaders headers,
			IHttpResponseHandler responseHandler) {
		return execute(context, "GET", url, headers, null, responseHandler);
	}

	/**
	 * @param context
	 * @param url
	 * @param headers
	 * @param expirationMS
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest get(Context context, String url, HttpHeaders headers, long expirationMS,
			IHttpResponseHandler responseHandler) {
		return execute(context, "GET", url, headers, null, expirationMS, null, responseHandler);
	}

	/**
	 * @param context
	 * @param url
	 * @param headers
	 * @param expirationMS
	 * @param cacheFormatter
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest get(Context context, String url, HttpHeaders headers, long expirationMS,
			HttpCacheFormatter cacheFormatter, IHttpResponseHandler responseHandler) {
		return execute(context, "GET", url, headers, null, expirationMS, cacheFormatter,
				responseHandler);
	}

	/**
	 * @param context
	 * @param url
	 * @param body
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest post(Context context, String url, byte[] body,
			IHttpResponseHandler responseHandler) {
		return execute(context, "POST", url, null, body, responseHandler);
	}

	/**
	 * @param context
	 * @param url
	 * @param headers
	 * @param body
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest post(Context context, String url, HttpHeaders headers, byte[] body,
			IHttpResponseHandler responseHandler) {
		return execute(context, "POST", url, headers, body, responseHandler);
	}

	/**
	 * @param context
	 * @param url
	 * @param headers
	 * @param body
	 * @param expirationMS
	 * @param cacheFormatter
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest post(Context context, String url, HttpHeaders headers, byte[] body,
			long expirationMS, HttpCacheFormatter cacheFormatter, IHttpResponseHandler responseHandler) {
		return execute(context, "POST", url, headers, body, expirationMS, cacheFormatter,
				responseHandler);
	}

	/**
	 * @param context
	 * @param url
	 * @param headers
	 * @param body
	 * @param expirationMS
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest post(Context context, String url, HttpHeaders headers, byte[] body,
			long expirationMS, IHttpResponseHandler responseHandler) {
		return execute(context, "POST", url, headers, body, expirationMS, null, responseHandler);
	}

	/**
	 * @param context
	 * @param method
	 * @param url
	 * @param headers
	 * @param body
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest execute(Context context, String method, String url, HttpHeaders headers,
			byte[] body, IHttpResponseHandler responseHandler) {
		// An expiration of 0 uses the default cache rule: refetch only when there is no entry or
		// the entry has expired.
		return execute(context, method, url, headers, body, HttpCacheRequest.EXPIRATION_DEFAULT, null, responseHandler);
	}

	/**
	 * @param context
	 * @param method
	 * @param url
	 * @param headers
	 * @param body
	 * @param expirationMS
	 * @param cacheFormatter
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpCacheRequest execute(Context context, String method, String url, HttpHeaders headers,
			byte[] body, long expirationMS, HttpCacheFormatter cacheFormatter, IHttpResponseHandler responseHandler) {
		AsyncHttpCacheRequest httpRequest = new AsyncHttpCacheRequest(context, method, url, headers, body,
				expirationMS, cacheFormatter, responseHandler);
		// The request is already running when this returns, so the returned object is only useful
		// for cancel().
		httpRequest.execute();
		return httpRequest;
	}

	public static String getUserAgent() {
		return sUserAgent;
	}

	public static void setUserAgent(String userAgent) {
		// Shared by all instances and read only in the constructor, so it affects only requests
		// built after this call.
		sUserAgent = userAgent;
	}

	private class HttpRequestTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the result is kept in a field because the task's own
			// result type is Void.
			mHttpResponse = HttpCacheRequest.execute(mContext, mMethod, mUrl, mHeaders, mBody, mExpirationMS,
					mCacheFormatter);
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			// A null handler is allowed; the response is then fetched and cached but not
			// delivered.
			if (mResponseHandler != null) {
				mResponseHandler.onResponseCompleted(mHttpResponse);
			}
		}
	}

}
