package com.beltetec.sdk.tools;

import android.util.Log;

/**
 * Level-filtered wrapper over android.util.Log that writes everything under one tag.
 */
public class L {

    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    private static String TAG = "RTCatLog";

    private int state;
    public L(int lv) {
        state = lv;
    }
    public void l(int lv, String message) {
        // Android levels rise from VERBOSE to ASSERT, so new L(INFO) drops VERBOSE and DEBUG but
        // prints WARN.
        if (lv >= state) {
            Log.println(lv, TAG, message);
        }
    }

    public void e(Exception e) {
        Log.e(TAG, "**** Error start  : " + e.getMessage() +  " ****");
        // Each stack frame gets its own log call, so each one appears on its own line.
        for(int i=0;i<e.getStackTrace().length;i++){
            Log.e(TAG, "    " + e.getStackTrace()[i].toString());
        }
        Log.e(TAG, "**** Error stop ****");
    }
}
