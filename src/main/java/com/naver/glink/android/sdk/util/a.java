/*
 * Gives every caller the same Otto Bus, which is created once when the class loads.
 */
package com.naver.glink.android.sdk.util;

import com.squareup.otto.Bus;

/**
 * The SDK's one event bus.
 */
public class a {
    private static final Bus BUS = new Bus();

    public static Bus a() {
        return BUS;
    }
}
