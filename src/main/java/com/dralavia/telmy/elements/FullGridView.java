package com.dralavia.telmy.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that, while expanded, measures to the full height of all its rows instead of scrolling
 * on its own.
 */
public class FullGridView extends GridView
{
	boolean expanded = true;

	public FullGridView(Context context)
	{
		super(context);
	}

	public FullGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FullGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (isExpanded())
		{
			// Calculate entire height by providing a very large height hint.
			// But do not use the highest 2 bits of this integer; those are
			// reserved for the MeasureSpec mode.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST);
			// Integer.MAX_VALUE >> 7 is 16,777,215 px, which fits in the 30 size bits of a
			// MeasureSpec.
			super.onMeasure(widthMeasureSpec, expandSpec);
			ViewGroup.LayoutParams params = getLayoutParams();
			// Pins the layout params to the full measured height. The grid must already have
			// layout params here.
			params.height = getMeasuredHeight();
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public void setExpanded(boolean expand)
	{
		expanded = expand;
	}
}
