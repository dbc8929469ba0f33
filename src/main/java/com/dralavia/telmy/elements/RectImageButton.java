/*
 * ImageButton that becomes square once it holds a drawable, using the offered width for both
 * sides. Without a drawable it measures like a normal ImageButton.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RectImageButton extends ImageButton{
	protected Context cont;
	protected AttributeSet attrsSet;
    
	public RectImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        attrsSet = attrs;
        this.cont = context;
    }

	public RectImageButton(Context context) {
        super(context);
        this.cont = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if(getDrawable() != null) {
	        // make the button square, using the available width
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        
	        // A width spec of 120 px gives a 120 x 120 button, whatever height the parent offered.
	        setMeasuredDimension(width, width);
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
