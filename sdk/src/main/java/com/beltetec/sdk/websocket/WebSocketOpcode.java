package com.beltetec.sdk.websocket;

/**
 * Opcodes of WebSocket frames as defined in RFC 6455.
 */
public class WebSocketOpcode
{
    /**
     * Private, so the class is never instantiated. Opcodes fill the low four bits of a frame's
     * first byte. CLOSE, PING and PONG (0x8 and above) are control frames, which cannot be
     * fragmented and carry at most 125 payload bytes.
     */
    private WebSocketOpcode()
    {
    }


    /**
     * Value: 0x00
     *
     * This indicates a continuation frame of fragmented payload.
     */
    public static final int CONTINUATION = 0x00;


    /**
     * Value: 0x01
     *
     * This indicates a text frame.
     */
    public static final int TEXT = 0x01;


    /**
     * Value: 0x02
     *
     * This indicates a binary frame.
     */
    public static final int BINARY = 0x02;


    /**
     * Value: 0x08
     *
     * This indicates a connection close frame.
     */
    public static final int CLOSE = 0x08;


    /**
     * Value: 0x09
     *
     * This indicates a ping frame.
     */
    public static final int PING = 0x09;


    /**
     * Value: 0x0A
     *
     * This indicates a pong frame.
     */
    public static final int PONG = 0x0A;
}
