package com.garrobex.metrics.http;

import com.garrobex.metrics.MetricsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.Header;

/**
 * HTTP headers and the cookies parsed from them.
 */
public final class HttpHeaders {    
    private ArrayList<HttpHeader> mHeadersList;
    private ArrayList<HttpCookie> mCookiesList;
    
    /**
     * Returns true if the given header defines a cookie
     * @param header Header header to check
     * @return true if the header defines a cookie
     */
    private static boolean isCookie(String header) {
        // The comparison is case-sensitive, so callers must lowercase the name first.
        return (header != null) && 
                (header.equals("cookie") || header.equals("set-cookie"));
    }

    /**
     * Parse all Apache Headers to our own class and parse cookies (HttpCookie)
     * automatically as well.
     * @param url URL used to get the headers. Used to define the fallback domain on cookies.
     * @param headers to convert
     * @return The parsed headers, or null if headers is null
     */
    static HttpHeaders parseHeaders(String url, Header[] headers) {
        // Returns null for a null array. Headers that are null, or that have an empty name or
        // value, are skipped.
        HttpHeaders myHeaders = null;
        if (headers != null) {
            myHeaders = new HttpHeaders();            
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                if (header != null) {
                    String name = header.getName();
                    String value = header.getValue();
                    if (!MetricsUtil.isNullOrEmpty(name) && !MetricsUtil.isNullOrEmpty(value)) {
                        name = name.toLowerCase(Locale.US);
                        // Only the name is lowercased; the value keeps the server's case.
                        myHeaders.addHeader(name, value);
                        if (isCookie(name)) {
                            myHeaders.addCookies(HttpCookie.parseCookie(url, value));
                        }
                    }
                }
            }
        }
        return myHeaders;
    }
    
    public HttpHeaders() {
        mHeadersList = new ArrayList<>();
        mCookiesList = new ArrayList<>();
    }
    
    public void addCookie(HttpCookie cookie) {
        mCookiesList.add(cookie);
    }
    
    public void addCookie(String name, String value) {
        // The no-argument constructor leaves expires at 0 and domain null. Such a cookie never
        // counts as expired, and serialize writes neither Expires nor Domain for it.
        HttpCookie cookie = new HttpCookie();
        cookie.name = name;
        cookie.value = value;        
        mCookiesList.add(cookie);
    }
    
    public void addCookies(ArrayList<HttpCookie> cookies) {
        mCookiesList.addAll(cookies);        
    }
    
    public void addHeader(HttpHeader header) {
        // Null headers and headers with an empty name are dropped here. The String overload below
        // adds without that check.
        if (header != null && !MetricsUtil.isNullOrEmpty(header.name)) {
            mHeadersList.add(header);
        }
    }
    
    public void addHeader(String name, String value) {
        HttpHeader header = new HttpHeader(name, value);
        mHeadersList.add(header);
    }
    
    public void clear() {
        mHeadersList.clear();
        mCookiesList.clear();
    }
    
    public boolean containsCookie(String name) {
        return getCookie(name) != null;
    }
    
    public boolean containsHeader(String name) {
        return getHeader(name) != null;
    }
    
    public HttpCookie getCookie(String name) {
        HttpCookie cookie;
        Iterator<HttpCookie> iterator = mCookiesList.iterator();
        while (iterator.hasNext()) {
            cookie = iterator.next();
            // An exact, case-sensitive match, so the first cookie added with that name wins.
            if (cookie.name != null && cookie.name.equals(name)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * @return All cookies, including those parsed from the headers
     */
    public HttpCookie[] getCookies() {
        HttpCookie[] cookies = new HttpCookie[mCookiesList.size()];
        return mCookiesList.toArray(cookies);
    }
    
    public String getCookieValue(String name) {
        HttpCookie cookie = getCookie(name);
        return (cookie != null) ? cookie.value : null;
    }
    
    /**
     * Gets the only first header occurrence. Use getHeaders() to get
     * all header occurrences with the same name.
     * @param name Header name to retrieves the first occurrence.
     * @return The first header with that name, or null.
     */
    public HttpHeader getHeader(String name) {
        HttpHeader header;
        Iterator<HttpHeader> iterator = mHeadersList.iterator();
        while (iterator.hasNext()) {
            header = iterator.next();
            // Names from parseHeaders are lowercase, so lookups must use lowercase names to match
            // them.
            if (header.name != null && header.name.equals(name)) {
                return header;
            }
        }
        return null;
    }
    
    public HttpHeader[] getHeaders() {        
        HttpHeader[] headers = new HttpHeader[mHeadersList.size()];
        return mHeadersList.toArray(headers);
    }

    public HttpHeader[] getHeaders(String name) {
        ArrayList<HttpHeader> found = new ArrayList<>();
        for (HttpHeader header : mHeadersList) {
            if (header.name != null && header.name.equals(name)) {
                found.add(header);
            }
        }
        HttpHeader[] headers = new HttpHeader[found.size()];
        return found.toArray(headers);
    }
    
    /**
     * Gets the first header value. Use getHeaderValues() to 
     * get all header values.
     * @param name Header name to get the first value.
     * @return The first value of a header.
     */
    public String getHeaderValue(String name) {
        HttpHeader header = getHeader(name);
        return (header != null) ? header.value : null;
    }

    /**
     * Returns all header values with same name.
     * @param name Header name to get all values.
     * @return An array with all values.
     */
    public String[] getHeaderValues(String name) {    	
        ArrayList<String> results = new ArrayList<>();
        for (HttpHeader header : mHeadersList) {
            if (header.name.equals(name)) {
                results.add(header.value);
            }
        }
        String[] values = new String[results.size()];
        return results.toArray(values);
    }
    
    /**
     * Removes an specific header instance.
     * @param header Header to remove. 
     */
    public void removeHeader(HttpHeader header) {
        mHeadersList.remove(header);
    }

    /**
     * Removes all headers with the same name.
     * @param name Header's name to remove.
     */
    public void removeHeaders(String name) {
        for (int i = 0; i < mHeadersList.size(); i++) {
            HttpHeader header = mHeadersList.get(i);
            if (header != null && header.name.equals(name)) {
                mHeadersList.remove(i);
                // Steps back so the element that shifted into slot i is checked too.
                i--;
            }
        }
    }
    
    /**
     * Removes all existing headers with same name and add a new header 
     * with the parameters passed to this function.
     * @param name Header's name.
     * @param value Header's value
     */
    public void setHeader(String name, String value) {
        // Removing first makes the new header the only one with this name, placed at the end of
        // the list.
        this.removeHeaders(name);
        this.addHeader(name, value);
    }
}
