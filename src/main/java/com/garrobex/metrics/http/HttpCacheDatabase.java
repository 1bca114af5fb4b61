/*
 * Keeps an on-disk HTTP response cache: one SQLite row per request (url plus optional post body
 * key) holds status, headers, expiry and size, while the body lives as a file in an httpCache
 * folder under the app cache directory. All state is static and shared, and each entry point that
 * takes a Context calls init first; init opens the database, rebuilds the table when the stored
 * version differs, resolves the InsertHelper column indices and creates the folder. A save writes
 * the file (JPEG for a bitmap, raw bytes otherwise) and then upserts the row, and a load reads the
 * row and then the file. After every twenty counted saves, if the summed content lengths exceed
 * the threshold, the soonest-expiring rows and their files are deleted, along with any file that
 * no row names.
 */
package com.garrobex.metrics.http;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garrobex.metrics.MetricsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class HttpCacheDatabase {
	protected static final String LOGTAG = HttpCacheDatabase.class.getSimpleName();

	// database and table
	private static SQLiteDatabase mDatabase = null;
	private static final String DATABASE_FILE = "httpCache.db";
	/**
	 * init compares this with the database's stored version; any difference, including the 0 of a
	 * new file, drops and recreates the table and empties the cache.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String RESPONSES_TABLE = "responses";

	// Table columns
	private static final String RESPONSES_ID_COL = "id";
	private static final String RESPONSES_URL_COL = "url";
	private static final String RESPONSES_BODY_COL = "body";
	private static final String RESPONSES_STATUS_COL = "status";
	private static final String RESPONSES_STATUS_TEXT_COL = "statustext";
	private static final String RESPONSES_HEADERS_COL = "headers";
	private static final String RESPONSES_FILE_PATH_COL = "filepath";
	private static final String RESPONSES_RECEIVED_COL = "received";
	private static final String RESPONSES_EXPIRES_COL = "expires";
	private static final String RESPONSES_EXPIRES_STRING_COL = "expiresstring";
	private static final String RESPONSES_MIMETYPE_COL = "mimetype";
	private static final String RESPONSES_ENCODING_COL = "encoding";
	private static final String RESPONSES_CONTENTLENGTH_COL = "contentlength";

	// insert helper
	private static DatabaseUtils.InsertHelper mResponsesInserter;
	/**
	 * Column positions looked up once from the InsertHelper in init and used by saveDatabaseCache
	 * for every bind; they are only meaningful after init has opened the database.
	 */
	private static int mResponsesUrlColIndex;
	private static int mResponsesBodyColIndex;
	private static int mResponsesStatusColIndex;
	private static int mResponsesStatusTextColIndex;
	private static int mResponsesHeadersColIndex;
	private static int mResponsesFilePathColIndex;
	private static int mResponsesReceivedColIndex;
	private static int mResponsesExpiresColIndex;
	private static int mResponsesExpiresStringColIndex;
	private static int mResponsesMimetypeColIndex;
	private static int mResponsesEncodingColIndex;
	private static int mResponsesContentLengthColIndex;

	// image compression
	private static final Bitmap.CompressFormat COMPRESSED_IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
	/**
	 * JPEG quality passed to Bitmap.compress when saveCacheHttpResponse stores a bitmap body, on
	 * the 0 to 100 scale.
	 */
	private static final int CACHED_IMAGE_QUALITY = 75;

	// caches
	private static File mBaseDir;
	/**
	 * Set by removeAllCacheFiles when it runs before init has set mBaseDir, and consumed at the
	 * end of init once the folder exists, so a clear requested early still happens.
	 */
	private static boolean mClearCacheOnInit = false;

	/**
	 * Summed contentlength, in bytes, above which trimCacheIfNeeded trims: 6 * 1024 * 1024 =
	 * 6291456.
	 */
	private static long CACHE_THRESHOLD = 6 * 1024 * 1024; // Trim the cache if this
															// threshold is hit
	static long CACHE_MAX_SIZE = (CACHE_THRESHOLD - CACHE_THRESHOLD / 3) / 2;
	/**
	 * Bytes of contentlength that trimDatabaseCache tries to free per trim, 2097152; rows are
	 * removed until this much is covered or rows run out.
	 */
	private static long CACHE_TRIM_AMOUNT = 2 * 1024 * 1024;
	/**
	 * Tracked by mTrimCacheCount; a save that returns before saveDatabaseCache is not counted.
	 */
	private final static int TRIM_CACHE_INTERVAL = 20; // Number of saves
														// before checking cache
														// limits
	private static int mTrimCacheCount = 0; // Incremented with each save call

	/**
	 * Writes num as exactly 16 lowercase hex digits, left-padded with zeros; Long.toHexString
	 * treats the value as unsigned, so a negative value already gives 16 digits. Example: 255
	 * gives ff, padded to 00000000000000ff.
	 */
	private static void appendAsHex(long num, StringBuilder ret) {
		String hex = Long.toHexString(num);
		int zerosCount = 16 - hex.length();
		for (int i = 0; i < zerosCount; i++) {
			ret.append('0');
		}
		ret.append(hex);
	}

	/**
	 * Creates the responses table and its url and filepath indexes; init calls it inside the
	 * upgrade transaction right after upgradeCacheDatabase has dropped the old table.
	 */
	private static void bootstrapCacheDatabase() {
		if (mDatabase != null) {
			// The UNIQUE (url, body) ON CONFLICT REPLACE clause makes an insert with the same
			// non-null url and body replace the old row, so saveDatabaseCache acts as an upsert.
			mDatabase.execSQL("CREATE TABLE " + RESPONSES_TABLE + " (" +           RESPONSES_ID_COL + " INTEGER PRIMARY KEY, " + RESPONSES_URL_COL + " TEXT, " +           RESPONSES_BODY_COL + " TEXT, " +      RESPONSES_STATUS_COL + " INTEGER, " +           RESPONSES_STATUS_TEXT_COL + " TEXT, " + RESPONSES_HEADERS_COL + " TEXT, " +      RESPONSES_FILE_PATH_COL + " TEXT, " +           RESPONSES_RECEIVED_COL + " INTEGER, " +  RESPONSES_EXPIRES_COL + " INTEGER, " +           RESPONSES_EXPIRES_STRING_COL + " TEXT, " +  RESPONSES_MIMETYPE_COL + " TEXT, " +            RESPONSES_ENCODING_COL + " TEXT," +  RESPONSES_CONTENTLENGTH_COL + " INTEGER, " +  " UNIQUE (" + RESPONSES_URL_COL + "," + RESPONSES_BODY_COL + ") ON CONFLICT REPLACE);");
			mDatabase.execSQL("CREATE INDEX idx_responses_url ON responses (url)");
			mDatabase.execSQL("CREATE INDEX idx_responses_filepath ON responses (filepath)");
		}
	}

	/**
	 * init runs first so that mBaseDir is set; otherwise removeAllCacheFiles would only defer the
	 * clear through mClearCacheOnInit.
	 */
	static void clearCache(Context context) {
		init(context);
		removeAllCacheFiles();
	}

	/**
	 * Deletes every row but leaves the files on disk; callers delete the files themselves, or the
	 * orphan sweep in trimCacheIfNeeded removes them.
	 */
	static void clearDatabaseCache() {
		if (mDatabase != null) {
			mDatabase.delete(RESPONSES_TABLE, null, null);
		}
	}

	// Returns true only when the cache directory was newly created
	private static boolean createCacheDirectory() {
		boolean res = false;
		if (mBaseDir.exists() == false) {
			res = mBaseDir.mkdirs();
			// A newly created folder holds no body files, so any rows still in the database would
			// point at missing files; they are dropped.
			if (res) {
				clearDatabaseCache();
			} else {
				Log.w(LOGTAG, "Unable to create httpCache directory");
			}
		}
		return res;
	}

	/**
	 * Picks the body file for a request. The name is a 64-bit key, with the post body hash in the
	 * high 32 bits and the url hash in the low 32, written as 16 hex digits; a null key and a url
	 * hash of -1 give 00000000ffffffff. If that file exists, the name stored in this request's row
	 * is reused, so a resave overwrites its own file; otherwise the key is incremented until a
	 * free name is found.
	 */
	private static File createCacheFile(String url, String postBodyKey) {
		// Compute the filename like a normal cache would do
		int postBodyHash = postBodyKey == null ? 0 : postBodyKey.hashCode();
		int urlHashCode = url.hashCode();
		// Masking with 0xffffffffL stops a negative url hash from sign-extending over the high
		// half that holds the post body hash.
		long hashCode = (long) postBodyHash << 32 | (urlHashCode & 0xffffffffL);
		StringBuilder ret = new StringBuilder(8);
		// TODO: maybe get 16 from somewhere else?
		appendAsHex(hashCode, ret);
		String path = ret.toString();
		File file = new File(mBaseDir, path);

		// Scan until we find an existing file or an available slot.
		boolean first = true; // check the old calculated filename first
		while (file.exists()) {
			// Only the first collision consults the database; after that the loop just probes
			// key+1, key+2 and so on.
			if (first) {
				first = false;
				String fileName = getCacheFileName(url, postBodyKey);
				if (fileName != null) {
					// Both branches break, ending the loop with the existing file that belongs to
					// this request.
					if (path.equals(fileName)) {
						break;
					}
					path = fileName;
					file = new File(mBaseDir, path);
					break;
				}
			}

			ret = new StringBuilder(8);
			hashCode++;
			appendAsHex(hashCode, ret);
			path = ret.toString();
			file = new File(mBaseDir, path);
		}
		return file;
	}

	/**
	 * Parses the name:value lines written by encodeHeaders back into an HttpHeaders. Returns null
	 * for a null string; any exception is swallowed and the headers parsed so far are returned.
	 */
	private static HttpHeaders decodeHeaders(String headersString) {
		HttpHeaders httpHeaders = null;
		if (headersString != null) {
			try {
				httpHeaders = new HttpHeaders();
				int start = 0;
				int pos = -1;
				String name;
				String value;
				do {
					pos = headersString.indexOf('\n', start);
					if (pos == -1) {
						break;
					}

					/*
					 * Attempt to handle cases where headers contain a ':' in their value field. To do this, don't advance 'start' to after each ':' found, instead keep looking if the end token '\n'
					 * wasn't found
					 */
					int idx = headersString.indexOf(':', start);
					// The first ':' after the line start splits name from value, so later colons
					// stay in the value: B:x:y followed by a newline gives name B and value x:y.
					if (idx != -1) {
						name = headersString.substring(start, idx);
						value = headersString.substring(idx + 1, pos);
						httpHeaders.addHeader(name, value);
					}
					if (pos != -1) {
						start = pos + 1;
					}
				} while (pos != -1);
				if (start < headersString.length()) {
					int idx = headersString.indexOf(start, ':');
					if (idx != -1) {
						name = headersString.substring(start, idx);
						value = headersString.substring(idx + 1, pos);
						httpHeaders.addHeader(name, value);
					}
				}
			} catch (Exception ex) {
			}
		}
		return httpHeaders;
	}

	/**
	 * Serialises each header as name:value, skipping null entries and those with an empty name or
	 * value, and returns an empty string for null input. Because i < j always holds inside the
	 * loop, every written entry ends with a newline, which decodeHeaders uses to find line ends.
	 */
	private static String encodeHeaders(HttpHeaders httpHeaders) {
		String res = "";
		if (httpHeaders != null) {
			HttpHeader[] headers = httpHeaders.getHeaders();
			StringBuilder sb = new StringBuilder();
			int len = headers.length;
			for (int i = 0, j = len; i < j; i++) {
				HttpHeader header = headers[i];
				if (header != null && MetricsUtil.isNullOrEmpty(header.name) == false && MetricsUtil.isNullOrEmpty(header.value) == false) {
					sb.append(header.name).append(':').append(header.value);
					if (i < j) {
						sb.append('\n');
					}
				}
			}
			res = sb.toString();
		}
		return res;
	}

	/**
	 * Returns one filepath per row, or null when the table is empty or the query fails. It uses
	 * mDatabase directly, so init must have opened it.
	 */
	static List<String> getAllCacheFileNames() {
		Cursor cursor = null;
		ArrayList<String> pathList = null;
		try {
			cursor = mDatabase.rawQuery("SELECT " + RESPONSES_FILE_PATH_COL + " FROM " + RESPONSES_TABLE, null);
			if (cursor != null && cursor.moveToFirst() == true) {
				pathList = new ArrayList<String>(cursor.getCount());
				do {
					pathList.add(cursor.getString(0));
				} while (cursor.moveToNext() == true);
			}
		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "getAllCacheFileNames", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pathList;
	}

	/**
	 * Looks up the stored body file name for one request, or returns null when no row matches. A
	 * null key is matched with 'is null' because '= ?' never matches SQL NULL.
	 */
	static String getCacheFileName(String url, String postBodyKey) {
		Cursor cursor = null;
		String res = null;
		String postBodySql = postBodyKey == null ? RESPONSES_BODY_COL + " is null" : RESPONSES_BODY_COL + " = ?";
		try {
			String query = "SELECT " + RESPONSES_FILE_PATH_COL + " FROM " + RESPONSES_TABLE + " WHERE " + RESPONSES_URL_COL + "= ? AND " + postBodySql;
			if (postBodyKey == null) {
				cursor = mDatabase.rawQuery(query, new String[] { url });
			} else {
				cursor = mDatabase.rawQuery(query, new String[] { url, postBodyKey });
			}
			if (cursor != null && cursor.moveToFirst() == true) {
				res = cursor.getString(0);
			}
		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "getAllCacheFileNames", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	@SuppressWarnings("resource")
	static HttpCacheResponse getCacheHttpResponse(Context context, String url, String postBodyKey) {
		HttpCacheResponse res = null;

		init(context);
		if (url != null && mDatabase != null) {
			Cursor cursor = null;
			String postBodySql = postBodyKey == null ? RESPONSES_BODY_COL + " is null" : RESPONSES_BODY_COL + " = ?";
			String query = "SELECT " + RESPONSES_ID_COL + ", " + RESPONSES_URL_COL + ", " + RESPONSES_BODY_COL + ", " + RESPONSES_STATUS_COL + ", " + RESPONSES_STATUS_TEXT_COL + ", " + RESPONSES_HEADERS_COL + ", " + RESPONSES_FILE_PATH_COL + ", " + RESPONSES_RECEIVED_COL + ", " + RESPONSES_EXPIRES_COL + ", " + RESPONSES_EXPIRES_STRING_COL + ", " + RESPONSES_MIMETYPE_COL + ", " + RESPONSES_ENCODING_COL + ", " + RESPONSES_CONTENTLENGTH_COL + " FROM " + RESPONSES_TABLE + " WHERE " + RESPONSES_URL_COL + " = ? AND " + postBodySql;
			String filePath = null;
			try {
				if (postBodyKey == null) {
					cursor = mDatabase.rawQuery(query, new String[] { url });
				} else {
					cursor = mDatabase.rawQuery(query, new String[] { url, postBodyKey });
				}
				if (cursor.moveToFirst() == true) {
					res = new HttpCacheResponse();
					// Column numbers follow the SELECT list order: 0 id, 1 url, 2 body, 3 status,
					// through 12 contentlength. Reordering the query requires matching changes
					// here.
					res.status = cursor.getInt(3);
					res.statusText = cursor.getString(4);
					String headers = cursor.getString(5);
					filePath = cursor.getString(6);
					res.received = cursor.getLong(7);
					res.expires = cursor.getLong(8);
					res.expiresString = cursor.getString(9);
					res.mimeType = cursor.getString(10);
					res.encoding = cursor.getString(11);
					res.contentLength = cursor.getLong(12);
					res.headers = decodeHeaders(headers);
				}
			} catch (IllegalStateException e) {
				Log.e(LOGTAG, "getCacheHttpResponse response", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// At this point we have the cached response. Load its body from
			// disk, as a bitmap if it looks like an image, otherwise as raw
			// bytes
			if (res != null) {
				if (MetricsUtil.isNullOrEmpty(filePath) == false) {
					// Only decode the file as a bitmap when the mime type
					// suggests an image
					if (isProbablyImage(res.mimeType)) {
						File file = new File(mBaseDir, filePath);
						try {
							res.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						} catch (Exception ex) {
						}
					}
					// If we failed to decode the file as an image, try to read
					// it as a byte buffer
					if (res.bitmap == null) {
						// load the file contents into the response
						FileInputStream fis = null;
						try {
							File file = new File(mBaseDir, filePath);
							int len = (int) file.length();
							byte[] buf = new byte[len];
							fis = new FileInputStream(file);
							fis.read(buf);
							res.data = buf;
						} catch (Exception ex) {
							// A missing or unreadable file makes the row stale, so the row is
							// removed and null is returned; the next lookup then finds no row.
							res = null;
							removeDatabaseCache(url, postBodyKey);
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException ignored) {
								}
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Sums contentlength over all rows, which is the body size recorded at save time; the result
	 * is 0 if the query fails. Requires init to have opened mDatabase.
	 */
	static long getCacheTotalSize() {
		long size = 0;

		Cursor cursor = null;
		try {
			cursor = mDatabase.rawQuery("SELECT SUM(" + RESPONSES_CONTENTLENGTH_COL + ") as sum" + " FROM " + RESPONSES_TABLE, null);
			if (cursor.moveToFirst() == true) {
				size = cursor.getLong(0);
			}

		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "getCacheTotalSize", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return size;
	}

	/**
	 * The body runs only while mDatabase is null, so the first successful call does the setup and
	 * later calls return at once; if no database could be opened, the next call tries again.
	 */
	private static void init(Context context) {
		if (mDatabase == null) {
			Context appContext = context.getApplicationContext();
			try {
				if (appContext == null) {
					Log.e(LOGTAG, "appContext == null");
				}
				mDatabase = appContext.openOrCreateDatabase(DATABASE_FILE, Context.MODE_PRIVATE, null);
			} catch (SQLiteException ex) {
				// the database could not be opened, so delete it and try again
				if (context.deleteDatabase(DATABASE_FILE)) {
					mDatabase = context.openOrCreateDatabase(DATABASE_FILE, Context.MODE_PRIVATE, null);
				}
			}
			// The drop, the recreate and the version stamp run in one transaction that commits
			// only if all of them succeed.
			if (mDatabase != null && mDatabase.getVersion() != DATABASE_VERSION) {
				mDatabase.beginTransaction();
				try {
					upgradeCacheDatabase();
					bootstrapCacheDatabase();
					mDatabase.setTransactionSuccessful();
				} finally {
					mDatabase.endTransaction();
				}
				// Old body files match no row after the rebuild. When mBaseDir has not been set
				// yet, as on the first call, this only sets mClearCacheOnInit, and the files are
				// removed at the end of this method.
				removeAllCacheFiles();
			}

			// relax isolation and locking for faster access
			if (mDatabase != null) {
				mDatabase.execSQL("PRAGMA read_uncommitted = true;");
				mDatabase.setLockingEnabled(false);
				// These lookups need the responses table to exist, which the version check above
				// ensures.
				mResponsesInserter = new DatabaseUtils.InsertHelper(mDatabase, RESPONSES_TABLE);
				mResponsesUrlColIndex = mResponsesInserter.getColumnIndex(RESPONSES_URL_COL);
				mResponsesBodyColIndex = mResponsesInserter.getColumnIndex(RESPONSES_BODY_COL);
				mResponsesStatusColIndex = mResponsesInserter.getColumnIndex(RESPONSES_STATUS_COL);
				mResponsesStatusTextColIndex = mResponsesInserter.getColumnIndex(RESPONSES_STATUS_TEXT_COL);
				mResponsesHeadersColIndex = mResponsesInserter.getColumnIndex(RESPONSES_HEADERS_COL);
				mResponsesFilePathColIndex = mResponsesInserter.getColumnIndex(RESPONSES_FILE_PATH_COL);
				mResponsesReceivedColIndex = mResponsesInserter.getColumnIndex(RESPONSES_RECEIVED_COL);
				mResponsesExpiresColIndex = mResponsesInserter.getColumnIndex(RESPONSES_EXPIRES_COL);
				mResponsesExpiresStringColIndex = mResponsesInserter.getColumnIndex(RESPONSES_EXPIRES_STRING_COL);
				mResponsesMimetypeColIndex = mResponsesInserter.getColumnIndex(RESPONSES_MIMETYPE_COL);
				mResponsesEncodingColIndex = mResponsesInserter.getColumnIndex(RESPONSES_ENCODING_COL);
				mResponsesContentLengthColIndex = mResponsesInserter.getColumnIndex(RESPONSES_CONTENTLENGTH_COL);
			}

			mBaseDir = new File(context.getCacheDir(), "httpCache");
			boolean res = createCacheDirectory();
			// At this point we may change the clear cache flag. If we are set
			// to clear the cache and the cache directory exists or could be
			// created, then clear the cache, otherwise, try again later
			if ((res || mBaseDir.exists()) && mClearCacheOnInit) {
				removeAllCacheFiles();
				mClearCacheOnInit = false;
			}
		}
	}

	/**
	 * Treats a missing or empty mime type as a possible image, as well as any image/ type; callers
	 * then try bitmap handling first and fall back to bytes.
	 */
	private static boolean isProbablyImage(String mimeType) {
		boolean res = false;
		if (MetricsUtil.isNullOrEmpty(mimeType) || mimeType.startsWith("image/")) {
			res = true;
		}
		return res;
	}

	/**
	 * Clears all rows at once and deletes the folder's files on a new background thread, so files
	 * may still exist briefly after it returns. Before init sets mBaseDir, it only records the
	 * request in mClearCacheOnInit. Always returns true.
	 */
	static boolean removeAllCacheFiles() {
		if (mBaseDir == null) {
			mClearCacheOnInit = true;
		} else {
			clearDatabaseCache();

			Runnable clearCache = new Runnable() {
				@Override
				public void run() {
					try {
						String[] files = mBaseDir.list();
						// File.list returns null when the folder is missing or can't be read;
						// nothing is deleted then.
						if (files != null) {
							for (int i = 0; i < files.length; i++) {
								File f = new File(mBaseDir, files[i]);
								boolean success = f.delete();
								if (!success) {
									Log.e(LOGTAG, f.getPath() + " delete failed.");
								}
							}
						}
					} catch (SecurityException ignored) {
					}
				}
			};
			(new Thread(clearCache)).start();
		}
		return true;
	}

	/**
	 * Deletes the body file first, using the name taken from the row, and then the row; the
	 * opposite order would lose the file name and leave an orphan until the next trim.
	 */
	static void removeCacheHttpResponse(Context context, String url, String postBodyKey) {
		init(context);

		// get the file from the database and delete it
		String filePath = getCacheFileName(url, postBodyKey);
		if (filePath != null) {
			try {
				File f = new File(mBaseDir, filePath);
				boolean success = f.delete();
				if (!success) {
					Log.e(LOGTAG, f.getPath() + " delete failed.");
				}
			} catch (Exception ex) {
			}
		}
		removeDatabaseCache(url, postBodyKey);
	}

	/**
	 * Deletes the row for one request, matching a null key with 'is null' as getCacheFileName
	 * does; it does nothing for a null url or an unopened database. The body file is left to the
	 * caller.
	 */
	static void removeDatabaseCache(String url, String postBodyKey) {
		if (url != null && mDatabase != null) {
			String postBodySql = postBodyKey == null ? RESPONSES_BODY_COL + " is null" : RESPONSES_BODY_COL + " = ?";
			String deleteResponsesSql = "DELETE FROM " + RESPONSES_TABLE + " WHERE " + RESPONSES_URL_COL + " = ?  AND " + postBodySql;
			mDatabase.beginTransaction();
			try {
				if (postBodyKey == null) {
					mDatabase.execSQL(deleteResponsesSql, new String[] { url });
				} else {
					mDatabase.execSQL(deleteResponsesSql, new String[] { url, postBodyKey });
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * Writes a body file only when the response reports a positive content length; otherwise the
	 * row is saved with no file name. If writing fails, the existing row is removed and nothing is
	 * saved; if the file can't be opened twice, the method returns without touching the row.
	 */
	static void saveCacheHttpResponse(Context context, String url, String postBodyKey, HttpCacheResponse response) {
		init(context);
		String fileName = null;

		long contentLength = 0;
		if (response.getContentLength() > 0) {
			// The name is chosen before any write, so resaving the same request reuses its stored
			// file name and overwrites that file.
			File cacheFile = createCacheFile(url, postBodyKey);
			fileName = cacheFile.getName();
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(cacheFile);
			} catch (FileNotFoundException ex) {
				// If the file not found because the directory doesn't exist,
				// then try to create the cache directory again. If that fails
				// too, then there isn't much we can do
				if (!createCacheDirectory()) {
					return;
				}
				try {
					outStream = new FileOutputStream(cacheFile);
				} catch (FileNotFoundException ex2) {
					return;
				}
			}
			if (outStream != null) {
				try {
					// A bitmap is compressed to JPEG only when the mime type allows an image;
					// otherwise the bytes from getData() are written and their count becomes the
					// stored length.
					if (isProbablyImage(response.mimeType) && response.bitmap != null) {
						response.bitmap.compress(COMPRESSED_IMAGE_FORMAT, CACHED_IMAGE_QUALITY, outStream);
					} else {
						byte[] data = response.getData();
						contentLength = data.length;
						outStream.write(data);
					}
				} catch (Exception ex) {
					Log.e(LOGTAG, "saveCacheHttpResponse: unable to save the file");
					// No row may name a file that holds no whole body
					removeDatabaseCache(url, postBodyKey);
					return;
				} finally {
					try {
						outStream.close();
					} catch (Exception e) {
					}
				}
				// No byte count was taken while compressing a bitmap, so the file's size on disk
				// is used; a SecurityException leaves it at 0, and the reported length is kept.
				if (contentLength == 0) {
					try {
						contentLength = cacheFile.length();
					} catch (SecurityException ex) {
					}
				}
			}
			// The row stores the size written to disk
			if (contentLength > 0) {
				response.contentLength = contentLength;
			}
		}
		saveDatabaseCache(url, postBodyKey, fileName, response);
		// Trim the cache every so often to keep things clean
		mTrimCacheCount++;
		if (mTrimCacheCount >= TRIM_CACHE_INTERVAL) {
			mTrimCacheCount = 0;
			trimCacheIfNeeded();
		}
	}

	/**
	 * Inserts one row inside a transaction through the shared InsertHelper, replacing any row with
	 * the same url and body by the table's conflict rule. It does nothing for a null url or
	 * response, or while the database is unopened. Headers are stored in the text form produced by
	 * encodeHeaders.
	 */
	static void saveDatabaseCache(String url, String postBodyKey, String cacheFileName, HttpCacheResponse response) {
		if (url != null && mDatabase != null && response != null) {
			String headers;
			mDatabase.beginTransaction();
			try {
				headers = encodeHeaders(response.headers);
				mResponsesInserter.prepareForInsert();
				mResponsesInserter.bind(mResponsesUrlColIndex, url);
				mResponsesInserter.bind(mResponsesBodyColIndex, postBodyKey);
				mResponsesInserter.bind(mResponsesStatusColIndex, response.status);
				mResponsesInserter.bind(mResponsesStatusTextColIndex, response.statusText);
				mResponsesInserter.bind(mResponsesHeadersColIndex, headers);
				mResponsesInserter.bind(mResponsesFilePathColIndex, cacheFileName);
				mResponsesInserter.bind(mResponsesReceivedColIndex, response.received);
				mResponsesInserter.bind(mResponsesExpiresColIndex, response.expires);
				mResponsesInserter.bind(mResponsesExpiresStringColIndex, response.expiresString);
				mResponsesInserter.bind(mResponsesMimetypeColIndex, response.mimeType);
				mResponsesInserter.bind(mResponsesEncodingColIndex, response.encoding);
				mResponsesInserter.bind(mResponsesContentLengthColIndex, response.getContentLength());
				mResponsesInserter.execute();
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * Opens the cache first and then applies the same threshold check that runs after saves.
	 */
	static void trimCache(Context context) {
		init(context);
		trimCacheIfNeeded();
	}

	/**
	 * Needs init to have run. Example: with 7 MiB recorded, rows are removed soonest-expiring
	 * first until at least 2 MiB of contentlength is covered, and their files are deleted; then
	 * every file in the folder that no remaining row names is deleted as well.
	 */
	static void trimCacheIfNeeded() {
		long totalSize = getCacheTotalSize();
		if (totalSize > CACHE_THRESHOLD) {
			List<String> pathList = HttpCacheDatabase.trimDatabaseCache(CACHE_TRIM_AMOUNT);
			int size = pathList.size();
			int i;
			for (i = 0; i < size; i++) {
				File f = new File(mBaseDir, pathList.get(i));
				boolean success = f.delete();
				if (!success) {
					Log.e(LOGTAG, f.getPath() + " delete failed.");
				}
			}

			// cleanup potential orphans in our file system that didn't get
			// deleted from the database
			// get all the files the database knows about
			final List<String> fileList = getAllCacheFileNames();
			// getAllCacheFileNames also returns null for an empty table, so the sweep is skipped
			// in that case.
			if (fileList != null) {
				String[] toDelete = mBaseDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return !fileList.contains(filename);
					}
				});
				if (toDelete != null) {
					size = toDelete.length;
					for (i = 0; i < size; i++) {
						File f = new File(mBaseDir, toDelete[i]);
						boolean success = f.delete();
						if (!success) {
							Log.e(LOGTAG, f.getPath() + " delete failed.");
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes rows in ascending expires order until the summed contentlength of the deleted rows
	 * reaches amount or the rows run out, and returns their file names for the caller to delete.
	 * Rows with a length of 0 are skipped. Example: with amount 2097152 and lengths 1500000 then
	 * 800000, the first row leaves 597152, so the loop continues; the second row makes the amount
	 * negative, and the loop stops with two names bound.
	 */
	static List<String> trimDatabaseCache(long amount) {
		ArrayList<String> pathList = new ArrayList<String>(100);
		// Walk the cached items, soonest expiring first, deleting them in
		// batches of 100 until enough bytes are freed
		Cursor trimmed = null;
		try {
			trimmed = mDatabase.rawQuery("SELECT " + RESPONSES_CONTENTLENGTH_COL + ", " + RESPONSES_FILE_PATH_COL + " FROM " + RESPONSES_TABLE + " ORDER BY " + RESPONSES_EXPIRES_COL + " ASC", null);
			if (trimmed.moveToFirst() == true) {
				int i = 1;
				long len;
				int n = 100;
				StringBuilder pathStr = new StringBuilder(1620);

				// One statement with 100 placeholders is compiled once and reused for each batch.
				// Unbound or cleared slots count as NULL, and a NULL in the IN list matches no
				// row, so a partial batch can run with empty slots.
				pathStr.append("DELETE FROM responses WHERE filepath IN (?");
				for (i = 1; i < n; i++) {
					pathStr.append(", ?");
				}
				pathStr.append(")");

				SQLiteStatement statement = null;
				try {
					statement = mDatabase.compileStatement(pathStr.toString());

					i = 1;
					do {
						len = trimmed.getLong(0);
						if (len != 0) {
							amount -= len; // subtract the length of the file we are about to delete
							String filePath = trimmed.getString(1);
							statement.bindString(i, filePath);
							pathList.add(filePath);
							i++;
							// i is the next 1-based placeholder; reaching 101 means all 100 are
							// bound, so the batch runs and numbering restarts at 1.
							if (i == n + 1) {
								statement.execute();
								statement.clearBindings();
								i = 1;
							}
						}
					} while (trimmed.moveToNext() == true && amount > 0);

					// More items to delete?
					if (i > 1) {
						// Runs a final batch when between 1 and 99 names are still bound.
						statement.execute();
					}
				} catch (IllegalStateException e) {
					Log.e(LOGTAG, "trimCache SQLiteStatement", e);
				} finally {
					if (statement != null) {
						statement.close();
					}
				}
			}
		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "trimCache Cursor", e);
		} finally {
			if (trimmed != null) {
				trimmed.close();
			}
		}
		return pathList;
	}

	/**
	 * Drops the table and stamps DATABASE_VERSION without migrating any rows, so the cache starts
	 * empty. A stored version of 0 means a new file, so nothing is logged in that case.
	 */
	private static void upgradeCacheDatabase() {
		int oldVersion = mDatabase.getVersion();
		if (oldVersion != 0) {
			Log.d(LOGTAG, "Upgrading http cache database from version " + oldVersion + " to " + DATABASE_VERSION);
		}
		mDatabase.execSQL("DROP TABLE IF EXISTS " + RESPONSES_TABLE);
		mDatabase.setVersion(DATABASE_VERSION);
	}
}
