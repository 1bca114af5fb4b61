package com.garrobex.metrics.http;

import android.graphics.Bitmap;

import com.garrobex.metrics.MetricsUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Holds the result of one request; the package-private fields are filled by HttpRequest.
 */
public class HttpResponse {
	
	/**
	 * The cached resource never expires.
	 */
	public final static long EXPIRES_NEVER = -1L;
	
	/**
	 * The time in milliseconds when this data was received.
	 */
	public long received;

	/**
	 * Http status code.
	 */
	public int status = HttpResponseStatus.HTTP_FAILURE;

	/**
	 * Http status code description.
	 */
	public String statusText;

	/**
	 * The raw headers from the HTTP response.
	 */
	public HttpHeaders headers = null;

	/**
	 * The mime type.
	 */
	public String mimeType;

	/**
	 * The encoding.
	 */
	public String encoding;

	/**
	 * The transfer encoding.
	 */
	public String transferEncoding;

	/**
	 * The expiration string from the HTTP response.  This may be <tt>null</tt>.
	 */
	public String expiresString;

	/**
	 * Identifies when this io request will expire.
	 */
	public long expires = EXPIRES_NEVER;
	
	/**
	 * The raw data.
	 */
	byte[] data = null;

	/**
	 * The data contents as a string.
	 */
	String responseText = null;
	
	/**
	 * Content length.  This is the length of the data read, or the byte size
	 * of the decoded bitmap for images.
	 */
	long contentLength;
	
	/**
	 * The ImageBitmap.
	 */
	Bitmap bitmap = null;
	
	public Bitmap getBitmap() {
		return bitmap;
	}


	public long getContentLength() {
		return contentLength;
	}


	/**
	 * @return The data bytes.
	 */
	public byte[] getData() {
		// An image response keeps only the bitmap, so its bytes are made on first call by PNG
		// compression at quality 100 and then cached.
		if (bitmap!=null && data==null) {
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, dataStream);

			data = dataStream.toByteArray();
		}
		
		return data;
	}


	/**
	 * @return The response as string.
	 */
	public String getResponseText() {
		// The text is decoded once and cached; a response without data yields an empty string.
		if (responseText == null) {
			if (data != null) {
				//Default encoding charset UTF-8
				String responseCharset = "UTF-8";
				// The known charsets are matched as substrings of the lowercased encoding, and
				// "utf-16be"/"utf-16le" are tested before plain "utf-16" so the byte order is not
				// lost. Anything else decodes as UTF-8.
				if(!MetricsUtil.isNullOrEmpty(encoding)){
					if (encoding.indexOf("utf-8")!=-1){
						responseCharset = "UTF-8";
					} else if (encoding.indexOf("iso-8859-1")!=-1){
						responseCharset = "ISO-8859-1";
					} else if (encoding.indexOf("utf-16be")!=-1){
						responseCharset = "UTF-16BE";
					} else if (encoding.indexOf("utf-16le")!=-1){
						responseCharset = "UTF-16LE";
					} else if (encoding.indexOf("utf-16")!=-1){
						responseCharset = "UTF-16";
					} else if (encoding.indexOf("us-ascii")!=-1){
						responseCharset = "US-ASCII";
					} 
				}
				try{
					responseText = new String(data, responseCharset);
				} catch( UnsupportedEncodingException uee){
					responseText = new String(data);
				}
			} else {
				responseText = "";
			}
		}

		return responseText;
	}

	/**
	 * Checks if the data is expired.
	 * 
	 * @return True if the data is expired, false otherwise or if it never expires.
	 */
	public boolean isExpired() {
		// EXPIRES_NEVER (-1) never expires; any other value is compared to the clock in
		// milliseconds.
		return (expires != EXPIRES_NEVER &&
				System.currentTimeMillis() - expires > 0);
	}
}
