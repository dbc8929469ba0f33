/*
 * ListView that turns off overscroll and both fading edges in each of its three constructors, so
 * it looks the same however it is created. The overscroll call is guarded because
 * setOverScrollMode exists only from API level 9.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView
{

	public ListView(Context context)
	{
		super(context);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
}
