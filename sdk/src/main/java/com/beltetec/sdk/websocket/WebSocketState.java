package com.beltetec.sdk.websocket;

/**
 * State of a WebSocket.
 */
public enum WebSocketState
{
    /**
     * The WebSocket has been created.
     */
    CREATED,

    /**
     * The WebSocket is connecting.
     */
    CONNECTING,

    /**
     * The opening handshake has been completed.
     */
    OPEN,

    /**
     * The connection is being closed.
     */
    CLOSING,

    /**
     * The connection has been closed.
     */
    CLOSED;
}
