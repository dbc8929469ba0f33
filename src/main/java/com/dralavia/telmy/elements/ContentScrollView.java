/*
 * Horizontal content strip built on LinearLayout that moves only through scrollTo or an animated
 * scrollX. Scroll bars, fading edges and overscroll are all turned off. It refuses to scroll for
 * focus changes or child-rectangle requests, so scrollToPosition is the one way to change its
 * offset. A started flag is kept for callers to set, clear and read; nothing in this class acts on
 * it.
 */
package com.dralavia.telmy.elements;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ContentScrollView extends LinearLayout implements View.OnTouchListener
{
	protected static String TAG = "ContentScrollView";

	/**
	 * Always points at this view once prepare has run; the posted runnables use it as their scroll
	 * target.
	 */
	protected ContentScrollView scrollView;
    protected boolean started = false;
	
    public ContentScrollView(Context context)
    {
        super(context);

        prepare();
    }

    public ContentScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        prepare();
    }

    public ContentScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        prepare();
    }

    protected void prepare()
    {
        // setOverScrollMode exists only from API level 9.
        if(Build.VERSION.SDK_INT >= 9) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }

        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
		
        scrollView = this;
        started = false;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        /* don't request focus for children */
        return true;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Consumes a touch only when this listener is attached to this view itself.
        return v == this;
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate)
    {
    	/* don't scroll to bring a child rectangle into view */
    	return false;
    }
    
    public void scrollToPosition(final boolean ondbl, final int position)
    {
        // Scrolls at once, then again when the posted runnable runs after the current UI pass, so
        // the offset is set again after any pending layout. For example, position 480 sets scrollX
        // to 480 both times.
        if(ondbl)
        {
            scrollView.scrollTo(position, 0);
            
            this.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(position, 0);
                }
            });
        } else {
            // ObjectAnimator and the scrollX property setter need API 11. The 300 ms animation
            // runs from the current scrollX to position and is posted, so it starts after the
            // current pass.
            if(Build.VERSION.SDK_INT >= 11) {
                /* use animator for smooth scrolling */
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "scroll to with animator");

                        ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", position);
                        anim.setDuration(300);
                        anim.start();
                    }
                });
            } else {
                scrollView.scrollTo(position, 0);
                
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(position, 0);
                    }
                });
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void setIsStarted() {
        started = true;
    }

    public void unsetIsStarted() {
        started = false;
    }
}
