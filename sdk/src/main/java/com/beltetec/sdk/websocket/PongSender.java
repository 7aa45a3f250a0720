/*
 * Plugs pong frames into the PeriodicalFrameSender base by overriding its createFrame factory for
 * each count it is given.
 */
package com.beltetec.sdk.websocket;

class PongSender extends PeriodicalFrameSender
{
    private static final String TIMER_NAME = "PongSender";


    public PongSender(WebSocket websocket)
    {
        super(websocket, TIMER_NAME);
    }


    @Override
    protected WebSocketFrame createFrame(long count)
    {
        // The payload is the count as decimal text, so a count of 7 gives "7".
        return WebSocketFrame.createPongFrame(String.valueOf(count));
    }
}
