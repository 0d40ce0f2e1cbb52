/*
 * A RecyclerView that drops its adapter whenever it is removed from a window. The three
 * constructors only pass their arguments to RecyclerView's matching constructors.
 */
package com.mivorio.rhomairama.car;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true to swapAdapter also removes and recycles the views already shown, so none
        // of the old adapter's views stay attached to this list.
        swapAdapter(null, true); // detach adapter when leaving the window
    }
}
