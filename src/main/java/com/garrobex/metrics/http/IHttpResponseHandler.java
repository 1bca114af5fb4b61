package com.garrobex.metrics.http;

/**
 * The interface that handles an HTTP response.  
 *
 */

public interface IHttpResponseHandler {

	/**
	 * Callback method that will be called after the HTTP request has
	 * received an HTTP response.
	 * 
	 * @param result The HTTP response.
	 */
	public void onResponseCompleted(HttpResponse result);
}
