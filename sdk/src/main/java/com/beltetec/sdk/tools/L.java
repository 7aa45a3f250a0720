/*
 * Logcat wrapper with one fixed tag: l prints only when the given priority is at or above the
 * constructor's threshold (with INFO set, DEBUG is dropped), and e logs the exception message and
 * each stack frame as separate error lines.
 */
package com.beltetec.sdk.tools;

import android.util.Log;

public class L {
	public static final int VERBOSE = 2;

    public static final int DEBUG = 3;

    public static final int INFO = 4;

    public static final int WARN = 5;

    public static final int ERROR = 6;

    public static final int ASSERT = 7;
    private static String TAG = "RTCatLog";
    private int level;
    public L(int level){
    	this.level = level;
    }
    public void l(int level, String info){
    	if(level>=this.level){
    		Log.println(level, TAG, info);
    	}
    }
    public void e(Exception e){
        Log.e(TAG, "**** Error start  : " + e.getMessage() + " ****");
        for (int i = 0; i < e.getStackTrace().length; i++)
            Log.e(TAG, "    " + e.getStackTrace()[i].toString());
        Log.e(TAG, "**** Error stop ****");
    }

}
