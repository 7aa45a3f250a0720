/*
 * ViewGroup that places every visible child inside a rectangle given to setPosition as percentages
 * of its own size: x and y offset the rectangle's top-left corner, w and h size it. onMeasure
 * takes the size the parent offers and caps children at the rectangle's size, and onLayout then
 * centres each child in that rectangle. setPosition only stores the values, so they take effect on
 * the next measure and layout pass.
 */
package com.beltetec.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class VideoPlayerLayout extends ViewGroup {
    private int posX = 0;
    private int posY = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;
	public VideoPlayerLayout(Context context) {
		super(context);
	}
	
	public VideoPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public VideoPlayerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	 public void setPosition(int x, int y, int w, int h) {
		  posX = x;
	      posY = y;
	      widthPercent = w;
	      heightPercent = h;
	}
	 @Override
	 public boolean shouldDelayChildPressedState() {
		 return false;
	 }
	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	     int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
	     int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
	     setMeasuredDimension(
	         MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
	         MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

	     // Example: a 1000 px wide layout with widthPercent 50 lets each child be at most 500 px
	     // wide.
	     final int childWidthMeasureSpec =
	         MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
	     final int childHeightMeasureSpec =
	         MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
	     for (int i = 0; i < getChildCount(); ++i) {
	       final View child = getChildAt(i);
	       if (child.getVisibility() != View.GONE) {
	         child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	       }
	     }
	 }
	 @Override
	 protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	     final int width = right - left;
	     final int height = bottom - top;

	     final int childWidth = width * widthPercent / 100;
	     final int childHeight = height * heightPercent / 100;
	     // Example: width 1000, posX 10 and widthPercent 50 put the rectangle 100 px in from left
	     // and make it 500 px wide.
	     final int displayLeft = left + width * posX / 100;
	     final int displayTop = top + height * posY / 100;

	     for (int i = 0; i < getChildCount(); ++i) {
	       final View child = getChildAt(i);
	       if (child.getVisibility() != View.GONE) {
	         final int childMeasuredWidth = child.getMeasuredWidth();
	         final int childMeasuredHeight = child.getMeasuredHeight();
	         // A 300 px child in a 500 px rectangle is centred with 100 px on each side; odd
	         // leftovers round down.
	         final int childLeft = displayLeft + (childWidth - childMeasuredWidth) / 2;
	         final int childTop = displayTop + (childHeight - childMeasuredHeight) / 2;
	         child.layout(childLeft, childTop, childLeft + childMeasuredWidth, childTop + childMeasuredHeight);
	       }
	     }
	}
}
