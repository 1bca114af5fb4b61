package com.garrobex.metrics.http;

import android.content.Context;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Manages internal cache-related features for HttpCacheRequest, such as the internal memory cache Map which hold
 * SoftReferences allowing the VM to free them if memory is low
 * 
 */
public class HttpCacheManager {

	/**
	 * Two levels of map: URL to a map from body key to response. Both levels are held softly, so
	 * the GC can drop either one. The maps and the database are used only under the class lock.
	 */
	static HashMap<String, SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>>> mMemoryCache = new HashMap<String, SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>>>();

	public static synchronized void clearCache(final Context context) {
		mMemoryCache.clear();
		HttpCacheDatabase.clearCache(context);
	}

	public static synchronized void trimCache(final Context context) {
		HttpCacheDatabase.trimCache(context);
	}

	static synchronized HttpCacheResponse getCacheHttpResponse(Context context, String useUrl, byte[] urlData) {

		HttpCacheResponse cachedResponse = null;
		String bodyKey = getBodyKey(urlData);
		SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>> refval;
		refval = mMemoryCache.get(useUrl);
		if (refval != null) {
			HashMap<String, SoftReference<HttpCacheResponse>> bodiesMap = refval.get();
			// The whole body map for this URL was collected, so every URL entry whose map is gone
			// is removed. The lookup then goes to the database.
			if (bodiesMap == null) {
				// clean references if the HashMap has been cleaned from memory
				Set<Entry<String, SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>>>> entrySet = mMemoryCache
						.entrySet();
				for (Iterator<Entry<String, SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>>>> itr = entrySet
						.iterator(); itr.hasNext();) {
					Entry<String, SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>>> entry = itr.next();
					SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>> ref = entry.getValue();
					if (ref != null) {
						if (ref.get() == null) {
							// remove entry
							itr.remove();
						}
					}
				}
			} else {
				SoftReference<HttpCacheResponse> ref = bodiesMap.get(bodyKey);
				if (ref != null) {
					cachedResponse = ref.get();
					// The response was collected, so all dead body entries for this URL are
					// removed. The lookup then goes to the database.
					if (cachedResponse == null) {
						// clean references if the HttpCacheResponse has been cleaned from memory
						Set<Entry<String, SoftReference<HttpCacheResponse>>> entrySet = bodiesMap.entrySet();
						for (Iterator<Entry<String, SoftReference<HttpCacheResponse>>> itr = entrySet.iterator(); itr
								.hasNext();) {
							Entry<String, SoftReference<HttpCacheResponse>> entry = itr.next();
							SoftReference<HttpCacheResponse> refVal = entry.getValue();
							if (refVal != null) {
								if (refVal.get() == null) {
									// remove entry
									itr.remove();
								}
							}
						}
					}
				}
			}
		}
		if (cachedResponse == null) {
			// get Response cached from database
			cachedResponse = HttpCacheDatabase.getCacheHttpResponse(context, useUrl, bodyKey);
			if (cachedResponse != null) {
				// put cached Response in memory cache
				addToMemoryCache(useUrl, bodyKey, cachedResponse);
			}
		}
		// This sets the flag on the shared cached object itself, not on a copy.
		if (cachedResponse != null) cachedResponse.isFromCache = true;
		return cachedResponse;
	}

	static synchronized void saveCacheHttpResponse(Context context, String useUrl, byte[] urlData, HttpCacheResponse response) {
		String bodyKey = getBodyKey(urlData);
		// The entry is written to both memory and the database, so both layers return it
		// afterwards.
		addToMemoryCache(useUrl, bodyKey, response);
		HttpCacheDatabase.saveCacheHttpResponse(context, useUrl, bodyKey, response);
	}

	static synchronized void removeCacheHttpResponse(Context context, String useUrl, byte[] urlData) {
		String bodyKey = getBodyKey(urlData);
		removeFromMemoryCache(useUrl, bodyKey);
		HttpCacheDatabase.removeCacheHttpResponse(context, useUrl, bodyKey);
	}

	private static void addToMemoryCache(String useUrl, String bodyKey, HttpCacheResponse response) {
		if (response != null) {
			// put response in mapcache hashmap
			SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>> refval;
			HashMap<String, SoftReference<HttpCacheResponse>> bodiesMap;
			refval = mMemoryCache.get(useUrl);
			if (refval == null || refval.get() == null) {
				bodiesMap = new HashMap<String, SoftReference<HttpCacheResponse>>();
				mMemoryCache.put(useUrl, new SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>>(
						bodiesMap));
			} else {
				bodiesMap = refval.get();
			}
			bodiesMap.put(bodyKey, new SoftReference<HttpCacheResponse>(response));
		}
	}

	private static void removeFromMemoryCache(String useUrl, String bodyKey) {
		SoftReference<HashMap<String, SoftReference<HttpCacheResponse>>> refval = mMemoryCache.get(useUrl);
		if (refval != null) {
			HashMap<String, SoftReference<HttpCacheResponse>> bodiesMap = refval.get();
			if (bodiesMap != null) {
				bodiesMap.remove(bodyKey);
			}
		}
	}

	private static String getBodyKey(byte[] urlData) {
		// A null body and an empty body give different keys: "" and "[]". A body of {1,2} gives
		// "[1, 2]".
		return (urlData == null) ? "" : Arrays.toString(urlData);
	}
}
