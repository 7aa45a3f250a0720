package com.beltetec.sdk.websocket;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;

/**
 * A listener to receive events on a WebSocket.
 */
public interface WebSocketListener
{
    //-----------------------------------------------------------------
    // State Transition
    //-----------------------------------------------------------------

    /**
     * Called when the state of the WebSocket has changed.
     */
    void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception;


    /**
     * Called after the opening handshake has succeeded.
     *
     * @param websocket
     *            The WebSocket.
     *
     * @param headers
     *            HTTP headers of the response from the server.
     */
    void onConnected(
            WebSocket websocket, Map<String, List<String>> headers)
            throws Exception;


    /**
     * Called when a connect attempt has failed.
     *
     * @param websocket
     *            The WebSocket instance.
     *
     * @param exception
     *            The reason why the connect attempt failed.
     */
    void onConnectError(WebSocket websocket, WebSocketException exception)
            throws Exception;


    /**
     * Called after the WebSocket connection has been closed.
     *
     * @param websocket
     *            The WebSocket instance.
     *
     * @param serverCloseFrame
     *            The close frame from the server.
     *
     * @param clientCloseFrame
     *            The close frame from the client.
     *
     * @param closedByServer
     *            {@code true} if the server initiated the disconnection.
     */
    void onDisconnected(
            WebSocket websocket, WebSocketFrame serverCloseFrame,
            WebSocketFrame clientCloseFrame, boolean closedByServer)
            throws Exception;


    //-----------------------------------------------------------------
    // Reading
    //-----------------------------------------------------------------

    /**
     * Called when a frame is received.
     */
    void onFrame(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a continuation frame has been received.
     */
    void onContinuationFrame(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a text frame has been received.
     */
    void onTextFrame(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a binary frame has been received.
     */
    void onBinaryFrame(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a close frame has been received.
     */
    void onCloseFrame(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a ping frame has been received.
     */
    void onPingFrame(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a pong frame has been received.
     */
    void onPongFrame(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a text message has been received.
     *
     * @param text
     *     A text message.
     */
    void onTextMessage(WebSocket websocket, String text)
            throws Exception;


    /**
     * Called when a binary message has been received.
     *
     * @param binary
     *     A binary message.
     */
    void onBinaryMessage(WebSocket websocket, byte[] binary)
            throws Exception;


    //-----------------------------------------------------------------
    // Writing
    //-----------------------------------------------------------------

    /**
     * Called right after a frame has been sent.
     */
    void onFrameSent(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a frame that was queued for transmission
     * was removed before it got sent.
     *
     * @param websocket
     *            WebSocket of the connection.
     *
     * @param frame
     *            The frame that was not sent.
     */
    void onFrameUnsent(WebSocket websocket, WebSocketFrame frame)
            throws Exception;


    //-----------------------------------------------------------------
    // onXxxError Methods
    //-----------------------------------------------------------------

    /**
     * Called when an error has occurred.
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         A cause which represents an error.
     */
    void onError(WebSocket websocket, WebSocketException cause)
            throws Exception;


    /**
     * Called when a frame could not be sent.
     *
     * @param cause
     *         A cause which represents an error.
     *
     * @param frame
     *         The given frame which can not be sent.
     */
    void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when an unexpected error has occurred.
     *
     * @param cause
     *         A cause which represents an error.
     */
    void onUnexpectedError(WebSocket websocket, WebSocketException cause)
            throws Exception;


    /**
     * Called when an uncaught {@link Throwable} is thrown in a callback method.
     *
     * @param cause
     *         A {@link Throwable} thrown from a user-supplied listener.
     */
    void handleCallbackError(WebSocket websocket, Throwable cause)
            throws Exception;


    //-----------------------------------------------------------------
    // onXxxFrameError Methods
    //-----------------------------------------------------------------

    /**
     * Called when a frame has been received but the frame is malformed.
     *
     * @param cause
     *         A cause which represents an error.
     *
     * @param frame
     *         The malformed frame.
     */
    void onFrameError(
            WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
            throws Exception;


    /**
     * Called when a message has been received but the message is malformed.
     *
     * @param cause
     *            A cause which indicates the problem.
     *
     * @param frames
     *            The frames making up the malformed message.
     */
    void onMessageError(
            WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames)
            throws Exception;


    /**
     * Called when a problem is detected in the payload of a text message.
     *
     * @param cause
     *            A cause which indicates the problem.
     *
     * @param data
     *            Payload data of a WebSocket frame or a WebSocket
     *            message.
     */
    void onTextMessageError(
            WebSocket websocket, WebSocketException cause, byte[] data)
            throws Exception;
}
