/*
 * Callback told the current audio output route, one of four consecutive constants 0–3, together
 * with a name string.
 */
package com.norletix.audio.interfaces;

public interface AudioRouteCallback {
    int ROUTE_LOUD_SPEAKER = 0; // 扬声器
    int ROUTE_TELEPHONE_RECEIVER = ROUTE_LOUD_SPEAKER+1; // 听筒
    int ROUTE_HEADPHONE = ROUTE_TELEPHONE_RECEIVER+1; // 耳机
    int ROUTE_BLUETOOTH = ROUTE_HEADPHONE+1; // 蓝牙

    void onRoute(int route, String name);
}
