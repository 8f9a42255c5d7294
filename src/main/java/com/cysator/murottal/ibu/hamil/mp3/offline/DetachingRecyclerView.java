/*
 * Subclasses RecyclerView so that the view releases its adapter when it leaves the window, with
 * all three standard view constructors passing straight through.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Passing true to swapAdapter removes and recycles the current item views along with the
        // adapter.
        super.onDetachedFromWindow();
        // Drop the adapter once the view is detached
        swapAdapter(null, true);
    }
}
