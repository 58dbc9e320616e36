/*
 * Inspects and rewrites URLs. It removes or sets query parameters, and decides whether a link is a
 * web link, an online-edition page, a request to open externally, an edition-internal resource or
 * a PDF. It also maps a "view" query parameter to an index. Most checks parse with
 * android.net.Uri, while removeQueryParameters works on the raw text split at '?' and '&'. The
 * online-edition host is read from ConfigValues under "onlineEditionHost".
 */
package com.zalvitro.androidreader.support;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Utilities useful for manipulating URLs and URL query parameters.
 */
public class UrlUtils {
    // Remove a list of query parameter names from a URL
    public static String removeQueryParameters(String url, Set<String> parameters) {
        String fullExternalUrl;
        // Only the parts before and after the first '?' are used. For example, "a?x=1&y=2" with
        // {"y"} gives "a?x=1".
        String[] urlArray = url.split("\\?");
        List<String> remaining;

        if(urlArray.length > 1) {
            remaining = new ArrayList<>(Arrays.asList(urlArray[1].split("&")));
            for(ListIterator<String> iterator = remaining.listIterator();iterator.hasNext();) {
                // The parameter name is the text before the first '=', so a bare "flag" with no
                // value matches too.
                String param = iterator.next().split("=")[0];
                if(parameters.contains(param)) {
                    iterator.remove();
                }
            }
            fullExternalUrl = urlArray[0];
            // When every parameter is removed, the '?' is dropped as well, leaving only the base
            // URL.
            if(!remaining.isEmpty()) {
                String querystring = org.apache.commons.lang3.StringUtils.join(remaining,"&");
                fullExternalUrl = fullExternalUrl + "?" + querystring;
            }
        } else {
            fullExternalUrl = url;
        }
        return fullExternalUrl;
    }

    // Insert or overwrite a query parameter in a URL
    public static String setQueryParameter(String url, String param, String value) {
        Uri modifiedUrl;
        Uri.Builder builder;
        Uri originalUrl = Uri.parse(url);
        Set<String> names = originalUrl.getQueryParameterNames();

        if(names.contains(param)) {
            builder = originalUrl.buildUpon().clearQuery();
            for(String name : names) {
                // Rebuilding the whole query keeps the original order of parameters and replaces
                // only the matching value.
                builder.appendQueryParameter(name, name.equals(param) ? value : originalUrl.getQueryParameter(name));
            }
        } else {
            builder = originalUrl.buildUpon();
            // A new parameter goes at the end: setQueryParameter("a?x=1", "y", "2") gives
            // "a?x=1&y=2".
            builder.appendQueryParameter(param, value);
        }
        modifiedUrl = builder.build();
        return modifiedUrl.toString();
    }

    // Check if a URL should be opened in the in-app browser
    public static boolean isWebLink(String subject) {
        boolean accept = false;
        Uri url;

        try {
            // The string is decoded before parsing, so an encoded scheme or query is still
            // recognised.
            url = Uri.parse(UrlDecoder.decodeUrl(subject));
        } catch(UnsupportedOperationException | NullPointerException e) {
            return accept;
        }

        if(isHttpScheme(url)
            || hasInAppQuery(url)) {
            accept = true;
        }
        return accept;
    }

    private static boolean isHttpScheme(Uri url) {
        String urlScheme;
        urlScheme = url.getScheme();
        return urlScheme != null &&
                (urlScheme.equalsIgnoreCase("http")||urlScheme.equalsIgnoreCase("https"));
    }

    private static boolean hasInAppQuery(Uri url) {
        // The getQuery null check comes first, and the "inapp" value is matched
        // case-insensitively.
        return url.getQuery() != null &&
                url.getQueryParameterNames().contains("yuduBrowser") &&
                url.getQueryParameter("yuduBrowser").equalsIgnoreCase("inapp");
    }

    public static boolean isOnlineEditionUrl(String subject) {
        Uri url = Uri.parse(subject);
        return hasOnlineEditionHost(url);
    }

    private static boolean hasOnlineEditionHost(Uri url) {
        String host = url.getHost();
        String specialHost = ConfigValues.getString("onlineEditionHost");
        // The match fails when either the URL or the configuration has no host. Host names are
        // compared case-insensitively.
        return host != null && specialHost != null && host.equalsIgnoreCase(specialHost);
    }

    // Check if a URL explicitly wants to be opened externally
    public static boolean shouldOpenExternally(String subject) {
        boolean open = false;
        Uri url = Uri.parse(subject);
        Set<String> paramNames;

        try {
            // Opaque URIs such as "mailto:x" throw here and are treated as not opening externally.
            paramNames = url.getQueryParameterNames();
        } catch(UnsupportedOperationException e) {
            return open;
        }
        // openExternally takes precedence over yuduBrowser. Boolean.valueOf is true only for
        // "true" in any case, so "openExternally=1" yields false.
        if(paramNames.contains("openExternally")) {
            open = Boolean.valueOf(url.getQueryParameter("openExternally"));
        } else if(paramNames.contains("yuduBrowser") &&
                url.getQueryParameter("yuduBrowser").equalsIgnoreCase("system")) {
            open = true;
        }
        return open;
    }

    // Check if a URI points to a resource inside an edition
    public static boolean isInternalUri(Uri subject) {
        // Any scheme other than http or https counts as internal, including file, custom or none.
        // So does http(s) on the online-edition host.
        return !isHttpScheme(subject) ||
                hasOnlineEditionHost(subject);
    }

    public static boolean isPdfUrl(String subject) {
        Uri url = Uri.parse(subject);
        String path;
        int index;

        path = url.getPath();
        if(path == null) return false;

        // The check uses only the path, so "x.pdf?a=1" passes, while ".PDF" fails because the
        // comparison is case-sensitive.
        index = path.lastIndexOf(".");
        return index >= 0 && path.substring(index).equals(".pdf");
    }

    public static int resolveViewIndex(String subject,
                                       String defaultView, org.apache.commons.collections4.BidiMap<String, Integer> views
    ) {
        Uri url = Uri.parse(subject);
        String view;

        view = url.getQueryParameter("view");
        // A missing or unknown view falls back to defaultView. For example, "?view=grid" with
        // {grid=1} gives 1.
        return (view != null && views.containsKey(view)) ? views.get(view) : views.get(defaultView);
    }

    public static String getQueryParameter(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }
}
