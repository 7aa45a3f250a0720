// Stand-in for the native WebRTC engine's camera enumerator (stubs/, not the real library): the
// SDK only creates it; the cameras are named by CameraEnumerationAndroid.
package org.webrtc;

/**
 * Empty here; the library's class also lists cameras and creates capturers.
 */
public class Camera1Enumerator {
}
