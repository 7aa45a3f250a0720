package com.beltetec.sdk.websocket;

/**
 * WebSocket close codes as defined in RFC 6455.
 */
public class WebSocketCloseCode
{
    /**
     * Private, so the class is never instantiated and only holds constants. Under RFC 6455, NONE,
     * ABNORMAL and INSECURE are for local reporting only and must never be sent in a close frame.
     * The protocol defines codes 1000–2999, and applications use 4000–4999.
     */
    private WebSocketCloseCode()
    {
    }


    /**
     * Value: 1000
     *
     * Normal Closure;
     * This indicates a normal closure, meaning that the purpose for which the
     * connection was established has been fulfilled.
     */
    public static final int NORMAL = 1000;


    /**
     * Value: 1001
     *
     * Going Away;
     * This indicates that an endpoint is "going away", such as a server going
     * down or a browser having navigated away from a page.
     */
    public static final int AWAY = 1001;


    /**
     * Value: 1002
     *
     * Protocol error;
     * This indicates that an endpoint is terminating the connection due to a
     * protocol error.
     */
    public static final int UNCONFORMED = 1002;


    /**
     * Value: 1003
     *
     * Unsupported Data;
     * This indicates that an endpoint is terminating the connection because
     * it has received a type of data it cannot accept.
     */
    public static final int UNACCEPTABLE = 1003;


    /**
     * Value: 1005
     *
     * Reserved.
     * Indicates that no status code was actually present.
     */
    public static final int NONE = 1005;


    /**
     * Value: 1006
     *
     * Reserved (Abnormal closure).
     * Indicates that the connection was closed abnormally, e.g., without
     * sending or receiving a Close control frame.
     */
    public static final int ABNORMAL = 1006;


    /**
     * Value: 1007
     *
     * Invalid frame payload data;
     * This indicates that an endpoint is terminating the connection because
     * it has received data within a message that was not consistent with the
     * type of the message (e.g., non-UTF-8 data within a text message).
     */
    public static final int INCONSISTENT = 1007;


    /**
     * Value: 1008
     *
     * Policy Violation;
     * This indicates that an endpoint is terminating the connection because
     * it has received a message that violates its policy.
     */
    public static final int VIOLATED = 1008;


    /**
     * Value: 1009
     *
     * Message Too Big;
     * This indicates that an endpoint is terminating the connection because
     * it has received a message that is too big for it to process.
     */
    public static final int OVERSIZE = 1009;


    /**
     * Value: 1010
     *
     * Mandatory Extension;
     * This indicates that an endpoint (client) is terminating the connection
     * because it has expected the server to negotiate one or more extension,
     * but the server didn't return them in the response message of the
     * WebSocket handshake.
     */
    public static final int UNEXTENDED = 1010;


    /**
     * Value: 1011
     *
     * Internal Server Error;
     * This indicates that a server is terminating the connection because it
     * encountered an unexpected condition that prevented it from fulfilling
     * the request.
     */
    public static final int UNEXPECTED = 1011;


    /**
     * Value: 1015
     *
     * TLS handshake.
     * Indicates that the connection was closed due to a failure to perform
     * a TLS handshake.
     */
    public static final int INSECURE = 1015;
}
