package com.garrobex.metrics.http;

import android.content.Context;

import java.net.HttpURLConnection;

/**
 * The HttpCacheRequest differs from HttpRequest by allowing caching local for the requests
 * 
 */
public class HttpCacheRequest {

	/**
	 * Long.MIN_VALUE is below 0, so it never reaches the expiration >= 0 branch below.
	 */
	public static final long EXPIRATION_REQUEST_CACHE_ONLY = Long.MIN_VALUE;
	public static final long EXPIRATION_FORCE_REFRESH = -1;
	public static final long EXPIRATION_DEFAULT = 0;

	/**
	 * @param userAgent
	 *            Sets your default userAgent. This userAgent will be sent with every HTTP request.
	 */
	public static void setUserAgent(String userAgent) {
		HttpRequest.setUserAgent(userAgent);
	}

	/**
	 * @return Returns the current userAgent set globally on HttpRequest.
	 */
	public static String getUserAgent() {
		return HttpRequest.getUserAgent();
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse get(Context context, String url) {
		return execute(context, "GET", url, null, null);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param expiration
	 *            an as a {@code long} expiration (where -1 forces a refresh)
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse get(Context context, String url, long expiration) {
		return execute(context, "GET", url, null, null, expiration, null);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse get(Context context, String url, HttpHeaders headers) {
		return execute(context, "GET", url, headers, null);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @param expiration
	 *            an as a {@code long} expiration (where -1 forces a refresh)
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse get(Context context, String url, HttpHeaders headers, long expiration) {
		return execute(context, "GET", url, headers, null, expiration, null);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @param expiration
	 *            an as a {@code long} expiration (where -1 forces a refresh)
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse get(Context context, String url, HttpHeaders headers, long expiration,
			HttpCacheFormatter cacheFormatter) {
		return execute(context, "GET", url, headers, null, expiration, cacheFormatter);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param body
	 *            the body data in byte array to be sent with the HttpRequest
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse post(Context context, String url, byte[] body) {
		return execute(context, "POST", url, null, body);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param body
	 *            the body data in byte array to be sent with the HttpRequest
	 * @param expiration
	 *            an as a {@code long} expiration (where -1 forces a refresh)
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse post(Context context, String url, byte[] body, long expiration) {
		return execute(context, "POST", url, null, body, expiration, null);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @param body
	 *            the body data in byte array to be sent with the HttpRequest
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse post(Context context, String url, HttpHeaders headers, byte[] body) {
		return execute(context, "POST", url, headers, body);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @param body
	 *            the body data in byte array to be sent with the HttpRequest
	 * @param expiration
	 *            an as a {@code long} expiration (where -1 forces a refresh)
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse post(Context context, String url, HttpHeaders headers, byte[] body, long expiration) {
		return execute(context, "POST", url, headers, body, expiration, null);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @param body
	 *            the body data in byte array to be sent with the HttpRequest
	 * @param expiration
	 *            an as a {@code long} expiration (where -1 forces a refresh)
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse post(Context context, String url, HttpHeaders headers, byte[] body,
			long expiration, HttpCacheFormatter cacheFormatter) {
		return execute(context, "POST", url, headers, body, expiration, cacheFormatter);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * @param context
	 *            the Android Context
	 * @param method
	 *            the HTTP method
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @param body
	 *            the body data in byte array to be sent with the HttpRequest
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse execute(Context context, String method, String url, HttpHeaders headers, byte[] body) {
		return execute(context, method, url, headers, body, EXPIRATION_DEFAULT, null);
	}

	/**
	 * Sends a synchronous HttpCacheRequest and returns a HttpCacheResponse. *IMPORTANT* Make sure when you run this
	 * synchronous HttpCacheRequest on a background thread.
	 * 
	 * If a cached response exists and has not expired it is returned; otherwise the request is sent with HttpRequest
	 * and a response with status 200 is saved in the cache.
	 * 
	 * @param context
	 *            the Android Context
	 * @param method
	 *            the HTTP method
	 * @param url
	 *            the URL for the HttpRequest
	 * @param headers
	 *            the HttpHeaders to be sent with the HttpRequest
	 * @param body
	 *            the body data in byte array to be sent with the HttpRequest
	 * @param expiration
	 *            a {@code long} indicating the expiration time in milliseconds to determine if a request is expired,
	 *            set to 0 for no expiration (the cached response is then only checked by its own expiry), set to -1 to
	 *            force to bypass cache and refresh data, set to {@code EXPIRATION_REQUEST_CACHE_ONLY} to prevent any
	 *            new HTTP request and only look for results on cache. For static resources like images, an expiration
	 *            like 7 * 24 * 60 * 60 * 1000 is appropriate.
	 * @param cacheFormatter
	 *            an {@code HttpCacheFormatter}
	 * @return the HttpResponse object
	 */
	public static HttpCacheResponse execute(Context context, String method, String url, HttpHeaders headers,
			byte[] body, long expiration, HttpCacheFormatter cacheFormatter) {
		HttpCacheResponse response = null;
		// The formatter changes only the cache key. The network request still uses the original
		// url and body.
		String useUrl = url;
		byte[] urlData = body;
		if (cacheFormatter != null) {
			useUrl = cacheFormatter.formatUrl(url);
			urlData = cacheFormatter.formatBody(body);
		}
		HttpCacheResponse responseFromCache = null;
		// A cache lookup is skipped only for a forced refresh. Every other value, cache-only
		// included, reads the cache first.
		if (expiration != EXPIRATION_FORCE_REFRESH) {
			// check for local cache
			responseFromCache = HttpCacheManager.getCacheHttpResponse(context, useUrl, urlData);
		}
		// With cache-only, the network is never contacted; a miss gives status -1 instead of a
		// null response.
		if (expiration == EXPIRATION_REQUEST_CACHE_ONLY) {
			if (responseFromCache == null) {
				response = new HttpCacheResponse();
				response.status = HttpResponseStatus.CACHE_NOT_FOUND;
				response.statusText = HttpResponseStatusText.CACHE_NOT_FOUND;
			} else {
				response = responseFromCache;
			}
		}
		if (expiration == EXPIRATION_FORCE_REFRESH) {
			// load a fresh object without using cache even if exist
			HttpResponse httpResponse = HttpRequest.execute(method, url, headers, body);
			response = new HttpCacheResponse(httpResponse);
			// Only responses with status 200 are cached. Any other status is returned without
			// being stored.
			if (response.status == HttpURLConnection.HTTP_OK) {
				HttpCacheManager.saveCacheHttpResponse(context, useUrl, urlData, response);
				// return a copy of the saved object
				response = new HttpCacheResponse(response);
			}
		}
		// Any value of 0 or more ends up here. Negative values other than the two constants match
		// no branch and return null.
		if (expiration >= EXPIRATION_DEFAULT) {
			// check to see if data exists and has not expired
			if (responseFromCache == null || isCacheResponseExpired(responseFromCache, expiration)) {
				// cache not found or expired
				HttpResponse httpResponse = HttpRequest.execute(method, url, headers, body);
				response = new HttpCacheResponse(httpResponse);
				// if the status is not 200, return the response but do not cache it
				if (response.status == HttpURLConnection.HTTP_OK) { // if 200, save response to cache
					HttpCacheManager.saveCacheHttpResponse(context, useUrl, urlData, response);
					response = new HttpCacheResponse(response); // return a copy of the saved object
				}
			} else {
				// This is the cached object itself, not a copy, with isFromCache already set to
				// true.
				response = responseFromCache;
			}
		}
		return response;
	}

	private static boolean isCacheResponseExpired(HttpCacheResponse response, long expirationMS) {
		boolean res = false;
		// Zero skips the age check. For example, with expirationMS 60000, an entry received 61000
		// ms ago counts as expired.
		if (expirationMS > EXPIRATION_DEFAULT) {
			if ((System.currentTimeMillis() - response.received) > expirationMS) {
				res = true;
			} else {
				res = false;
			}
		}
		if (!res) {
			// Even when the age limit is met, an entry past its own expiry is refetched.
			res = response.isExpired();
		}
		return res;
	}

}
