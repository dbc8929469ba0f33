/*
 * Vertical ScrollView that turns off overscroll and both fading edges in each of its three
 * constructors, so inflated and code-built instances match. The overscroll call runs only on API
 * level 9 and up, where setOverScrollMode exists.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView
{

	public ScrollView(Context context)
	{
		super(context);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

}
