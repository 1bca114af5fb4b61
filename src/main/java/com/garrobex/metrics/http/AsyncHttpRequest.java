package com.garrobex.metrics.http;

import android.os.AsyncTask;

/**
 * Creates an AsyncHttpRequest with an internal HttpRequestTask instance. Runs on another thread using AsyncTask. On
 * completion, returns a HttpResponse object through event handler. The response is not resolved or bound to a result or
 * error.
 * 
 * Example usage:
 * 
 * <code>
 * 	AsyncHttpRequest httpRequest;
 * 	HttpHeaders headers;
 * 	private void send() {
 * 		headers = new HttpHeaders();
 * 		headers.setHeader("Authorization", "OAuth <ACCESS_TOKEN>");
 * 		httpRequest = AsyncHttpRequest.post("https://api.example/v1/favorites/add_favorites?ids=3", headers, null, new IHttpResponseHandler() {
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
public final class AsyncHttpRequest {
	private String mMethod;
	private String mUrl;
	private HttpHeaders mHeaders;
	private byte[] mBody;
	private IHttpResponseHandler mResponseHandler;
	private HttpRequestTask mHttpRequestTask;
	private HttpResponse mHttpResponse;

	private static String sUserAgent;

	/**
	 * @param method
	 * @param url
	 * @param headers
	 * @param body
	 * @param responseHandler
	 */
	public AsyncHttpRequest(String method, String url, HttpHeaders headers, byte[] body,
			IHttpResponseHandler responseHandler) {
		mMethod = method;
		mUrl = url;
		// A new header set is made only when headers is null and a user agent is set; otherwise
		// the caller's object, possibly null, is used as is.
		mHeaders = (headers == null && sUserAgent != null) ? new HttpHeaders() : headers;
		// This changes the caller's HttpHeaders object, so a headers instance reused across
		// requests carries this User-Agent.
		if (sUserAgent != null) mHeaders.setHeader("User-Agent", sUserAgent);
		mBody = body;
		mResponseHandler = responseHandler;
		// An AsyncTask runs once, so each AsyncHttpRequest can be executed only once.
		mHttpRequestTask = new HttpRequestTask();
	}

	/**
	 * @see android.os.AsyncTask#cancel(boolean)
	 */
	public void cancel() {
		// cancel(false) does not interrupt a request that is running; it only stops onPostExecute,
		// so the handler never fires.
		mHttpRequestTask.cancel(false);
	}

	/**
	 * @see android.os.AsyncTask#execute(Object[])
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	public void execute() {
		mHttpRequestTask.execute();
	}

	/**
	 * @param url
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpRequest get(String url, IHttpResponseHandler responseHandler) {
		return execute("GET", url, null, null, responseHandler);
	}

	/**
	 * @param url
	 * @param headers
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpRequest get(String url, HttpHeaders headers, IHttpResponseHandler responseHandler) {
		return execute("GET", url, headers, null, responseHandler);
	}

	/**
	 * @param url
	 * @param body
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpRequest post(String url, byte[] body, IHttpResponseHandler responseHandler) {
		return execute("POST", url, null, body, responseHandler);
	}

	/**
	 * @param url
	 * @param headers
	 * @param body
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpRequest post(String url, HttpHeaders headers, byte[] body,
			IHttpResponseHandler responseHandler) {
		return execute("POST", url, headers, body, responseHandler);
	}

	/**
	 * @param method
	 * @param url
	 * @param headers
	 * @param body
	 * @param responseHandler
	 * @return
	 */
	public static AsyncHttpRequest execute(String method, String url, HttpHeaders headers, byte[] body,
			IHttpResponseHandler responseHandler) {
		AsyncHttpRequest httpRequest = new AsyncHttpRequest(method, url, headers, body, responseHandler);
		httpRequest.execute();
		return httpRequest;
	}

	public static String getUserAgent() {
		return sUserAgent;
	}

	/**
	 * This value is separate from HttpRequest's user agent and from AsyncHttpCacheRequest's user
	 * agent.
	 */
	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	private class HttpRequestTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread. The response is passed to onPostExecute through this field.
			mHttpResponse = HttpRequest.execute(mMethod, mUrl, mHeaders, mBody);
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			if (mResponseHandler != null) {
				mResponseHandler.onResponseCompleted(mHttpResponse);
			}
		}
	}
}
