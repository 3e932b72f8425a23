/*
 * Holds the SDK's immutable settings: client credentials, cafe ID, a name, and the server hosts
 * that the constructor picks from the build phase. isOpenApiUrl checks a host string against that
 * phase's open-API hosts.
 */
package com.naver.glink.android.sdk;

import java.util.Arrays;

/**
 * Glink SDK 동작과 관련된 정보를 담고 있는 클래스 입니다.
 */
public class GlinkConfigure {

    /**
     * Glink SDK 빌드 페이즈. 통신할 서버 호스트를 설정하기 위한 값입니다.
     */
    public enum BuildPhase {
        /**
         * dev server
         */
        DEV,
        /**
         * stg server
         */
        STAGE,
        /**
         * realserver
         */
        REAL
    }


    /**
     * The three base URLs for one build phase; in every phase set up below, openApiHttpHost equals
     * openApiHost.
     */
    public static class Hosts {
        public final String openApiHost;
        public final String cafeHost;

        public final String openApiHttpHost;


        Hosts(String openApiHost, String cafeHost, String openApiHttpHost) {
            this.openApiHost = openApiHost;
            this.cafeHost = cafeHost;

            this.openApiHttpHost = openApiHttpHost;
        }
    }

    public final BuildPhase buildPhase;

    public final Hosts hosts;

    public final String clientId;

    public final String clientSecret;

    public final int cafeId;

    public final String name;

    GlinkConfigure(BuildPhase buildPhase, String clientId, String clientSecret, String name,
                   int cafeId) {
        this.buildPhase = buildPhase;
        // Each phase maps to a fixed host set: DEV and STAGE use plain http, and REAL uses https.
        // A null buildPhase throws NullPointerException at the switch before the default case is
        // reached.
        switch (buildPhase) {
            case DEV:
                hosts = new Hosts("http://dev.openapi.naver.com",
                        "http://dev.up.cafe.naver.com", "http://dev.openapi.naver.com"
                );
                break;
            case STAGE:
                hosts = new Hosts("http://stg.openapi.naver.com",
                        "http://up.cafe.naver.com", "http://stg.openapi.naver.com");
                break;
            case REAL:
                hosts = new Hosts("https://openapi.naver.com",
                        "https://up.cafe.naver.com", "https://openapi.naver.com");
                break;
            default:
                throw new IllegalArgumentException("buildPhase 파라미터가 잘못되었습니다.");
        }
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.cafeId = cafeId;
        this.name = name;
    }

    static GlinkConfigure defaultConfig() {
        // DEV hosts with empty credentials and cafe ID 0.
        return new GlinkConfigure(BuildPhase.DEV, "", "", "", 0);
    }

    public boolean isOpenApiUrl(String url) {
        // This is an exact string match, not a prefix test: the phase's open-API host itself
        // matches, but that host with any path appended does not.
        return Arrays.asList(hosts.openApiHost, hosts.openApiHttpHost).contains(url);
    }
}
