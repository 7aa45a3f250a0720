/*
 * SurfaceViewRenderer subclass adding no behaviour, offering the plain and XML-inflation
 * constructors so it can be placed in layouts.
 */
package com.beltetec.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class VideoPlayer extends SurfaceViewRenderer{

	public VideoPlayer(Context context) {
		super(context);
	}
	
	public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	

}
