package com.evrorex.bibliotheca.utils;

import java.util.UUID;

/**
 * Build settings of the Google Play build.
 */
public class AppConfig {

    public static boolean isDebug = false;
    public static boolean isDevServer = false;

    private static final String FLURRY_API_KEY = "EVRXBIBLIOTHECAFLURRYKEY";

    public static String getFlurryApiKey() {
        return FLURRY_API_KEY;
    }

    public static String getFlurryKey() {
        return FLURRY_API_KEY;
    }

    public static String getLoginType() {
        return "Google";
    }

    public static String getStoreName() {
        return "Google";
    }

    public static String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the url unchanged unless the system property bibliotheca.api names another server
     * (e.g. http://127.0.0.1:8089/); then the url's host (with its port) becomes the first path
     * segment under that server: https://sls.example/maglists/prod/ gives
     * http://127.0.0.1:8089/sls.example/maglists/prod/.
     */
    public static String apiUrl(String url) {
        String api = System.getProperty("bibliotheca.api");
        if (api == null || api.trim().isEmpty()) {
            return url;
        }
        // One base url of ApiServiceFactory starts with a space
        url = url.trim();
        api = api.trim();
        if (!api.endsWith("/")) {
            api = api + "/";
        }
        int schemeEnd = url.indexOf("://");
        String rest = schemeEnd >= 0 ? url.substring(schemeEnd + 3) : url;
        // A host-only url has no path of its own; the base path must end in "/"
        if (!rest.contains("/")) {
            rest = rest + "/";
        }
        return api + rest;
    }
}
