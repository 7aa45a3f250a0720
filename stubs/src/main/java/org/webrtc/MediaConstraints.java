// Stand-in for the native WebRTC engine's constraints (stubs/, not the real library): a holder of
// mandatory and optional key/value pairs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /** The value of a mandatory key, or the fallback when it is not set. */
    int getInt(String key, int fallback) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return Integer.parseInt(pair.value);
            }
        }
        return fallback;
    }
}
