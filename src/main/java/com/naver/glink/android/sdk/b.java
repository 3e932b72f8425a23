/*
 * Keeps one static configuration, which c() returns. a(...) replaces it with a new GlinkConfigure
 * built from the given values, so every later c() call, such as the ones in Requests, sees the new
 * settings.
 */
package com.naver.glink.android.sdk;

/**
 * Holds the SDK's current configuration: the default one until a game sets its own.
 */
public class b {
    private static GlinkConfigure configure = GlinkConfigure.defaultConfig();

    public static GlinkConfigure c() {
        return configure;
    }

    public static void a(GlinkConfigure.BuildPhase buildPhase, String clientId, String clientSecret,
                         String name, int cafeId) {
        configure = new GlinkConfigure(buildPhase, clientId, clientSecret, name, cafeId);
    }
}
