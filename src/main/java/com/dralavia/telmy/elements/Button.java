/*
 * Platform button that swaps its typeface for the Roboto-Thin font from the app assets, whichever
 * constructor creates it.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);

        startSetTypeface(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);

        startSetTypeface(context);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        startSetTypeface(context);
    }

    protected void startSetTypeface(Context context)
    {
        // Skipped in an IDE layout preview (isInEditMode), so the font is loaded only on a device.
        // Each instance creates its own Typeface from the assets.
        if (!isInEditMode()) {
            super.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf"));
        }
    }
}
