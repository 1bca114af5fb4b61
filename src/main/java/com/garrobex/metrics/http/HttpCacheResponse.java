/*
 * Adds a from-cache flag to HttpResponse and copies fields from a plain or cached response,
 * letting HttpCacheRequest wrap network results and return copies of what it caches.
 */
package com.garrobex.metrics.http;

/**
 * Valid values after request has been sent: <li>status<li>statusText<li>headers<li>mimetype<li>encoding<li>
 * transferencoding<li>received<li>expires<li>expiresstring<li>data<li>responsetext
 */
public class HttpCacheResponse extends HttpResponse {
	/**
	 * Set true by HttpCacheManager on each memory or database hit.
	 */
	public boolean isFromCache;

	// copy constructor
	public HttpCacheResponse(HttpCacheResponse httpCacheResponse) {
		// The cast selects the field-copying constructor, which leaves the flag unset, so it is
		// copied next.
		this((HttpResponse) httpCacheResponse);
		this.isFromCache = httpCacheResponse.isFromCache;
	}

	public HttpCacheResponse() {
	}

	/**
	 * Assigns references only, so headers, data and bitmap stay shared with the source.
	 */
	public HttpCacheResponse(HttpResponse httpResponse) {
		status = httpResponse.status;
		statusText = httpResponse.statusText;
		headers = httpResponse.headers;
		mimeType = httpResponse.mimeType;
		encoding = httpResponse.encoding;
		transferEncoding = httpResponse.transferEncoding;
		received = httpResponse.received;
		expires = httpResponse.expires;
		expiresString = httpResponse.expiresString;
		data = httpResponse.data;
		responseText = httpResponse.responseText;
		bitmap = httpResponse.bitmap;
		contentLength = httpResponse.contentLength;
	}

}
