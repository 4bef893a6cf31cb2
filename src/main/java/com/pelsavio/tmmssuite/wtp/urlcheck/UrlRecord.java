package com.pelsavio.tmmssuite.wtp.urlcheck;

import java.util.Locale;

/**
 * A URL taken apart for checking: the URL as given, host and path without scheme or port, the
 * port (from the URL, else from the scheme) and whether it is HTTPS.
 */
public class UrlRecord {
    public final String originalUrl;
    public final String url;
    public final String host;
    public final int port;
    public final boolean https;

    UrlRecord(String originalUrl) {
        this.originalUrl = originalUrl;
        String rest = originalUrl == null ? "" : originalUrl.trim();
        String lower = rest.toLowerCase(Locale.ENGLISH);
        boolean secure = false;
        if (lower.startsWith("https://")) {
            secure = true;
            rest = rest.substring(8);
        } else if (lower.startsWith("http://")) {
            rest = rest.substring(7);
        }
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        int port = secure ? 443 : 80;
        int colon = hostPort.lastIndexOf(':');
        if (colon > 0 && colon < hostPort.length() - 1) {
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
                hostPort = hostPort.substring(0, colon);
            } catch (NumberFormatException e) {
                // not a port: keep the host as it is
            }
        }
        this.https = secure;
        this.port = port;
        this.host = hostPort.toLowerCase(Locale.ENGLISH);
        this.url = this.host + path;
    }
}
