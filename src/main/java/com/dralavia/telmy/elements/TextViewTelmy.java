/*
 * Extends this package's TextView. The super constructor already calls the overridden
 * startSetTypeface, and each constructor here calls it again, so the override runs twice for every
 * view created.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewTelmy extends TextView {
    public TextViewTelmy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        startSetTypeface(context);
    }

    public TextViewTelmy(Context context, AttributeSet attrs) {
        super(context, attrs);

        startSetTypeface(context);
    }

    public TextViewTelmy(Context context) {
        super(context);

        startSetTypeface(context);
    }

    @Override
    protected void startSetTypeface(Context context) {
        if (isInEditMode()) {
            return;
        }
    }

}
