/*
 * Turns the text of Cookie and Set-Cookie headers into HttpCookie objects holding a name, value,
 * domain, path, expiry and secure flag, and writes them back out as header text. When a URL is
 * given, getHostAndPath reduces it to a lowercased host and path, and the file name is trimmed off
 * the path; these become each cookie's default domain and path. The three-argument parseCookie
 * then walks the header character by character, splitting cookies at commas and attributes at
 * semicolons. A cookie whose domain ends up null is left out of the result.
 */
package com.garrobex.metrics.http;

import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Parses the cookies of Cookie and Set-Cookie headers.
 */
public class HttpCookie {
    private static final String LOGTAG = "HttpCookie";

    /**
     * Attribute names are lowercased with Locale.US before they are compared, so these constants
     * must stay lowercase to ever match.
     */
    private static final String EXPIRES = "expires";
    private static final String MAX_AGE = "max-age";
    private static final String PATH = "path";
    private static final String DOMAIN = "domain";
    private static final String SECURE = "secure";
    private static final String HTTP_ONLY = "httponly";

    private static final char PERIOD = '.';
    private static final char PATH_DELIM = '/';
    private static final char EQUAL = '=';
    private static final char WHITE_SPACE = ' ';
    private static final char SEMICOLON = ';';
    private static final char COMMA = ',';
    private static final char QUOTATION = '"';
    private static final char QUESTION_MARK = '?';

    /**
     * A value longer than this is cut to its first 4096 characters, but parsing still resumes
     * after the full value.
     */
    private static final int MAX_COOKIE_LENGTH = 4096;

    public String name;
    public String value;
    public String domain;
    public String path;
    // expiry time in milliseconds
    public long expires;
    /**
     * Set by a Secure attribute, but serialize never writes it out.
     */
    public boolean secure;

    /**
     * Second-level labels that are refused as a cookie domain when a two-letter last label follows
     * them, so ".co.uk" is rejected.
     */
    private static final String[] BAD_COUNTRY_2LDS =
            new String[] { "ac", "co", "com", "ed", "edu", "go", "gouv", "gov",
            "info", "lg", "ne", "net", "or", "org" };

    /**
     * These lengths are checked against the remaining characters before substring is called, so a
     * short tail cannot overrun the header.
     */
    private static final int SECURE_LENGTH = SECURE.length();
    private static final int HTTP_ONLY_LENGTH = HTTP_ONLY.length();

    static {
        // binarySearch needs a sorted array
        Arrays.sort(BAD_COUNTRY_2LDS);
    }

    /**
     * Returns {host, path}, both lowercased, or null when Uri finds no host or no path. A path
     * without a leading slash gets one, so an empty path becomes "/".
     */
    private static String[] getHostAndPath(String urlString) {
        Uri uri = Uri.parse(urlString);
        String host = uri.getHost();
        String path = uri.getPath();

        if (host == null || path == null) {
            return null;
        }
        String[] ret = new String[2];
        ret[0] = host.toLowerCase(Locale.US);
        if (path.length() == 0 || (path.charAt(0) != PATH_DELIM)) {
            path = PATH_DELIM + path;
        }
        ret[1] = path.toLowerCase(Locale.US);

        // getHost() returns none-null value for file:// URL, fix it
        int pos = ret[0].indexOf(PERIOD);
        if (pos == -1) {
            if (uri.getScheme().equalsIgnoreCase("file")) {
                ret[0] = "localhost";
            }
        } else {
            // A host with exactly one period, such as "example.com", becomes ".example.com", which
            // later passes the subdomain check in the Domain handling.
            if (pos == ret[0].lastIndexOf(PERIOD)) {
                // cookie host cannot be 1 component except for TLDs like
                // co.uk.
                ret[0] = PERIOD + ret[0];
            }
        }

        // if the method isn't absolute path
        if (ret[1].charAt(0) != '/') {
            return null;
        }

        // strip off the query part
        int queryIndex = ret[1].indexOf(QUESTION_MARK);
        if (queryIndex != -1) {
            ret[1] = ret[1].substring(0, queryIndex);
        }
        return ret;
    }

    /**
     * Parse a set of Set-Cookie from a HTTP response.
     * @param cookieHeader Set by HTTP response server
     * @return Parsed cookies
     */
    public static ArrayList<HttpCookie> parseCookie(String cookieHeader) {
        // With no host, new cookies start with a null domain, so only cookies carrying a usable
        // Domain attribute are returned.
        return parseCookie(null, null, cookieHeader);
    }

    /**
     * Parse a set of Set-Cookie from a HTTP response
     * @param url URL the header came from, gives the default domain and path of the cookies
     * @param cookieHeader Set by HTTP response server
     * @return Parsed cookies
     */
    public static ArrayList<HttpCookie> parseCookie(String url, String cookieHeader) {
        ArrayList<HttpCookie> parsedCookies;
        String[] parsedUrl = getHostAndPath(url);
        // If the URL yields no host or path, the header is not parsed at all and an empty list is
        // returned.
        if (parsedUrl == null) {
            parsedCookies = new ArrayList<>();
        } else {
            if (parsedUrl[1].length() > 1) {
                // trim the file name off the path
                int filePos = parsedUrl[1].lastIndexOf(PATH_DELIM);
                // "/a/b/page.html" has its last slash at index 4 and becomes "/a/b"; "/page.html"
                // has it at 0, so substring(0, 1) keeps "/".
                parsedUrl[1] = parsedUrl[1].substring(0, (filePos > 0) ? filePos : filePos + 1);
            }
            parsedCookies = parseCookie(parsedUrl[0], parsedUrl[1], cookieHeader);
        }
        return parsedCookies;
    }

    /**
     * The outer loop reads one cookie per pass: first its name and value, then, in the inner loop,
     * its attributes up to the next comma that is not part of an expires date. The host is used
     * both as the default domain and to check any Domain attribute.
     */
    public static ArrayList<HttpCookie> parseCookie(String host, String path, String cookieHeader) {
        ArrayList<HttpCookie> res = new ArrayList<>();
        if (cookieHeader != null) {
            HttpCookie cookie;
            int cookieHdrLen = cookieHeader.length();
            // Cookies in the same header are separated by commas
            int i = 0;
            while (i >= 0 && i < cookieHdrLen) {
                // jump over the white space
                if (cookieHeader.charAt(i) == WHITE_SPACE) {
                    i++;
                    continue;
                }
                // remember the start position
                int startPos = i;
                int equalPos = cookieHeader.indexOf(EQUAL, i);
                int separator = cookieHeader.indexOf(SEMICOLON, i);
                // Each cookie starts with the default host and path and an expiry of -1;
                // attributes may then replace these.
                cookie = new HttpCookie(host, path);

                // constructing the cookie
                if (((separator != -1) && (separator < equalPos)) || (equalPos == -1)) {
                    // name-only token, the cookie has no value
                    if (separator == -1) {
                        i = cookieHdrLen;
                    } else {
                        i = separator;
                    }
                    // For "flag; path=/" the semicolon at 4 comes before the '=' at 11, so the
                    // name is "flag" and the value is null.
                    cookie.name = cookieHeader.substring(startPos, i);
                    cookie.value = null;
                } else {
                    i = equalPos;
                    // The name is taken exactly as written, so a space before '=' stays part of
                    // it.
                    cookie.name = cookieHeader.substring(startPos, i);
                    // quoted value: skip to the closing quote
                    if ((i < cookieHdrLen - 1) && (cookieHeader.charAt(i + 1) == QUOTATION)) {
                        // The search starts just past the opening quote. For a="x;y" the index
                        // lands on the closing quote at 6, so the semicolon inside is not taken as
                        // the end; the stored value keeps its quotes.
                        i = cookieHeader.indexOf(QUOTATION, i + 2);
                        if (i == -1) {
                            // The break leaves the outer loop too, so this cookie and every later
                            // cookie in the header are lost.
                            break; // bad format, ignore the cookie
                        }
                    }
                    separator = cookieHeader.indexOf(SEMICOLON, i);
                    i = (separator != -1) ? separator : cookieHdrLen;
                    // With 5000 characters between '=' and the semicolon, the difference is 5001,
                    // which exceeds 4096, so the value becomes the first 4096 of them.
                    if ((i - equalPos) > MAX_COOKIE_LENGTH) {
                        int start = equalPos + 1;
                        int end = start + MAX_COOKIE_LENGTH;
                        cookie.value = cookieHeader.substring(start, end);
                    } else {
                        if (equalPos + 1 == i || i < equalPos) {
                            // "a=" or "a=;" leaves nothing between '=' and the end, giving an
                            // empty value rather than null.
                            cookie.value = "";
                        } else {
                            cookie.value = cookieHeader.substring(equalPos + 1, i);
                        }
                    }
                }
                // expires, path, domain or secure
                while (i >= 0 && i < cookieHdrLen) {
                    // iterate through possible value space until a comma is reached or
                    // the cookies end
                    if (cookieHeader.charAt(i) == WHITE_SPACE
                            || cookieHeader.charAt(i) == SEMICOLON) {
                        i++;
                        continue;
                    }
                    // a comma ends this cookie, the next one follows
                    if (cookieHeader.charAt(i) == COMMA) {
                        // Skipping the comma lets the outer loop start the next cookie just after
                        // it.
                        ++i;
                        break;
                    }
                    int remainingLen = cookieHdrLen - i;
                    if (remainingLen >= SECURE_LENGTH
                            && cookieHeader.substring(i, i + SECURE_LENGTH).equalsIgnoreCase(SECURE)) {
                        i = i + SECURE_LENGTH;
                        cookie.secure = true;
                        if (i == cookieHdrLen) {
                            break;
                        }
                        // Case: Set-Cookie: Session_Token=ak-ieeaop; Path=/; Secure=;
                        if (cookieHeader.charAt(i) == EQUAL) {
                            ++i;
                        }
                        continue;
                    }
                    // HttpOnly is recognised only so it can be stepped over; no field records it.
                    if (remainingLen >= HTTP_ONLY_LENGTH
                            && cookieHeader.substring(i, i + HTTP_ONLY_LENGTH)
                                    .equalsIgnoreCase(HTTP_ONLY)) {
                        i = i + HTTP_ONLY_LENGTH;
                        // no cookie_av with HttpOnly, ignore it
                        if (i == cookieHdrLen) {
                            break;
                        }
                        if (cookieHeader.charAt(i) == EQUAL) {
                            ++i;
                        }
                        continue;
                    }
                    equalPos = cookieHeader.indexOf(EQUAL, i);
                    // A token with no '=' after it, such as an unknown flag, ends parsing of the
                    // whole rest of the header.
                    if (equalPos > 0) {
                        String name = cookieHeader.substring(i, equalPos).toLowerCase(Locale.US);
                        if (name.equals(EXPIRES)) {
                            int comma = cookieHeader.indexOf(COMMA, equalPos);
                            // In "expires=Wed, " the comma sits 4 characters after '=', so it is
                            // skipped rather than read as the end of the cookie. The value is
                            // still cut from equalPos + 1, so the weekday stays in it.
                            if (comma != -1 && (comma - equalPos) <= 10) {
                                // skip the comma after the weekday
                                i = comma + 1;
                            }
                        }

                        separator = cookieHeader.indexOf(SEMICOLON, i);
                        int comma = cookieHeader.indexOf(COMMA, i);

                        if (separator == -1 && comma == -1) {
                            // this is the end of string
                            i = cookieHdrLen;
                        } else if (separator == -1) {
                            // only have comma
                            i = comma;
                        } else if (comma == -1) {
                            // only has semicolon
                            i = separator;
                        } else {
                            // The attribute ends at whichever of the semicolon or comma comes
                            // first.
                            i = Math.min(separator, comma);
                        }
                        String value = cookieHeader.substring(equalPos + 1, i);

                        // remove surrounding quotes if any
                        if (value.length() > 2) {
                            if (value.charAt(0) == QUOTATION) {
                                // handle the case like: Path="/"
                                separator = value.indexOf(QUOTATION, 1);
                                if (separator > 0) { // if the trailing quote is not present, ignore it
                                    value = value.substring(1, separator);
                                }
                            }
                        }

                        if (name.equals(EXPIRES)) {
                            try {
                                // On a bad date, expires keeps its earlier value and only a log
                                // line is written.
                                cookie.expires = HttpDateTime.parse(value);
                            } catch (IllegalArgumentException e) {
                                Log.e(LOGTAG, "illegal format for expires: " + value);
                            }
                        } else if (name.equals(MAX_AGE)) {
                            try {
                                long maxAge = Long.parseLong(value);
                                // Max-Age counts seconds, so max-age=3600 gives an expiry
                                // 3,600,000 ms after now.
                                cookie.expires = System.currentTimeMillis() + (1000 * maxAge);
                            } catch (NumberFormatException e) {
                                Log.e(LOGTAG, "illegal format for max-age: " + value);
                            }
                        } else if (name.equals(PATH)) {

                            // ignore an empty path
                            if (value.length() > 0) {
                                cookie.path = value;
                            }
                        } else if (name.equals(DOMAIN) && value.length() > 0) {
                            // A value whose only period is its first character, such as ".com",
                            // rejects the cookie.
                            int domainPos = value.lastIndexOf(PERIOD);
                            if (domainPos == 0) {
                                cookie.domain = null;
                                continue;
                            }
                            try {
                                // Account for IP Addresses, which must match exactly
                                Integer.parseInt(value.substring(domainPos + 1));
                                if (!value.equals(host)) {
                                    cookie.domain = null;
                                }
                            } catch (NumberFormatException e) {
                                value = value.toLowerCase(Locale.US);
                                if (value.charAt(0) != PERIOD) {
                                    value = PERIOD + value;
                                    // Moving domainPos keeps it on the same period after the
                                    // prefix is added: "co.uk" becomes ".co.uk" and 2 becomes 3.
                                    domainPos++;
                                }
                                if (host == null) {
                                    cookie.domain = value;
                                } else if (host.endsWith(value.substring(1))) {
                                    int valueLen = value.length();
                                    int hostLen = host.length();
                                    if ((hostLen > (valueLen - 1))
                                            && (host.charAt(hostLen - valueLen) != PERIOD)) {
                                        // host is not a subdomain of the cookie domain
                                        cookie.domain = null;
                                        continue;
                                    }

                                    // Check whether the cookie comes from a
                                    // 2-level domain TLD. If so, we abort here.
                                    if (valueLen == (domainPos + 3)
                                        && valueLen >= 6
                                        && valueLen <= 8) {
                                        String host2LD = value.substring(1, domainPos);
                                        if (Arrays.binarySearch(BAD_COUNTRY_2LDS, host2LD) >= 0) {
                                            cookie.domain = null;
                                            continue;
                                        }
                                    }
                                    // An accepted domain is stored lowercased and with a leading
                                    // period.
                                    cookie.domain = value;
                                } else {
                                    // host doesn't belong to the cookie domain
                                    cookie.domain = null;
                                }
                            }
                        }
                    } else {
                        // bad format, stop parsing
                        i = cookieHdrLen;
                    }
                }

                // cookies with a rejected domain are dropped
                if (cookie != null && cookie.domain != null) {
                    res.add(cookie);
                }
            }
            return res;
        } else {
            return res;
        }
    }

    /**
     * Because the host is null, this returns null unless the first kept cookie carries a Domain
     * attribute that is not numeric.
     */
    public static HttpCookie parseOneCookie(String cookieHeader) {
        HttpCookie cookie = null;
        ArrayList<HttpCookie> cookies = parseCookie(null, null, cookieHeader);
        if (cookies.size() > 0) {
            cookie = cookies.get(0);
        }
        return cookie;
    }

    /**
     * Leaves expires at 0, which isExpired and serialize treat the same as -1: no expiry.
     */
    public HttpCookie() {
    }

    public HttpCookie(String host, String path) {
        this.domain = host;
        this.path = path;
        expires = -1;
    }

    /**
     * A zero or negative expiry means the cookie never expires.
     */
    public boolean isExpired() {
        return expires > 0 && expires < System.currentTimeMillis();
    }

    /**
     * Writes name=value, then the expires, path and domain attributes in that order, each after ";
     * ". The expiry is formatted in UTC with a weekday and a dashed date. A null name and value
     * still produce "=".
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        if (name != null) sb.append(name);
        sb.append(EQUAL);
        if (value != null) sb.append(value);
        if (expires > 0) {
            sb.append(SEMICOLON).append(WHITE_SPACE);
            sb.append(EXPIRES).append(EQUAL);
            Time time = new Time("UTC");
            time.set(expires);
            sb.append(time.format("%a, %d-%b-%Y %H:%M:%S GMT"));
        }
        if (path != null) {
            sb.append(SEMICOLON).append(WHITE_SPACE);
            sb.append(PATH).append(EQUAL);
            sb.append(path);
        }
        if (domain != null) {
            sb.append(SEMICOLON).append(WHITE_SPACE);
            sb.append(DOMAIN).append(EQUAL);
            sb.append(domain);
        }
        return sb.toString();
    }
}
