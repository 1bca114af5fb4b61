/*
 * Gathers device, app, network and locale details for a metrics client and caches a few of them in
 * static fields. init stores the application context and reads display metrics into static fields.
 * It also starts a background thread that binds to the Google Play services advertising ID service
 * to fill the cached device id and limit-tracking flag. getDeviceId and limitTracking repeat that
 * fetch on the calling thread while their cache is still null. The binder reaches the fetch
 * through a ServiceConnection and a blocking queue, then a hand-written Parcel client reads it,
 * and the getters that use the stored context need init to have run first.
 */
package com.garrobex.metrics;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MetricsUtil
{
	/**
	 * Lowercase hex digits indexed by a nibble value, used to render hash bytes in
	 * getAuthIdForDomain.
	 */
	private static final char[] HEX_TABLE =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	/**
	 * Prepended to the domain and device id before hashing in getAuthIdForDomain.
	 */
	private static final String SECRET = "YOUR_SECRET_HERE";
	/**
	 * Leading field of the auth id string.
	 */
	private static final String VERSION = "1";
	
	private static final String TAG = MetricsUtil.class.getSimpleName();
	
	/**
	 * Set by init; the getters that read it fail until init has run.
	 */
	private static Context sAppContext;
	
	/**
	 * Ad id or ANDROID_ID fallback; null means not fetched yet and makes getDeviceId fetch.
	 */
	private static String sDeviceId = null;
	/**
	 * Boxed so that null can mean not fetched yet; the fetch sets it to true when the service
	 * gives no answer.
	 */
	private static Boolean sIsLimitAdTrackingEnabled = null;
	
	/**
	 * Filled once by init from the default display; stays 0 if init never ran or no display was
	 * found.
	 */
	private static int sDisplayDpi;
	private static int sDisplayHeight;
	private static int sDisplayWidth;

	/**
	 * Encodes each UTF-16 char on its own: unreserved chars pass through, space becomes '+', and
	 * others become one to three %XX bytes built UTF-8 style from the char value; null or empty
	 * input gives "".
	 */
	public static String encodeURIComponent(final String input)
	{
		final StringBuilder buf = new StringBuilder();
		
		if (MetricsUtil.isNullOrEmpty(input) == false)
		{
			for (int index = 0, len = input.length(); index < len; index++)
			{
				final char ch = input.charAt(index);
				
				if (MetricsUtil.isUnescaped(ch))
				{
					buf.append(ch);
				}
				else if (ch == 32)
				{
					// Space (32) becomes '+', form style, not %20.
					buf.append('+');
				}
				else if (ch <= 127)
				{
					// ASCII outside the unreserved set gives one byte, e.g. '/' (47) gives "%2F".
					buf.append(MetricsUtil.intToHex(ch));
				}
				else if (ch <= 2047)
				{
					// Two-byte form, e.g. 'é' (233): 0xC0|3 and 0x80|41 give "%C3%A9".
					buf.append(MetricsUtil.intToHex(0xc0 | ch >> 6));
					buf.append(MetricsUtil.intToHex(0x80 | ch & 63));
				}
    			else
    			{
    				// Three-byte form, e.g. '€' (0x20AC): 0xE0|2, 0x80|2 and 0x80|44 give
    				// "%E2%82%AC".
    				buf.append(MetricsUtil.intToHex(0xe0 | ch >> 12));
    				buf.append(MetricsUtil.intToHex(0x80 | ch >> 6 & 63));
    				buf.append(MetricsUtil.intToHex(0x80 | ch & 63));
    			}
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns null, after logging, when context is null, or null when it has no content resolver.
	 */
	public static String getAndroidId(final Context context)
	{
		String androidId = null;
		
		if (context == null)
		{
			Log.e(MetricsUtil.TAG, MetricsUtil.Message.INVALID_CONTEXT);
		}
		else
		{
			final ContentResolver cr = context.getContentResolver();
			
			if (cr != null)
			{
				androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
			}
		}
		
		return androidId;
	}
	
	/**
	 * A null prefix yields "null.android.application", because StringBuilder appends "null".
	 */
	public static String getApplicationId(final String prefix)
	{
		final StringBuilder builder = new StringBuilder();
		builder.append(prefix);
		builder.append(".android.application");
		
		return builder.toString();
	}
	
	public static String getApplicationPackage()
	{
		return MetricsUtil.sAppContext.getPackageName();
	}
	
	/**
	 * Returns this package's versionName, or "?" when the package manager cannot find it.
	 */
	public static String getApplicationVersion()
	{
		String version = "?";
		
		try
		{
			final PackageInfo pi = MetricsUtil.sAppContext.getPackageManager().getPackageInfo(MetricsUtil.sAppContext
					.getPackageName(), 0);
			
			version = pi.versionName;
		}
		catch (final PackageManager.NameNotFoundException exception)
		{
			final String message = exception.getMessage();
			
			if (message != null)
			{
				Log.e(MetricsUtil.TAG, message);
			}
		}
		
		return version;
	}
	
	/**
	 * Builds "VERSION.deviceId.xxxx", where xxxx is the first two MD5 bytes of
	 * SECRET+domain+deviceId as four hex digits; returns null only if MD5 is unavailable.
	 */
	public static String getAuthIdForDomain(final String domain)
	{
		String res = null;
		final String deviceId = MetricsUtil.getDeviceId();
		
		final String hashInput = MetricsUtil.SECRET + domain + deviceId;
		
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(hashInput.getBytes());
			final byte[] hash = digest.digest();
			
			final StringBuilder stringHash = new StringBuilder();
			
			for (int i = 0; i < 2; i++)
			{
				// The shift sign-extends negative bytes, so the mask keeps only the high nibble;
				// byte 0xA7 (-89) gives 'a' then '7'.
				stringHash.append(MetricsUtil.HEX_TABLE[hash[i] >> 4 & 0x0f]);
				stringHash.append(MetricsUtil.HEX_TABLE[hash[i] & 0x0f]);
			}
			
			res = MetricsUtil.VERSION + "." + deviceId + "." + stringHash.toString();
		}
		catch (final NoSuchAlgorithmException exception)
		{
			final String message = exception.getMessage();
			
			if (message != null)
			{
				Log.e(MetricsUtil.TAG, exception.getMessage());
			}
		}
		
		return res;
	}
	
	public static String getBrowserUserAgent(final Context context)
	{
		String res = "";
		final WebView webView = new WebView(context);
		
		if (webView != null)
		{
			res = webView.getSettings().getUserAgentString();
			webView.destroy();
		}
		
		return res;
	}
	
	/**
	 * Brand, manufacturer and model are joined with no separator.
	 */
	public static String getBuildId()
	{
		return Build.BRAND + Build.MANUFACTURER + Build.MODEL;
	}
	
	public static String getCarrierName()
	{
		String res = null;
		final TelephonyManager telephonyManager = (TelephonyManager) MetricsUtil.sAppContext.getSystemService(
				Context.TELEPHONY_SERVICE);
		
		if (telephonyManager != null)
		{
			res = telephonyManager.getNetworkOperatorName();
		}
		
		return res;
	}
	
	/**
	 * Type name such as "WIFI" or "MOBILE"; null when there is no active network.
	 */
	public static String getConnectionType()
	{
		String res = null;
		final ConnectivityManager conMan = (ConnectivityManager) MetricsUtil.sAppContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		
		if (conMan != null)
		{
			final NetworkInfo ni = conMan.getActiveNetworkInfo();
			
			if (ni != null)
			{
				res = ni.getTypeName();
			}
		}
		
		return res;
	}
	
	/**
	 * Before init this passes null and throws IllegalArgumentException.
	 */
	public static String getDeviceId()
	{
		return MetricsUtil.getDeviceId(MetricsUtil.sAppContext);
	}
	
	/**
	 * Shares the class lock with limitTracking and setDeviceIdAndTrackingValues, so a call made
	 * during init's background fetch waits for it and then finds the cache filled; on an empty
	 * cache the call may block for the bind wait and throws on the main thread.
	 */
	public static synchronized String getDeviceId(final Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException(MetricsUtil.Message.INVALID_CONTEXT);
		}
		
		if (MetricsUtil.sDeviceId == null)
		{
			MetricsUtil.setDeviceIdAndTrackingValues(context);
		}
		
		return MetricsUtil.sDeviceId;
	}
	
	public static String getDeviceName()
	{
		return Build.PRODUCT;
	}
	
	/**
	 * Value captured by init; 0 until init ran.
	 */
	public static int getDisplayDpi()
	{
		return MetricsUtil.sDisplayDpi;
	}
	
	public static int getDisplayHeight()
	{
		return MetricsUtil.sDisplayHeight;
	}
	
	public static int getDisplayWidth()
	{
		return MetricsUtil.sDisplayWidth;
	}
	
	/**
	 * Region ID such as "Europe/Paris", unlike the GMT offset from getTimezone.
	 */
	public static String getGeoTimezone()
	{
		final TimeZone tz = TimeZone.getDefault();
	    return tz.getID();
	}
	
	public static String getLanguage()
	{
		final Locale defLocale = Locale.getDefault();
		
		// Gives "en_US"; a locale without a country gives "en_".
		return defLocale.getLanguage() + "_" + defLocale.getCountry();
	}
	
	/**
	 * Returns null when context is null, Wi-Fi service is absent or no connection info exists.
	 */
	public static String getMacAddress(final Context context)
	{
		String macAddress = null;
		
		if (context == null)
		{
			Log.e(MetricsUtil.TAG, MetricsUtil.Message.INVALID_CONTEXT);
		}
		else
		{
			final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo info  = wm == null ? null : wm.getConnectionInfo();
			
			if (info != null)
			{
				macAddress = info.getMacAddress();
			}
		}
		
		return macAddress;
	}
	
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String getTimezone()
	{
		final StringBuilder res = new StringBuilder("GMT");
		final TimeZone      tz  = TimeZone.getDefault();
		// Whole hours of the raw offset with daylight saving ignored; integer division truncates,
		// so +5:30 (19800000 ms) gives "GMT+5", -3:30 gives "GMT-3" and zero gives "GMT".
		final int        offset = (tz.getRawOffset() / (3600000));
		
		if (offset > 0)
		{
			res.append("+");
			res.append(offset);
		}
		else if (offset < 0)
		{
			// A negative number already carries its minus sign.
			res.append(offset);
		}
		
		return res.toString();
	}
	
	/**
	 * Keeps only the application context, so a passed Activity is not held.
	 */
	public static void init(final Context context)
	{
		AOLMetrics.log();
		
		if (context == null)
		{
			throw new IllegalArgumentException(MetricsUtil.Message.INVALID_CONTEXT);
		}
		
		MetricsUtil.sAppContext = context.getApplicationContext();
		
		// Runs off the main thread because setDeviceIdAndTrackingValues throws there.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MetricsUtil.setDeviceIdAndTrackingValues(context.getApplicationContext());
			}
		}).start();
		
		// Display metrics come from the passed context, not the application context.
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		if (windowManager != null)
		{
			final Display display = windowManager.getDefaultDisplay();
			
			if (display != null)
			{
				final DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				
				MetricsUtil.sDisplayDpi    = dm.densityDpi;
				MetricsUtil.sDisplayWidth  = dm.widthPixels;
				MetricsUtil.sDisplayHeight = dm.heightPixels;
			}
		}
	}
	
	public static boolean isNullOrEmpty(final CharSequence text)
	{
		return text == null || text.length() == 0;
	}
	
	/**
	 * Returns true when the service could not be reached, since the fetch defaults the flag to
	 * true.
	 */
	public static synchronized boolean limitTracking(final Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException(MetricsUtil.Message.INVALID_CONTEXT);
		}
		
		if (MetricsUtil.sIsLimitAdTrackingEnabled == null)
		{
			MetricsUtil.setDeviceIdAndTrackingValues(context);
		}
		
		return MetricsUtil.sIsLimitAdTrackingEnabled;
	}
	
	/**
	 * Binds to the advertising ID service, waits up to 5 s for the binder, reads the limit flag
	 * then the id, and unbinds. The main-thread check keeps the wait from blocking the looper that
	 * delivers onServiceConnected.
	 */
	public static synchronized void setDeviceIdAndTrackingValues(final Context context)
	{
		AOLMetrics.log();
		
		if (context == null)
		{
			throw new IllegalArgumentException(MetricsUtil.Message.INVALID_CONTEXT);
		}
		
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IllegalStateException(MetricsUtil.Message.BACKGROUND_THREAD);
		}
		
		final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		final AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
		
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			try
			{
				// getInterface returns null on timeout; the next call then throws
				// NullPointerException, caught below, leaving both values unset.
				final AdvertisingServiceInterface service = connection.getInterface();
				MetricsUtil.sIsLimitAdTrackingEnabled = service.limitTracking();
				MetricsUtil.sDeviceId = service.getAdvertisingId();
			}
			catch (final NullPointerException exception)
			{
				MetricsUtil.handleException(exception);
			}
			catch (final RemoteException exception)
			{
				MetricsUtil.handleException(exception);
			}
			
			context.unbindService(connection);
		}
		
		// With no answer, tracking counts as limited.
		if (MetricsUtil.sIsLimitAdTrackingEnabled == null)
		{
			MetricsUtil.sIsLimitAdTrackingEnabled = true;
		}
		
		// Null or empty ad id falls back to ANDROID_ID.
		if (TextUtils.isEmpty(MetricsUtil.sDeviceId))
		{
			MetricsUtil.sDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}
	
	/**
	 * Exceptions without a message are dropped without a log.
	 */
	private static void handleException(final Exception exception)
	{
		if (exception != null)
		{
			final String message = exception.getMessage();
			
			if (message != null)
			{
				Log.e(MetricsUtil.TAG, message);
			}
		}
	}
	
	/**
	 * Gives "%" and two uppercase digits for 1..254, e.g. 10 gives "%0A"; other values give null.
	 */
	private static String intToHex(final int value)
	{
		String hex = null;
		
		if (value > 0 && value < 255)
		{
			String res = Integer.toHexString(value).toUpperCase(Locale.US);
			
			if (res.length() == 1)
			{
				res = "0" + res;
			}
			
			hex = "%" + res;
		}
		
		return hex;
	}
	
	private static boolean isUnescaped(final char ch)
	{
		// Letters, digits and -.!~*'() pass through, and the trailing \0 lets the NUL char through
		// unencoded too.
		return "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-.!~*'()\0".indexOf(ch) != -1;
	}
	
	private MetricsUtil()
	{
		// DO NOT INITIALIZE.
	}
	
	/**
	 * onServiceConnected runs on the main thread and hands the binder through the queue to the
	 * thread waiting in getInterface.
	 */
	private static final class AdvertisingServiceConnection implements ServiceConnection
	{
		/**
		 * Room for two binders, so put does not block if a second connection arrives before the
		 * first is taken.
		 */
		private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(2);
		
		public AdvertisingServiceInterface getInterface()
		{
			AdvertisingServiceInterface adInfoInterface = null;
			
			try
			{
				// Waits at most 5 seconds; timeout or interrupt yields null.
				final IBinder binder = queue.poll(5, TimeUnit.SECONDS);
				
				if (binder != null)
				{
					adInfoInterface = new AdvertisingServiceInterface(binder);
				}
			}
			catch (final InterruptedException exception)
			{
				MetricsUtil.handleException(exception);
			}
			
			return adInfoInterface;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			try
			{
				queue.put(service);
			}
			catch (final InterruptedException exception)
			{
				MetricsUtil.handleException(exception);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
		}
	}
	
	/**
	 * Each call writes the interface token, transacts a fixed code, and lets readException rethrow
	 * any remote error before reading the result.
	 */
	private static final class AdvertisingServiceInterface implements IInterface
	{
		private IBinder binder;
		private static final String AD_SERVICE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

		public AdvertisingServiceInterface(final IBinder binderIn)
		{
			binder = binderIn;
		}
		
		@Override
		public IBinder asBinder()
		{
			return binder;
		}
		
		public String getAdvertisingId() throws RemoteException
		{
			final Parcel data   = Parcel.obtain();
			final Parcel reply  = Parcel.obtain();
			String       adId   = null;
			
			try
			{
				data.writeInterfaceToken(MetricsUtil.AdvertisingServiceInterface.AD_SERVICE);
				// Code 1 replies with the ad id string.
				binder.transact(1, data, reply, 0);
				reply.readException();
				adId = reply.readString();
			}
			catch (final RemoteException exception)
			{
				MetricsUtil.handleException(exception);
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
			
			return adId;
		}
		
		public boolean limitTracking() throws RemoteException
		{
		    final Parcel data  = Parcel.obtain();
		    final Parcel reply = Parcel.obtain();
		    boolean      limit;
		    
		    try
		    {
		        data.writeInterfaceToken(MetricsUtil.AdvertisingServiceInterface.AD_SERVICE);
		        // Code 2 is sent with the int 1 as its argument; a non-zero reply int means
		        // limited tracking.
		        data.writeInt(1);
		        binder.transact(2, data, reply, 0);
		        reply.readException();
		        limit = reply.readInt() != 0;
		    }
		    finally
		    {
		        // Recycled in finally even when transact or readException throws; here the
		        // exception then reaches the caller, unlike in getAdvertisingId.
		        reply.recycle();
		        data.recycle();
		    }
		    
		    return limit;
		}
	}
	
    /**
     * Error texts for the context and thread checks.
     */
    private static final class Message
    {
    	public static final String BACKGROUND_THREAD = "Please connect to Google Play Services via background thread.";
    	public static final String INVALID_CONTEXT   = "Please provide a context.";
    }
}
