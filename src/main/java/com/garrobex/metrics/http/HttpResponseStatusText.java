package com.garrobex.metrics.http;

/**
 * Text forms matching the codes in HttpResponseStatus.
 */
class HttpResponseStatusText {

	/**
	 * Http request failed.
	 */
	final static String HTTP_FAILURE = "HTTP Failure";
	
	/**
	 * Status code (200) indicating the request succeeded
     * normally.
 */
	final static String HTTP_OK = "OK";
	
	/**
	 * We could not find the resource in the cache and therefore could
     * not return a response.
	 */
	final static String CACHE_NOT_FOUND = "Cache Not Found";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private HttpResponseStatusText() {
		// This will never be called.
	}
}
