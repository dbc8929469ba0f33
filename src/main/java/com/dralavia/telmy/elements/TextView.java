/*
 * TextView subclass whose three constructors each call startSetTypeface, a protected hook that
 * subclasses override; here it returns at once in the layout editor.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startSetTypeface(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startSetTypeface(context);
    }

    public TextView(Context context) {
        super(context);
        startSetTypeface(context);
    }

    protected void startSetTypeface(Context context) {
        if (isInEditMode())
            return;
    }
}
