package com.app.ukl;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BuildConfig {
    /** The backend's address on this machine; the system property ukl.backend sets it. */
    private static final String BACKEND = System.getProperty("ukl.backend", "http://127.0.0.1:8080");

    /** Name -> base URL, in the order the URL picker lists them; the first is the default. */
    public static final Map<String, String> API_URLS = new LinkedHashMap<>();

    static {
        API_URLS.put("Main server", BACKEND + "/api/");
        API_URLS.put("Backup server", BACKEND + "/backup/api/");
    }
}
