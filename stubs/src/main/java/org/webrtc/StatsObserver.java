// Stand-in for the native WebRTC engine's stats callback (stubs/, not the real library).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
