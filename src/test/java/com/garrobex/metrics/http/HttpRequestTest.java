/*
 * Runs the HTTP client against a local HttpServer that answers every path: POSTs echo "got " plus
 * the body and other methods answer "hit N" from a per-test counter, so both the text and the hit
 * count show which calls reached the server and which came from the cache. Every response also
 * carries a custom header and a session cookie, while /img, /slow and /old change the type, timing
 * and expiry. The tests cover plain and async requests, cancellation, refused connections, the
 * cache's expiry and file naming, and cookie and date parsing. hits keeps its count across all
 * requests made within one test.
 */
package com.garrobex.metrics.http;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP client, its async and cached forms and its cookies, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Milliseconds that every Expires form used in these tests must parse to.
     */
    private static final long DEC_1_1994_16H = 786297600000L;
    private HttpServer server;
    private String base;
    /**
     * A new test instance gets a new counter, so each test's first request answers "hit 1".
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            // Counted before the answer is built, so the count covers POSTs and slow requests too.
            int hit = hits.incrementAndGet();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = exchange.getRequestMethod().equals("POST") ? "got " + new String(body, "UTF-8") : "hit " + hit;
            String path = exchange.getRequestURI().getPath();
            // /img is declared as an image though its body is plain text.
            exchange.getResponseHeaders().add("Content-Type", path.equals("/img") ? "image/png" : "text/plain; charset=UTF-8");
            if (path.equals("/slow")) {
                // Holds the response back for a second so the test can cancel while the request is
                // in flight.
                try { Thread.sleep(1000); } catch (InterruptedException e) { throw new java.io.IOException(e); }
            }
            exchange.getResponseHeaders().add("X-Kind", "Local");
            exchange.getResponseHeaders().add("Set-Cookie", "SID=Abc1; Path=/; Max-Age=3600");
            // Only /old gets an Expires header, one already in the past.
            if (exchange.getRequestURI().getPath().equals("/old")) {
                exchange.getResponseHeaders().add("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
            }
            byte[] out = text.getBytes("UTF-8");
            // The exact length is sent, so the client reads a fixed-size body.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Zero means the server does not wait for exchanges still running.
        server.stop(0);
    }

    /** Runs the main looper until the handler has been called. */
    private static HttpResponse await(AtomicReference<HttpResponse> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null) {
            assertTrue("response delivered", System.currentTimeMillis() < end);
            // Async handlers are posted to the main looper, which Robolectric runs only when told,
            // so it is idled on each pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private static IHttpResponseHandler handler(final AtomicReference<HttpResponse> result) {
        return response -> {
            // Checks that responses are delivered on the main thread.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            result.set(response);
        };
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getAndPostReturnStatusHeadersTextAndCookies() throws Exception {
        // First request of the test, so the text is "hit 1".
        HttpResponse get = HttpRequest.get(base + "/page");
        assertEquals(200, get.status);
        assertEquals("hit 1", get.getResponseText());
        // The charset parameter is not part of mimeType.
        assertEquals("text/plain", get.mimeType);
        // Found with a lower-case name, so header lookup ignores case.
        assertEquals("Local", get.headers.getHeaderValue("x-kind"));
        assertEquals("Abc1", get.headers.getCookieValue("SID"));

        // Second hit; the POST body comes back in the text.
        HttpResponse post = HttpRequest.post(base + "/form", "a=1".getBytes("UTF-8"));
        assertEquals(200, post.status);
        assertEquals("got a=1", post.getResponseText());
        // A body that is no image, though typed as one, is kept whole as data.
        assertEquals("hit 3", HttpRequest.get(base + "/img").getResponseText());

        // A request canceled from another thread while it runs ends as a failure.
        HttpRequest request = new HttpRequest();
        // Run on its own thread because execute blocks until the response ends.
        FutureTask<HttpResponse> slow = new FutureTask<>(() -> request.execute("GET", base + "/slow", null, null, 0, true));
        new Thread(slow).start();
        while (hits.get() < 4) Thread.sleep(10);
        // Waiting for the fourth hit above means /slow has reached the server, so the cancel lands
        // while the server is sleeping.
        request.cancelRequest();
        assertEquals(HttpResponseStatus.HTTP_FAILURE, slow.get().status);

        // The port is bound and closed again, leaving a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String deadUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        HttpResponse dead = HttpRequest.get(deadUrl);
        assertEquals(HttpResponseStatus.HTTP_FAILURE, dead.status);
        // The status text is passed as the assertion message, so a mismatch shows what the client
        // reported.
        assertTrue(dead.statusText, dead.statusText.contains("refused"));
    }

    @Test
    public void asyncRequestAnswersOnTheMainThread() throws Exception {
        AtomicReference<HttpResponse> result = new AtomicReference<>();
        AsyncHttpRequest.get(base + "/async", handler(result));
        HttpResponse response = await(result);
        assertEquals(200, response.status);
        assertEquals("hit 1", response.getResponseText());
    }

    @Test
    public void cacheServesRepeatsAndHonoursExpiryRefreshAndClear() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = base + "/cached";
        // A 60 second lifetime: the first call fetches, the second is served from the cache, and
        // the server sees one hit.
        HttpCacheResponse first = HttpCacheRequest.get(context, url, 60000);
        assertFalse(first.isFromCache);
        HttpCacheResponse second = HttpCacheRequest.get(context, url, 60000);
        assertTrue(second.isFromCache);
        assertEquals("hit 1", second.getResponseText());
        assertEquals(1, hits.get());

        AtomicReference<HttpResponse> async = new AtomicReference<>();
        AsyncHttpCacheRequest.get(context, url, handler(async));
        // The async cache request is also answered from the cache, so hits stays at 1.
        assertTrue(((HttpCacheResponse) await(async)).isFromCache);
        assertEquals(1, hits.get());

        // Force refresh bypasses the stored copy and adds the second hit.
        assertFalse(HttpCacheRequest.get(context, url, HttpCacheRequest.EXPIRATION_FORCE_REFRESH).isFromCache);
        assertEquals(2, hits.get());

        // Cache-only on a URL never fetched answers -1 with no request, as the count of 4 after
        // the two /old calls shows.
        HttpCacheResponse miss = HttpCacheRequest.get(context, base + "/never",
                HttpCacheRequest.EXPIRATION_REQUEST_CACHE_ONLY);
        assertEquals(-1, miss.status);
        assertEquals("Cache Not Found", miss.statusText);

        // The server's Expires date is in the past, so expiration 0 fetches it again.
        HttpCacheRequest.get(context, base + "/old", 0);
        // The stored Expires is already past, so expiration 0 fetches /old a second time, and the
        // parsed date is kept on the response.
        HttpCacheResponse old = HttpCacheRequest.get(context, base + "/old", 0);
        assertFalse(old.isFromCache);
        assertEquals(DEC_1_1994_16H, old.expires);
        assertEquals(4, hits.get());

        // The database entry is gone at once; the files are polled until the cache folder is
        // empty.
        HttpCacheManager.clearCache(context);
        assertNull(HttpCacheDatabase.getCacheHttpResponse(context, url, ""));
        File dir = new File(context.getCacheDir(), "httpCache");
        long end = System.currentTimeMillis() + 30000;
        while (dir.list().length > 0) {
            assertTrue("cache files deleted", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(-1, HttpCacheRequest.get(context, url, HttpCacheRequest.EXPIRATION_REQUEST_CACHE_ONLY).status);
        // After clearing, cache-only misses and a normal call fetches again, giving hit 5.
        assertFalse(HttpCacheRequest.get(context, url, 60000).isFromCache);
        assertEquals(5, hits.get());
    }

    @Test
    public void cachedBodiesOfOneUrlKeepTheirOwnFiles() {
        Context context = RuntimeEnvironment.getApplication();
        // Every bit of the body key's hash ("[1]") is set in this key's hash, so a file name that
        // only OR'd the two hashes together would give both bodies the same cache file.
        HttpCacheFormatter key = new HttpCacheFormatter() {
            public String formatUrl(String url) { return "key52160"; }
            public byte[] formatBody(byte[] body) { return body; }
        };
        long refresh = HttpCacheRequest.EXPIRATION_FORCE_REFRESH;
        // The GET stores hit 1 under the key with no body; the two POSTs with body {1} under the
        // same key must not overwrite that entry.
        HttpCacheRequest.get(context, base + "/get", null, refresh, key);
        HttpCacheRequest.post(context, base + "/post", null, new byte[] { 1 }, refresh, key);
        HttpCacheRequest.post(context, base + "/post", null, new byte[] { 1 }, refresh, key);
        assertEquals("hit 1", HttpCacheDatabase.getCacheHttpResponse(context, "key52160", "").getResponseText());

        // "Aa" and "BB" share a hash: "BB" gets the next file name and keeps it when saved again.
        HttpCacheFormatter pair = new HttpCacheFormatter() {
            public String formatUrl(String url) { return url.endsWith("a") ? "Aa" : "BB"; }
            public byte[] formatBody(byte[] body) { return body; }
        };
        // /a stores hit 4 under "Aa", and /b twice stores hits 5 and 6 under "BB"; "Aa" must still
        // read hit 4.
        HttpCacheRequest.get(context, base + "/a", null, refresh, pair);
        HttpCacheRequest.get(context, base + "/b", null, refresh, pair);
        HttpCacheRequest.get(context, base + "/b", null, refresh, pair);
        assertEquals("hit 4", HttpCacheDatabase.getCacheHttpResponse(context, "Aa", "").getResponseText());
    }

    @Test
    public void cookiesParseAttributesAndRoundTrip() {
        // One header with two cookies separated by a comma, while the second cookie's Expires
        // value holds a comma of its own that must not split it.
        ArrayList<HttpCookie> cookies = HttpCookie.parseCookie("http://www.garrobex.com/a/b.html",
                "SID=abc; Domain=garrobex.com; Path=/a; Max-Age=3600, OLD=x; Expires=Thu, 01-Dec-1994 16:00:00 GMT");
        assertEquals(2, cookies.size());
        HttpCookie sid = cookies.get(0);
        assertEquals("abc", sid.value);
        // An explicit Domain is stored with a leading dot.
        assertEquals(".garrobex.com", sid.domain);
        assertEquals("/a", sid.path);
        // Max-Age of 3600 gives an expiry about 3,600,000 ms from now, allowed a minute of slack.
        assertTrue(Math.abs(sid.expires - System.currentTimeMillis() - 3600000) < 60000);
        assertFalse(sid.isExpired());
        // With no Domain attribute the cookie takes the URL's host, and its past Expires makes it
        // expired.
        assertEquals("www.garrobex.com", cookies.get(1).domain);
        assertTrue(cookies.get(1).isExpired());
        // An empty Domain also falls back to the host.
        assertEquals("www.garrobex.com", HttpCookie.parseCookie("http://www.garrobex.com/", "a=b; Domain=").get(0).domain);

        // Serialising and parsing back keeps name, value, domain and path; expiry is compared to
        // the second.
        HttpCookie copy = HttpCookie.parseOneCookie(sid.serialize());
        assertEquals("SID", copy.name);
        assertEquals("abc", copy.value);
        assertEquals(sid.domain, copy.domain);
        assertEquals(sid.path, copy.path);
        assertEquals(sid.expires / 1000, copy.expires / 1000);
    }

    @Test
    public void expiresReadsEveryHttpDateFormAndIgnoresBadOnes() {
        // Covers the dated, lower-case, two-digit-year, asctime-style and dashed forms of an HTTP
        // date.
        String[] dates = { "Thu, 01 Dec 1994 16:00:00 GMT", "thu, 01 dec 1994 16:00:00 gmt",
                "Thursday, 01-Dec-94 16:00:00 GMT", "Thu Dec  1 16:00:00 1994", "Thu, 01-Dec-1994 16:00:00 GMT" };
        for (String date : dates) {
            assertEquals(date, DEC_1_1994_16H, HttpCookie.parseOneCookie("a=b; Domain=garrobex.com; Expires=" + date).expires);
        }
        // An unreadable Expires leaves -1 rather than failing the cookie.
        assertEquals(-1, HttpCookie.parseOneCookie("a=b; Domain=garrobex.com; Expires=soon").expires);
    }

    @Test
    public void cookiesFromForeignOrCountryDomainsAreDropped() {
        // A Domain the host does not belong to, or a bare country suffix, drops the cookie.
        assertTrue(HttpCookie.parseCookie("http://www.garrobex.com/", "a=b; Domain=other.org").isEmpty());
        assertTrue(HttpCookie.parseCookie("http://shop.garrobex.co.uk/", "a=b; Domain=co.uk").isEmpty());
        // Parsed alone with no Domain and no URL to fall back on, a cookie gives null.
        assertNull(HttpCookie.parseOneCookie("a=b"));
    }
}
