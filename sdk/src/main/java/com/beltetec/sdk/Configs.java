/*
 * Holds constants shared by the SDK: the HTTP API and secure WebSocket endpoints, a session
 * timeout, three log periods, a protocol name, a public key split across concatenated literals,
 * and the connection state enum. Nothing here is computed, so every value is fixed when the class
 * compiles.
 */
package com.beltetec.sdk;

public class Configs {
    public static final String API_URL = "https://api.rtc-platform.example:443/v0.3";
    public static final String WSS = "wss://signal.rtc-platform.example:3000/"; //for encrypted signal channel
    public static final int SESSION_TIMEOUT = 5000;
    public static final int CLIENT_LOG_PERIOD = 1;
    public static final int SERVER_LOG_PERIOD = 10;
    public static final int GENERATE_LOG_PERIOD = 1;
    public static final String RTCAT_PROTOCOL = "rtcat-protocol";
    public static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3HMB"+
                    "4ZxYBKLf+hQdbQ3iswXSkxqKqoYLpyb2zWWkx3a/tILV0HM"+
                    "VyZHkL0IE5fliJ87M3jf5LZzxF6Es5w1Ulte8Qx34Sg9Y9o"+
                    "6AqqJ8muDFY2vC819u2axJA30P7QQicuU4ERD4P7bRPWMVp"+
                    "Bw9L/Jc7NbWQTRM7OmJlU9qVYxP1KpFclsNQngh7fqObHkS"+
                    "d5w4WFS12clHNII/zwP0W4aDgm3juSI3IBd6kup46o1t1s7"+
                    "SoV7kcElnOlboWFSG6/ZMjkyZOP+X7OssyCxHlDWWIE3A5A"+
                    "fAeQOwIaXIXfGHMXwylhnvAGxfV+AjUImOW6JJolQeu782a"+
                    "zI1s/nUuwIDAQAB";

    /**
     * A plain enum with no fields or transition rules, so callers compare the three values
     * directly.
     */
    public static enum ConnectState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    };
}
