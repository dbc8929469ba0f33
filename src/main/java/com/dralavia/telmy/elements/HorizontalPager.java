package com.dralavia.telmy.elements;

import android.content.Context;

/**
 * Horizontal pager of the home screen's info boxes.
 */
public class HorizontalPager extends ContentScrollView
{
    public HorizontalPager(Context context)
    {
        super(context);
    }
}
