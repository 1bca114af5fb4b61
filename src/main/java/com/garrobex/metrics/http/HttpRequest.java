package com.garrobex.metrics.http;

import android.graphics.BitmapFactory;

import com.garrobex.metrics.MetricsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs HTTP requests and processes their responses.
 *
 */
public final class HttpRequest {

	// 'Content-Type' header must match this pattern
	private final static Pattern CONTENT_TYPE_PATTERN = Pattern.compile("^((?:[xX]-)?[a-zA-Z\\*]+/[\\w\\+\\*-]+[\\.[\\w\\+-]+]*)$");

	// User-Agent header value
	private static String sUserAgent = null;

	/**
	 * This is used to abort a request if this is cancelable.
	 */
	private boolean mCanBeCanceled = false;
	/**
	 * The main class used to run the requests.
	 */
	private HttpClient mHttpClient = null;
	/**
	 * The request object.
	 */
	private HttpRequestBase mHttpMethod = null;
	
	/**
	 * GZip decompressor
	 *
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException,
		IllegalStateException {
			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();

			// The returned stream inflates the wrapped body on the fly, so every call depends on
			// the wrapped entity for a fresh compressed stream.
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// The inflated size is unknown until the stream is read, so the length is reported as
			// unknown (-1) instead of the compressed length.
			return -1;
		}
	}

	/**
	 * Creates an instance of the appropriate request class given the HTTP method.
	 * 
	 * @param method The HTTP method.
	 * 
	 * @param url URL.
	 * 
	 * @param data Data payload, this is for POST.
	 * 
	 * @return An instance of the correct request class.
	 * 
	 * @throws Exception An exception if the HTTP method is not supported.
	 */
	private static HttpRequestBase createHttpMethod(String method, String url, byte[] data) throws Exception {
		HttpRequestBase request;
		// Method names match case-insensitively, so "get" and "Get" both produce a GET request.
		if ("GET".equalsIgnoreCase(method)) {
			request = new HttpGet(url);
		} else if ("POST".equalsIgnoreCase(method)) {
			HttpPost post = new HttpPost(url);
			// A POST with null data is sent with no entity at all.
			if (data != null) {
				post.setEntity(new ByteArrayEntity(data));
			}
			request = post;
		} else if ("HEAD".equalsIgnoreCase(method)) {
			request = new HttpHead(url);
		} else {
			// Any method other than GET, POST or HEAD ends here; the public execute methods turn
			// this into an HTTP_FAILURE response.
			throw new Exception("Method " + method + " not supported");
		}

		return  request;
	}

	/**
	 * Runs an HTTP request and returns the resulting response.
	 * 
	 * @param method The HTTP method.
	 * 
	 * @param url URL.
	 * 
	 * @param headers Extra headers to be set in this request.
	 *
	 * @param data Payload data.
	 * 
	 * @return The HTTP response.
	 */
	public static HttpResponse execute(String method, String url, HttpHeaders headers, byte[] data) {
		// A timeout of 0 means the client is built with default parameters and no explicit
		// connection timeout.
		return execute(method, url, headers, data, 0);
	}

	/**
	 * Runs an HTTP request and returns the resulting response.
	 * 
	 * @param method The HTTP method.
	 * 
	 * @param url URL.
	 * 
	 * @param headers Extra headers to be set in this request.
	 *
	 * @param data Payload data.
	 * 
	 * @param timeout Connection timeout in ms.
	 * 
	 * @return The HTTP response.
	 */
	public static HttpResponse execute(String method, String url, HttpHeaders headers, byte[] data, int timeout) {
		HttpResponse response = new HttpResponse();
		HttpRequestBase httpMethod = null;
		HttpClient httpClient = null;
		try {
			// Only a positive value sets the connection timeout; zero or negative values fall back
			// to the client defaults.
			if (timeout>0){
				final HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

				httpClient = new DefaultHttpClient(httpParameters);
			} else {
				httpClient = new DefaultHttpClient();
			}

			httpMethod = createHttpMethod(method, url, data);
			// Headers go on only after the request object exists, because setHeaders writes into
			// it.
			setHeaders(method, httpMethod, headers);
			org.apache.http.HttpResponse httpResponse = httpClient.execute(httpMethod);
			processHttpResponse(url, httpResponse, response);
			
			//Shuts down any remaining idle connections
			httpClient.getConnectionManager().shutdown();
		} catch (Exception ex) {
			// httpMethod stays null when creation failed, for example on an unsupported method, so
			// there is then nothing to abort.
			if (httpMethod != null) {
				// If an exception occurred, abort the request
				httpMethod.abort();				
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			
			// TODO: Should we throw this exception, or handle it differently?
			response.status = HttpResponseStatus.HTTP_FAILURE; 
			// Failures never propagate to the caller; the exception text becomes the status text
			// with status HTTP_FAILURE (0).
			response.statusText = ex.toString();
		}
		return response;
	}

	/**
	 * Runs an HTTP GET request and returns the resulting response.
	 * 
	 * @param url URL.
	 * 
	 * @return The HTTP response.
	 */
	public static HttpResponse get(String url) {
		return HttpRequest.execute("GET", url, null, null);
	}


	/**
	 * Runs an HTTP GET request and returns the resulting response.
	 * 
	 * @param url URL.
	 * 
	 * @param headers Extra headers to be set in this request.
	 * 
	 * @return The HTTP response.
	 */
	public static HttpResponse get(String url, HttpHeaders headers) {
		return HttpRequest.execute("GET", url, headers, null);
	}


	/**
	 * Gets the current User-Agent value.
	 * 
	 * @return The User-Agent string.
	 */
	public static String getUserAgent() {
		return sUserAgent;
	}


	/**
	 * Parses the content-type extracting mime-type, encoding and transfer encoding.
	 * 
	 * @param res The Http response.
	 */
	private static void parseContentType(HttpResponse res) {
		String mimeType = "";
		String encoding = "";
		String transferEncoding = "";
		
		if (res == null || res.headers == null) {
			return;
		}

		String contentType = res.headers.getHeaderValue("content-type");
		
		if (!MetricsUtil.isNullOrEmpty(contentType)) {
			// split the content-type string on the fields separated by ';'
			// e.g.: <mime/type>;[charset=<some-charset>;][transfer-encoding=<some-encoding>]
			int delimiter = contentType.indexOf(';');
			// With no ';' the whole value is the mime type and encoding and transfer encoding stay
			// empty.
			if (delimiter >= 0) {
				mimeType = contentType.substring(0, delimiter);

				// The first '=' after the first ';' starts the charset value, e.g. "text/html;
				// charset=UTF-8" gives "utf-8" once trimmed and lowercased.
				int charsetPos = contentType.indexOf('=', delimiter);
				if (charsetPos > 0) {
					delimiter = contentType.indexOf(';', charsetPos);
					// When no further ';' follows the '=', indexOf returns -1, so the charset runs
					// to the end of the string.
					if (delimiter < charsetPos) {
						delimiter = contentType.length();
					}
					encoding = contentType.substring(charsetPos + 1, delimiter); 
				} else {
					encoding = contentType.substring(delimiter + 1);
				}
				encoding = encoding.trim().toLowerCase(Locale.US);

				// Whatever follows the charset's closing ';' becomes the transfer encoding, e.g.
				// "a/b;charset=x;gzip" gives "gzip".
				if (delimiter < contentType.length() - 1) {
					transferEncoding = contentType.substring(delimiter + 1).trim().toLowerCase(Locale.US);
				}
			} else {
				mimeType = contentType;
			}
			mimeType = mimeType.trim().toLowerCase(Locale.US);

			try {
				final Matcher m = CONTENT_TYPE_PATTERN.matcher(mimeType);

				// A mime type that fails the pattern is replaced by "text/plain".
				if (m.find()) {
					mimeType = m.group(1);
				} else {
					mimeType = "text/plain"; // default mime-type									
				}
			} catch (IllegalStateException ise) {
				// Although the internal state of the matcher will only 
				// change when attempting to match, the operation could 
				// throw an exception if the string is empty because of 
				// matching.
			}
		}

		// With no content-type header all three fields are set to empty strings, not left null.
		res.mimeType = mimeType;
		res.encoding = encoding;
		res.transferEncoding = transferEncoding;
	}

	/**
	 * Runs HTTP POST request and returns the resulting response.
	 * 
	 * @param url URL.
	 * 
	 * @param data Payload data.
	 * 
	 * @return The HTTP response.
	 */
	public static HttpResponse post(String url, byte[] data) {
		return post(url, null, data);
	}


	/**
	 * Runs HTTP POST request and returns the resulting response.
	 * 
	 * @param url URL.
	 * 
	 * @param headers Extra headers to be set in this request.
	 *
	 * @param data Payload data.
	 * 
	 * @return The HTTP response.
	 */
	public static HttpResponse post(String url, HttpHeaders headers, byte[] data) {
		return HttpRequest.execute("POST", url, headers, data);
	}

	
	/**
	 * Processes the result of the HTTP request.  Parses the raw headers into 
	 * the <tt>HttpHeaders</tt> object, gets the entity (payload), and handles gzip encoding
	 * on the response data.
	 * 
	 * @param url URL.
	 * 
	 * @param httpResponse HTTP response.
	 * 
	 * @param res Http response object.
	 * 
	 * @throws IOException I/O exception.
	 */
	private static void processHttpResponse(
			String url, 
			org.apache.http.HttpResponse httpResponse, 
			HttpResponse res) throws IOException {

		if (httpResponse != null) {
			res.status = httpResponse.getStatusLine().getStatusCode();
			res.statusText = httpResponse.getStatusLine().getReasonPhrase();
	
			// Process all the returned http headers on the response
			res.headers = HttpHeaders.parseHeaders(url, httpResponse.getAllHeaders());
	
			// Parse the content-type and extract mime-type, encoding and transfer-encoding
			parseContentType(res);
	
			// The Expires header is parsed only when headers exist; an unparseable date leaves
			// expires at 0, which isExpired treats as already expired.
			if (res.headers != null) {
				// Expires header
				res.expiresString = res.headers.getHeaderValue("expires");
	
				try {
					if (res.expiresString != null) {
						res.expires = HttpDateTime.parse(res.expiresString);
					}
				}
				catch (IllegalArgumentException ex) {
					res.expires = 0;
				}
			}
	
			res.received = System.currentTimeMillis();			
	
			HttpEntity entity = httpResponse.getEntity();
			
			// Responses without a body (e.g. HEAD) have no entity
			if (entity != null) {
				res.contentLength = entity.getContentLength();
			}
			// TODO: Check for content size and limit it to a reasonable size.
			
			// Process gzip content encoding stuff
			boolean foundGzip = false;
			// Only an entity that declares gzip among its Content-Encoding elements is wrapped for
			// decompression.
			Header contentEncoding = entity != null ? entity.getContentEncoding() : null;
			if (contentEncoding != null) {
				HeaderElement[] codecs = contentEncoding.getElements();
				for (int i = 0; i < codecs.length; i++) {
					if (codecs[i].getName().equalsIgnoreCase("gzip")) {
						foundGzip = true;
						break;
					}
				}
			}
	
			HttpEntity resEntity = foundGzip? 
					new GzipDecompressingEntity(httpResponse.getEntity()):
						entity;
	
			if (resEntity != null) {
				// Buffering reads the whole body into memory, so the same bytes can serve both the
				// bitmap attempt and the raw-data fallback.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resEntity);
	
				InputStream inputStream = bufHttpEntity.getContent();

				// If the entity is an image, decode it as a Bitmap
				if (!MetricsUtil.isNullOrEmpty(res.mimeType) && res.mimeType.startsWith("image/")) {
					// For images, contentLength is replaced by the decoded pixel size, rowBytes
					// times height, not the byte count received.
					res.bitmap = BitmapFactory.decodeStream(inputStream);
					if (res.bitmap != null) {
						res.contentLength = res.bitmap.getRowBytes() * res.bitmap.getHeight();
					}
				}
					
				// If the entity is not an image or it could not be decoded as such, 
				// then decode it as binary data
				if (res.bitmap==null) {
					// This runs when the body is not an image or did not decode as one.
					res.data = readResponseStream(bufHttpEntity.getContent());
					res.contentLength = res.data.length;
				}
			}
		}
	}


	/**
	 * Reads the response entity and returns its contents.
	 * 
	 * @param is The input stream.
	 * 
	 * @return The resulting contents.
	 * 
	 * @throws IOException I/O exception.
	 */
	private static byte[] readResponseStream(final InputStream is) throws IOException {
		// The bytes read from the stream.
		byte[] readBytes = null;
		ByteArrayOutputStream bytestream = null;
		short bufsize = 1024;
		try {
			byte[] buffer = new byte[bufsize];
			int dataRead;
			// Read until the end of the stream.
			bytestream = new ByteArrayOutputStream();
			// The loop stops on the first read returning 0 or less; -1 marks end of stream.
			while ((dataRead = is.read(buffer, 0, buffer.length)) > 0) {
				bytestream.write(buffer, 0, dataRead);
			}
		} finally {
			// The finally block collects whatever was read, even when a read throws part way.
			if (bytestream != null) {
				bytestream.flush();
				readBytes = bytestream.toByteArray();
				bytestream.close();
			}
		}

		return readBytes;
	}

	/**
	 * Sets the appropriate options and headers for this request.
	 * 
	 * @param method The HTTP method.
	 * 
	 * @param request The http method object.
	 *
	 * @param headers Extra headers to be set in this request.
	 * 
	 * @throws IOException
	 */
	private static void setHeaders(String method, AbstractHttpMessage request, HttpHeaders headers) throws IOException {

		// Add the User-Agent header if we set one using setUserAgent()
		if (sUserAgent != null) {
			request.setHeader("User-Agent", sUserAgent);
		}
		// This should probably be set by the user, since it is server-dependant
		request.setHeader("Content-Language", "en-US");

		// We don't support caching at this time, so always set this header
		request.setHeader("Cache-Control", "no-store,no-cache");

		// Accept and Cache-Control are fixed here, and any caller header of the same name set
		// below replaces them.
		request.setHeader("Accept", "*/*");

		// We want to be gzip encoding everything
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}

		// Only an exact uppercase "POST" gets the form-encoded default; a caller's own
		// Content-Type wins.
		if (method.equals("POST") &&
				(headers == null || !headers.containsHeader("Content-Type")) ) {
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		}

		if (headers != null) {
			// go through headers object and set headers
			HttpHeader[] customHeaders = headers.getHeaders();
			for (int i = 0, len = customHeaders.length; i < len; i++) {
				HttpHeader httpHeader = customHeaders[i];
				// Headers with an empty name or value are skipped, never sent as blank.
				if (!MetricsUtil.isNullOrEmpty(httpHeader.name) && 
						!MetricsUtil.isNullOrEmpty(httpHeader.value)) {
					request.setHeader(httpHeader.name, httpHeader.value);
				}
			}
	
			// Cookies
			StringBuilder cookieBuilder = new StringBuilder(256);
	
			HttpCookie[] cookies = headers.getCookies();
			int len = cookies.length;
			for (int i = 0; i < len; i++) {
				HttpCookie cookie = cookies[i];
				// Cookies join as "a=1; b=2"; one with a null value is sent as its bare name, and
				// unnamed ones are dropped.
				if (!MetricsUtil.isNullOrEmpty(cookie.name)) {
					if (cookieBuilder.length() > 0) {
						cookieBuilder.append(';');
						cookieBuilder.append(' ');
					}
					cookieBuilder.append(cookie.name);
					if (cookie.value != null) {
						cookieBuilder.append('=');
						cookieBuilder.append(cookie.value);
					}
				}
			}
			if (cookieBuilder.length() > 0) {
				request.setHeader("Cookie", cookieBuilder.toString());
			}
		}
	}
	
	/**
	 * Sets the value of the "User-Agent" header when performing HTTP requests.
	 * This value will be used for all the HTTP request until it is reset by calling it again.
	 * 
	 * @param userAgent The string to be used to set the "User-Agent" header.  Pass <tt>null</tt>
	 *                  value to remove the header and hence use the default.
	 */
	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	/**
	 * Cancels the request if it is cancelable.
	 */
	public void cancelRequest() {
		// A non-cancelable request ignores cancel, so its client and request stay in place.
		if (mCanBeCanceled){
			if (mHttpMethod != null){
				mHttpMethod.abort();
				mHttpMethod = null;
			}
	
			if (mHttpClient != null && mHttpClient.getConnectionManager()!= null){
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
		}
	}

	/**
	 * Runs an HTTP request and returns the resulting response.  Resource caching is not supported.
	 * 
	 * @param method The HTTP method.
	 * 
	 * @param url URL.
	 * 
	 * @param headers Extra headers to be set in this request.
	 *
	 * @param data Payload data.
	 *
	 * @param timeout Connection timeout in ms.
	 *
	 * @param canBeCancelled Whether this request may be aborted by cancelRequest().
	 *
	 * @return The HTTP response.
	 */
	public HttpResponse execute(String method, String url, HttpHeaders headers, 
			byte[] data, int timeout, boolean canBeCancelled) {
		HttpResponse response = new HttpResponse();

		mCanBeCanceled = canBeCancelled;

		// Any previous request held by this instance is aborted before the fields are reused, but
		// only if this call is cancelable.
		cancelRequest();
		
		//If timeout has been set for HTTP get or post for client-specific connection 
		try {
			if (timeout>0) {
				final HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				mHttpClient = new DefaultHttpClient(httpParameters);

			} else {
				mHttpClient = new DefaultHttpClient();
			}

			mHttpMethod = createHttpMethod(method, url, data);
			setHeaders(method, mHttpMethod, headers);
			
			org.apache.http.HttpResponse httpResponse = mHttpClient.execute(mHttpMethod);
			processHttpResponse(url, httpResponse, response);
		}
		catch (Exception ex) {
			HttpRequestBase httpMethod = mHttpMethod;
			if (httpMethod!=null) {
				
				// Abort the mHttpMethod if exception occurred
				httpMethod.abort();
				
			}
			
			// TODO: Should we throw this exception, or handle it differently?
			response.status = HttpResponseStatus.HTTP_FAILURE; 
			response.statusText = ex.toString();
		}
		finally{
			//Shuts down any remaining idle connections, unless cancelRequest already has
			HttpClient httpClient = mHttpClient;
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return response;
	}
}
