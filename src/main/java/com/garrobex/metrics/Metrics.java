/*
 * Keeps a static, process-wide analytics session and reports it as HTTP GET requests whose query
 * string describes the app, the device and the event. start and stop keep a nesting counter: only
 * the first start and the last matching stop send ping requests, and event and pageview are sent
 * only while the counter is above zero. Each request is built by buildUrl and buildHeaders, then
 * issued on a new thread by executeHttpRequest. The identifier cookies from an HTTP_OK response
 * are saved by saveCookies and replayed by loadCookies on later requests. The session start time,
 * previous session length, promo code and cookies are cached in static fields and mirrored in the
 * MetricsPrefs shared preferences, so they survive process restarts.
 */
package com.garrobex.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.garrobex.metrics.http.HttpCookie;
import com.garrobex.metrics.http.HttpHeaders;
import com.garrobex.metrics.http.HttpRequest;
import com.garrobex.metrics.http.HttpResponse;
import com.garrobex.metrics.http.HttpResponseStatus;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Metrics is an internal part of the AOL metrics root API call
final class Metrics
{

    /**
     * Every request URL is this base followed directly by the Type string, so the base must end
     * with a slash.
     */
    private static final String              BASE_URL                      = "https://b.garrobex.com/";
    /**
     * CUNAUTHID and UNAUTHID are the cookie names taken from HTTP_OK responses; each name is also
     * the key for that cookie in sCookiesCache and in MetricsPrefs.
     */
    private static final String              CUNAUTHID                     = "CUNAUTHID";
    private static final String              DEFAULT_PROMOCODE             = "market";
    private static final String              FIRST_TIME_APP_LAUNCH_EVENT   = "firstLaunch";
    /**
     * Read only on the first promo code lookup, when MetricsPrefs has no PROMOCODE entry yet.
     */
    private static final String              METRICS_PROMOCODE             = "metrics.promocode";                               // must
                                                                                                                                // match
                                                                                                                                // xml
                                                                                                                                // element
    private static final String              MUNAUTHID                     = "MUNAUTHID";
    /**
     * Passed to MetricsUtil.getAuthIdForDomain; the result goes out as the MUNAUTHID cookie on
     * every request built through buildHeaders(String).
     */
    private static final String              MUNAUTH_DOMAIN                = "b.garrobex.com";
    private static final String              PREVSESSIONLEN                = "PREVSESSIONLEN";
    private static final String              PROMOCODE                     = "PROMOCODE";
    private static final String              SESSIONSTARTTS                = "SESSIONSTARTTS";
    private static final String              START                         = "start";
    private static final String              STOP                          = "stop";
    private static final String              TAG                           = "Metrics";
    private static final String              UNAUTHID                      = "UNAUTHID";
    private static final String              UNAUTH_DOMAIN                 = ".garrobex.com";

    private static final String              sErrorSessionIsNotStarted     = "Error: Metrics.start call is missing";

    /**
     * Set only by the outermost start; until then it is null, the prefs-backed getters fall back
     * to their in-memory values and click refuses to send.
     */
    private static Context                   mAppContext;
    private static String                    mAppPackage;
    private static String                    mAppVersion;
    private static String                    mCategory;
    private static String                    mPromoCode;
    /**
     * Number of start calls minus matching stop calls, with 0 meaning no session. For example, two
     * starts and then one stop leave it at 1, so no stop ping goes out until the second stop.
     */
    private static int                       mSessionCounter               = 0;
    /**
     * Held in seconds. A value of 0 also means "not loaded", so a real zero-second length is read
     * again from MetricsPrefs on each call to getPrevSessionLen.
     */
    private static long                      mPrevSessionLen               = 0;
    /**
     * Milliseconds since the epoch; 0 marks that no session is running, and stop writes 0 back
     * after its final ping.
     */
    private static long                      mSessionStartTS               = 0;

    /**
     * Read on the caller's thread by buildHeaders and loadCookies, and written on request threads
     * by saveCookies; Hashtable synchronizes each single call on the table itself.
     */
    private static Hashtable<String, HttpCookie> sCookiesCache             = new Hashtable<String, HttpCookie>();

    // Do NOT instantiate
    private Metrics()
    {}


    /**
     * Used for click, event and ping requests, which carry no Referer header.
     */
    private static HttpHeaders buildHeaders()
    {
        return buildHeaders(null);
    }


    /**
     * Always adds the MUNAUTHID cookie; pageview passes its page name here, so that name also
     * becomes the Referer.
     */
    private static HttpHeaders buildHeaders(String event)
    {
        return buildHeaders(MUNAUTHID, MetricsUtil.getAuthIdForDomain(MUNAUTH_DOMAIN), event);
    }


    /**
     * Combines the given cookie, every cached identifier cookie still present after loadCookies
     * drops expired ones, an optional Referer and the shared User-Agent. A null or empty cookie
     * name skips only the first cookie; the cached cookies are still added.
     */
    private static HttpHeaders buildHeaders(String authIdCookie, String authIdValue, String event)
    {
        // cookie, User-Agent, Referer
        HttpHeaders headers = new HttpHeaders();

        if (!MetricsUtil.isNullOrEmpty(authIdCookie))
        {
            headers.addCookie(authIdCookie, authIdValue);
        }
        // Add remembered Unauth ID, Commons User Auth ID
        Hashtable<String, HttpCookie> cookies = Metrics.loadCookies();
        Set<String> keys = cookies.keySet();
        // cookies is the same Hashtable that saveCookies writes to, so locking it stops a request
        // thread from changing entries while the key set is walked.
        synchronized (cookies)
        {
            for (String key : keys)
            {
                HttpCookie cookie = cookies.get(key);
                if (null != cookie)
                {
                    headers.addCookie(cookie);
                }
            }
        }

        if (!MetricsUtil.isNullOrEmpty(event))
        {
            headers.setHeader("Referer", event);
        }

        String userAgent = HttpRequest.getUserAgent();
        if (userAgent != null)
        {
            headers.setHeader("User-Agent", userAgent);
        }

        return headers;
    }


    /**
     * Shorthand with no extra parameters, used by start, stop and pageview.
     */
    private static String buildUrl(Type type, String action, String event, String component)
    {
        return buildUrl(type, action, event, component, null);
    }


    /**
     * Assembles the query string. The base parameters come first, the caller's extra parameters
     * follow nm and dL_ch, dm_* and ts close the URL. Values from MetricsUtil and mAppVersion are
     * percent-encoded, but osVersion, appId and mAppPackage are appended raw.
     */
    private static String buildUrl(Type type, String action, String event, String component, Map<String, String> params)
    {
        String appId = MetricsUtil.getApplicationId(mAppPackage);
        String carrierName = MetricsUtil.getCarrierName();
        String language = MetricsUtil.getLanguage();
        String deviceName = MetricsUtil.getDeviceName();
        String osVersion = MetricsUtil.getOSVersion();
        String timezone = MetricsUtil.getTimezone();
        String geoTimezone = MetricsUtil.getGeoTimezone();
        String connectionType = MetricsUtil.getConnectionType();
        String promoCode = getPromoCode();
        String deviceId = MetricsUtil.getDeviceId();
        // Stays null when params is null, and the append of extra pairs is then skipped.
        String eventMapParams = null;
        
        if (params != null)
        {
            eventMapParams = getEventMapParametersString(params);
        }

        StringBuilder sb = new StringBuilder(BASE_URL);
        // For example, PING yields the base followed by "ping?ap_av=..." and VANITY yields the
        // base followed by "vanity/?ap_av=...".
        String eventType = type.toString();

        sb.append(eventType);
        sb.append('?');
        sb.append("ap_av");
        sb.append('=');
        sb.append(MetricsUtil.encodeURIComponent(mAppVersion));
        sb.append('&');
        sb.append("ap_dlv");
        sb.append('=');
        // ap_dlv here and ap_v below are fixed literals written on every request.
        sb.append("1.25");

        if (!MetricsUtil.isNullOrEmpty(deviceId))
        {
            sb.append('&');
            sb.append("ap_id");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(deviceId));
            // A device id that contains a hyphen also gets ap_notrk from
            // MetricsUtil.limitTracking, using the context captured by start; an id without a
            // hyphen leaves the flag out.
            if (deviceId.contains("-"))
            {
                sb.append('&');
                sb.append("ap_notrk");
                sb.append('=');
                sb.append(MetricsUtil.limitTracking(mAppContext));
            }
        }

        if (!MetricsUtil.isNullOrEmpty(carrierName))
        {
            sb.append('&');
            sb.append("ap_cr");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(carrierName));
        }

        // ap_cat comes from setCategory and is left out of pings, so it appears only on click and
        // vanity URLs.
        if (!type.equals(Type.PING) && mCategory != null)
        {
            sb.append('&');
            sb.append("ap_cat");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(mCategory));
        }

        // Written only for a PING with a non-empty action, which only start and stop supply; event
        // passes a null action, so its pings carry its name only as nm.
        if (type.equals(Type.PING) && !MetricsUtil.isNullOrEmpty(action))
        {
            sb.append('&');
            sb.append("ap_ev");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(action));
        }

        if (!MetricsUtil.isNullOrEmpty(language))
        {
            sb.append('&');
            sb.append("ap_la");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(language));
        }

        // prev session len
        long sessionLen = Metrics.getPrevSessionLen();
        // Zero is left out, so a request less than one second into the session carries no ap_ln.
        if (sessionLen > 0)
        {
            sb.append('&');
            sb.append("ap_ln");
            sb.append('=');
            sb.append(sessionLen);
        }

        // ap_mk is filled only by pageview, whose page name arrives in this argument.
        if (!MetricsUtil.isNullOrEmpty(event))
        {
            sb.append('&');
            sb.append("ap_mk");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(event));
        }

        sb.append('&');
        sb.append("ap_os");
        sb.append('=');
        sb.append("android");

        if (!MetricsUtil.isNullOrEmpty(deviceName))
        {
            sb.append('&');
            sb.append("ap_pl");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(deviceName));
        }

        if (!MetricsUtil.isNullOrEmpty(promoCode))
        {
            sb.append('&');
            sb.append("ap_prm");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(promoCode));
        }

        if (!MetricsUtil.isNullOrEmpty(osVersion))
        {
            sb.append('&');
            sb.append("ap_pv");
            sb.append('=');
            sb.append(osVersion);
        }

        if (!MetricsUtil.isNullOrEmpty(timezone))
        {
            sb.append('&');
            sb.append("ap_tz");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(timezone));
        }

        if (!MetricsUtil.isNullOrEmpty(geoTimezone))
        {
            sb.append('&');
            sb.append("ap_tzg");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(geoTimezone));
        }

        if (!MetricsUtil.isNullOrEmpty(connectionType))
        {
            sb.append('&');
            sb.append("ap_cn");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(connectionType));
        }

        // version of the API call
        sb.append('&');
        sb.append("ap_v");
        sb.append('=');
        sb.append("1");

        if (!MetricsUtil.isNullOrEmpty(appId))
        {
            sb.append('&');
            sb.append("h");
            sb.append('=');
            sb.append(appId);
        }

        if (!MetricsUtil.isNullOrEmpty(component))
        {
            // component/module/click name
            sb.append('&');
            sb.append("nm");
            sb.append('=');
            sb.append(MetricsUtil.encodeURIComponent(component));
        }

        // Each extra pair already begins with '&', so the string is appended as it is; a map whose
        // keys or values are all empty yields "" and adds nothing.
        if(!MetricsUtil.isNullOrEmpty(eventMapParams))
        {
            sb.append(eventMapParams);
        }
        
        // dLChannel (Deep Link Source Channel Name): "dL_ch"
        sb.append('&');
        sb.append("dL_ch");
        sb.append('=');
        // mAppPackage is filled by the first start and kept across later sessions.
        sb.append(mAppPackage);

        sb.append('&');
        sb.append("dm_dpi");
        sb.append('=');
        sb.append(MetricsUtil.getDisplayDpi());

        sb.append('&');
        sb.append("dm_h");
        sb.append('=');
        sb.append(MetricsUtil.getDisplayHeight());

        sb.append('&');
        sb.append("dm_w");
        sb.append('=');
        sb.append(MetricsUtil.getDisplayWidth());

        // time stamp
        sb.append('&');
        sb.append("ts");
        sb.append('=');
        // ts is Unix time in whole seconds, unlike the session start stamp, which is in
        // milliseconds.
        sb.append(System.currentTimeMillis() / 1000);

        return sb.toString();
    }


    /**
     * Called right after the first-launch event is sent, so later starts skip that event unless
     * something stores true under the flag again.
     */
    private static void clearFirstTimeLaunchEligibility()
    {
        if (mAppContext != null)
        {
            SharedPreferences settings = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE, false);
            // commit writes synchronously on the calling thread, like every other MetricsPrefs
            // write in this class.
            editor.commit();
        }
    }


    /**
     * Sends a click with the code as ap_eid. A map passed in by the caller is modified in place,
     * and an existing ap_eid key is overwritten. Nothing is sent before the first start.
     */
    public static void click(String code, Map<String, String> mmap)
    {
        // Before the first start there is no context for the cookies and the tracking flag
        if (mAppContext == null)
        {
            Log.e(TAG, sErrorSessionIsNotStarted);
            return;
        }

        if (null == mmap)
        {
            // Capacity 1 matches the single ap_eid entry added next.
            mmap = new HashMap<String, String>(1);
        }
        mmap.put("ap_eid", code);

        // Unlike event and pageview, clicks skip the counter and start-stamp checks, needing only
        // a context, and leave the stored session length unchanged.
        executeHttpRequest(buildUrl(Type.CLICK, null, null, null, mmap), buildHeaders(), null);
    }


    public static void event(String event)
    {
        event(event, null);
    }


    public static void event(String event, Map<String, String> map)
    {
        event(event, map, null);
    }


    /**
     * The first argument goes out as the nm component, not as ap_mk. Nothing is sent before start
     * or after the final stop: the session counter is then 0 and an error is logged.
     */
    public static void event(String event, Map<String, String> eventmap, ResponseListener listener)
    {
    	AOLMetrics.log();

        if (mSessionCounter == 0)
        {
            Log.e(TAG, sErrorSessionIsNotStarted);
        }
        else
        {
            long startTS = Metrics.getSessionStartTS();

            // A zero start stamp means the session was ended or never stored, so nothing is sent
            // even while the counter is positive.
            if (startTS != 0)
            {

                // Stored before the URL is built so the request's ap_ln carries it; for example, a
                // start at 1,000,000 ms and an event at 1,125,500 ms store 125, because integer
                // division drops the remainder.
                setPrevSessionLen((System.currentTimeMillis() - startTS) / 1000);

                String url = buildUrl(Type.PING, null, null, event, eventmap);
                executeHttpRequest(url, buildHeaders(), listener);
            }
        }
    }


    private static void executeHttpRequest(final String url, final HttpHeaders headers, final ResponseListener listener)
    {
    	AOLMetrics.log();
        AOLMetrics.log(url);

        // Each request runs on its own new thread, so the call returns at once and several
        // requests can be in flight, with no fixed order of arrival.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A null response skips cookie storage.
                HttpResponse response = HttpRequest.get(url, headers);

                if (response != null)
                {
                    HttpHeaders respheaders = response.headers;

                    // Store cookies for next request
                    if (response.status == HttpResponseStatus.HTTP_OK && respheaders != null)
                    {
                        // Runs on this background thread, so new cookies reach only the requests
                        // whose headers are built after it finishes; headers already built keep
                        // the older set.
                        Metrics.saveCookies(respheaders);
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * Turns each pair into "&key=value", percent-encoding the value but not the key, and drops
     * pairs with a null or empty key or value. Output order follows the map's iteration order, so
     * a HashMap gives no fixed order.
     */
    private static String getEventMapParametersString(Map<String,String> map)
    {
    	StringBuilder sb = new StringBuilder();
    	Set<String> keys = map.keySet();
    	Iterator<String> itr = keys.iterator();
    	while(itr.hasNext())
    	{
    		String param = itr.next();
    		if(!MetricsUtil.isNullOrEmpty(param))
    		{
	    		String value = map.get(param);
	    		if(!MetricsUtil.isNullOrEmpty(value))
	    		{
		    		sb.append('&');
		    		sb.append(param);
		    		sb.append('=');
		    		sb.append(MetricsUtil.encodeURIComponent(value));
	    		}
    		}
    	}
    	return sb.toString();
    }


    /**
     * @return session length (in seconds) of the previous session, return immediately if it's in memory else load from shared
     *         preferences
     */
    private static long getPrevSessionLen()
    {
        // Reads MetricsPrefs only while the cache is 0 and start has supplied a context; with no
        // context it returns the in-memory value.
        if (mPrevSessionLen == 0 && mAppContext != null)
        {
            mPrevSessionLen = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE).getLong(PREVSESSIONLEN, 0);
        }
        return mPrevSessionLen;
    }


    private static String getPromoCode()
    {
        // Lookup order is cache, then MetricsPrefs, then the string resource, then
        // DEFAULT_PROMOCODE. The result is written to MetricsPrefs only when it was missing there,
        // so a resource changed after that first save is not picked up.
        if (mPromoCode == null && mAppContext != null)
        {
            // check if it's in shared preferences
            SharedPreferences settings = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            String promo = settings.getString(PROMOCODE, null);

            // if it's not in shared preferences, read from strings.xml & save it
            if (promo == null)
            {
                Resources resources = mAppContext.getResources();
                int id = resources.getIdentifier(METRICS_PROMOCODE, "string", mAppContext.getPackageName());
                // getIdentifier returns 0 when no such resource exists, so the resource read is
                // skipped.
                if (id != 0)
                {
                    promo = resources.getString(id);
                }
                if (promo == null)
                {
                    promo = DEFAULT_PROMOCODE;
                }

                // save to shared preferences
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(PROMOCODE, promo);
                editor.commit();
            }

            mPromoCode = promo;
        }

        return mPromoCode;
    }


    /**
     * @return time stamp (in milli seconds) when the session was started, return immediately if it's in memory else load from
     *         shared preferences
     */
    private static long getSessionStartTS()
    {
        // After stop writes 0, each call reads MetricsPrefs again and gets 0 as well, until the
        // next outermost start stores a new stamp.
        if (mSessionStartTS == 0 && mAppContext != null)
        {
            mSessionStartTS = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE).getLong(SESSIONSTARTTS, 0);
        }
        return mSessionStartTS;
    }


    /**
     * Reads the flag stored when the application is created; a missing flag or a missing context
     * both count as not eligible.
     */
    private static boolean isEligibleForFirstTimeLaunchEvent() 
    {
        boolean isEligible = false;

        if (mAppContext != null)
        {
            SharedPreferences settings = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            boolean value = settings.getBoolean(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE, false);

            if (value) 
            {
                isEligible = true;
            }
        }
        return isEligible;
    }


    /**
     * Returns the live shared table, not a copy, after filling a missing identifier cookie from
     * MetricsPrefs and dropping expired ones from both places. It opens MetricsPrefs through
     * mAppContext, so it depends on start having run first.
     */
    private static Hashtable<String, HttpCookie> loadCookies()
    {
        HttpCookie cookie = sCookiesCache.get(UNAUTHID);
        HttpCookie commoncookie = sCookiesCache.get(CUNAUTHID);

        // MetricsPrefs is opened here only when at least one of the two cookies is not cached.
        if (cookie == null || commoncookie == null)
        {
            SharedPreferences prefs = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            if (cookie == null)
            {
                String cookieString = prefs.getString(UNAUTHID, null);
                if (!MetricsUtil.isNullOrEmpty(cookieString))
                {
                    // A stored string that parseOneCookie cannot turn into a cookie leaves that
                    // slot empty, and it is tried again on the next call.
                    cookie = HttpCookie.parseOneCookie(cookieString);
                    if (cookie != null)
                    {
                        sCookiesCache.put(UNAUTHID, cookie);
                    }
                }
            }
            if (commoncookie == null)
            {
                String commonCookieString = prefs.getString(CUNAUTHID, null);
                if (!MetricsUtil.isNullOrEmpty(commonCookieString))
                {
                    commoncookie = HttpCookie.parseOneCookie(commonCookieString);
                    if (commoncookie != null)
                    {
                        sCookiesCache.put(CUNAUTHID, commoncookie);
                    }
                }
            }
        }

        // Check expired cookies here
        if ((cookie != null && cookie.isExpired()) || (commoncookie != null && commoncookie.isExpired()))
        {
            // Expired cookies are removed from the cache and from MetricsPrefs in a single commit,
            // so they are neither sent nor reloaded later.
            SharedPreferences prefs = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (cookie != null && cookie.isExpired())
            {
                sCookiesCache.remove(UNAUTHID);
                editor.remove(UNAUTHID);
            }

            if (commoncookie != null && commoncookie.isExpired())
            {
                sCookiesCache.remove(CUNAUTHID);
                editor.remove(CUNAUTHID);
            }
            editor.commit();
        }

        return sCookiesCache;
    }


    public static void pageview(String event)
    {
        pageview(event, null);
    }


    /**
     * Sends a vanity request that uses the page name both as ap_mk and as the Referer header; like
     * event, it needs a running session and stores the session age first.
     */
    public static void pageview(String event, ResponseListener listener)
    {
        if (mSessionCounter == 0)
        {
            Log.e(TAG, sErrorSessionIsNotStarted);
        }
        else
        {
            long startTS = Metrics.getSessionStartTS();
            if (startTS != 0)
            {
                setPrevSessionLen((System.currentTimeMillis() - startTS) / 1000);

                String url = buildUrl(Type.VANITY, null, event, null);
                executeHttpRequest(url, buildHeaders(event), listener);
            }
        }
    }


    /**
     * Takes only the two identifier cookies from the response and ignores all others. Each cookie
     * found replaces the cached one and is saved in serialized form, so loadCookies can rebuild it
     * after a restart.
     */
    private static void saveCookies(HttpHeaders headers)
    {
        HttpCookie cookie = headers.getCookie(UNAUTHID);
        HttpCookie commoncookie = headers.getCookie(CUNAUTHID);

        if (cookie != null || commoncookie != null)
        {
            SharedPreferences prefs = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (cookie != null)
            {
                sCookiesCache.put(UNAUTHID, cookie);
                editor.putString(UNAUTHID, cookie.serialize());
            }

            if (commoncookie != null)
            {
                sCookiesCache.put(CUNAUTHID, commoncookie);
                editor.putString(CUNAUTHID, commoncookie.serialize());
            }
            editor.commit();
        }
    }


    /**
     * Takes effect on the next click or vanity URL; null leaves ap_cat out.
     */
    public static void setCategory(String category)
    {
        mCategory = category;
    }


    private static void setPrevSessionLen(long len)
    {
        if (mAppContext != null)
        {
            SharedPreferences settings = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            settings.edit().putLong(PREVSESSIONLEN, len).commit();
            mPrevSessionLen = len;    // cache it in memory
        }
    }


    private static void setSessionStartTS(long ts)
    {
        if (mAppContext != null)
        {
            SharedPreferences settings = mAppContext.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);
            settings.edit().putLong(SESSIONSTARTTS, ts).commit();
            mSessionStartTS = ts;    // cache it in memory
        }
    }


    public static void start(Context context)
    {
        start(context, null);
    }


    /**
     * Only the outermost start sets up the session: it captures the context, stamps the start
     * time, initialises MetricsUtil, sends the start ping and then raises the counter. A nested
     * start only raises the counter.
     */
    public static void start(Context context, ResponseListener listener)
    {
        if (mSessionCounter == 0)
        {

            // The application context outlives the caller's component; it is reassigned on each
            // new outermost start.
            mAppContext = context.getApplicationContext();
            // Must be stored before the first-launch event below, because event sends nothing
            // while the start stamp is 0.
            setSessionStartTS(System.currentTimeMillis());

            MetricsUtil.init(mAppContext);

            if (mAppPackage == null)
            {
                mAppPackage = MetricsUtil.getApplicationPackage();
            }

            if (mAppVersion == null)
            {
                mAppVersion = MetricsUtil.getApplicationVersion();
            }

            String url = buildUrl(Type.PING, START, null, START);
            executeHttpRequest(url, buildHeaders(), listener);
            // Raised before the first-launch event because event sends nothing while the counter
            // is 0.
            mSessionCounter++;

            // Trigger first time app launch event (if necessary)
            if (isEligibleForFirstTimeLaunchEvent()) 
            {
                Metrics.event(FIRST_TIME_APP_LAUNCH_EVENT);
                clearFirstTimeLaunchEligibility();
            }
        }
        else
        {
            mSessionCounter++;
        }
    }


    public static void stop()
    {
        stop(null);
    }


    /**
     * A stop at counter 0 is ignored. Only the stop that brings the counter to 0 saves the full
     * session length, sends the stop ping and clears the start stamp.
     */
    public static void stop(ResponseListener listener)
    {
        if (mSessionCounter > 0)
        {
            mSessionCounter--;
            if (mSessionCounter == 0)
            {
                // Computed while the stamp is still set; for example, a start at 2,000,000 ms and
                // a final stop at 2,600,999 ms store 600, which the stop ping carries as ap_ln.
                setPrevSessionLen((System.currentTimeMillis() - Metrics.getSessionStartTS()) / 1000);

                String url = buildUrl(Type.PING, STOP, null, STOP);
                executeHttpRequest(url, buildHeaders(), listener);

                // Cleared only after the length and URL are computed; with the stamp at 0, event
                // and pageview send nothing until the next start.
                setSessionStartTS(0); // set start ts to some invalid value
            }
        }
    }


    // Callback handler
    public interface ResponseListener
    {
        /**
         * The start, stop, event and pageview overloads accept a listener and pass it down to
         * executeHttpRequest.
         */
        void onResponse(Response response);
    }


    /**
     * Each constant's string is the path segment placed between the base URL and the '?'.
     */
    public enum Type
    {
        CLICK("click"),
        PING("ping"),
        VANITY("vanity/");

        private final String type;


        Type(String str)
        {
            type = str;
        }


        @Override
        public String toString()
        {
            return type;
        }
    }

    
    /**
     * Pairs a status code with a URL; its constructor is private, so only code inside Metrics can
     * create one.
     */
    public static class Response
    {

        private int mStatus;
        private String mUrl;


        private Response(int status, String url)
        {
            mStatus = status;
            mUrl = url;
        }


        public int getStatus()
        {
            return mStatus;
        }


        public String getUrl()
        {
            return mUrl;
        }
    }

}
