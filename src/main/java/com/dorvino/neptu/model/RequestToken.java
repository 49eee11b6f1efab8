/*
 * Maps each request kind to a fixed integer code from 1 to 19, and maps an integer code back to
 * its request kind.
 */
package com.dorvino.neptu.model;

public enum RequestToken {

    SEND_CAPTCHA(1),
    LOGIN(2),
    REGISTER(3),
    LOGOUT(4),
    FEEDBACK(5),
    DEVICE_LOG(6),
    DEVICE_LOGS(7),
    FUNTION_INTRODUCE(8),
    DEVICE_BIND(9),
    FIRMWARE_UPGRADE(10),
    APP_UPGRADE(11),
    BIND_DEVICE_INFO(12),
    REFRESH_TOKEN(13),
    REMOTE_DEBUG(14),
    UP_CONNECT(15),
    DEVICE_REGISTER(16),
    DEVICE_EMAIL(17),
    DEVICE_PASSWORD(18),
    DEVICE_INIT(19);

    /**
     * Searches the constants in order for a matching code. Any code outside 1–19, such as 0 or 20,
     * throws IllegalArgumentException instead of returning null.
     */
    static public RequestToken valueOf(int token) {
        final RequestToken[] values = values();
        for (RequestToken rt : values) {
            if (rt.token == token) {
                return rt;
            }
        }
        throw new IllegalArgumentException("Invalid RequestToken value: " + token);
    }

    RequestToken(int value){
        this.token = value;
    }

    public int value() {
        return token;
    }

    private int token;
}
