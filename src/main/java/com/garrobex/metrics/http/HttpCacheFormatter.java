package com.garrobex.metrics.http;

/**
 * Allows the customization of the key which the response will be cached (both Mapcache and physical disk)
 * 
 */
public interface HttpCacheFormatter {
	/**
	 * @param url
	 * @return the formatted URL (can be the same url) used as key for caching
	 */
	public String formatUrl(String url);

	/**
	 * @param body
	 * @return the formatted body (can be the same body) used as key for caching
	 */
	public byte[] formatBody(byte[] body);
    
}
