/*
 * HorizontalScrollView with overscroll turned off and no horizontal or vertical fading edge, set
 * the same way in all three constructors. setOverScrollMode runs only on API level 9 or later,
 * where the method first appeared; older devices get only the fading-edge changes.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ScrollViewH extends HorizontalScrollView
{

	public ScrollViewH(Context context)
	{
		super(context);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ScrollViewH(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ScrollViewH(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		if(Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

}
