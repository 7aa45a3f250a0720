// Stand-in for the native WebRTC engine's hardware encoder probe (stubs/, not the real library):
// looks for an encoder of the codec's MIME type in MediaCodecList that is not software only.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {

    public static boolean isVp8HwSupported() {
        return hasHwEncoder("video/x-vnd.on2.vp8");
    }

    public static boolean isVp9HwSupported() {
        return hasHwEncoder("video/x-vnd.on2.vp9");
    }

    public static boolean isH264HwSupported() {
        return hasHwEncoder("video/avc");
    }

    /**
     * Any encoder that is not software only counts here; the library accepts only listed vendor
     * prefixes.
     */
    private static boolean hasHwEncoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || info.isSoftwareOnly()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }
}
