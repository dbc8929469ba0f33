/*
 * Extends the framework TextView directly rather than this package's TextView. Each of its three
 * constructors calls its own startSetTypeface hook, which returns early in the layout editor.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewElektra extends android.widget.TextView {

    public TextViewElektra(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startSetTypeface(context);
    }

    public TextViewElektra(Context context, AttributeSet attrs) {
        super(context, attrs);
        startSetTypeface(context);
    }

    public TextViewElektra(Context context) {
        super(context);
        startSetTypeface(context);
    }

    protected void startSetTypeface(Context context) {
        if (isInEditMode()) {
            return;
        }
    }

}
