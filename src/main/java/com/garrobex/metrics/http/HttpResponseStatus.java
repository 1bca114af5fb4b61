package com.garrobex.metrics.http;

/**
 * Status 0 marks a transport failure, distinct from every real HTTP status code.
 */
public class HttpResponseStatus {

	/**
	 * Http request failed.
	 */
	public static final int HTTP_FAILURE = 0;
	
	/**
	 * Status code (200) indicating the request succeeded normally.
	 */
	public static final int HTTP_OK = 200;
	
	/**
	 * We could not find the resource in the cache and therefore could
     * not return a response.
	 */
	public static final int CACHE_NOT_FOUND = -1;

	/**
	 * Holds constants only and is never instantiated.
	 */
	private HttpResponseStatus() {
		// This will never be called.
	}
}
