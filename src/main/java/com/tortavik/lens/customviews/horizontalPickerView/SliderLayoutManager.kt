/*
 * Each laid-out child is scaled and faded by how far its centre is from the middle, after every
 * layout and every scroll step. Once scrolling stops, the child nearest the middle is reported by
 * its layout position.
 */
package com.tortavik.lens.customviews.horizontalPickerView

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * A horizontal carousel: the item nearest the middle snaps to it and is reported once scrolling
 * settles; items fade and shrink with their distance from the middle.
 */
class SliderLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {
    var callback: SelectionCallback? = null
    private var recyclerView: RecyclerView? = null

    interface SelectionCallback {
        fun onItemSelected(position: Int)
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
        // LinearSnapHelper refuses a RecyclerView that already has a fling listener, so it is
        // attached only when none is set.
        if (view.onFlingListener == null) LinearSnapHelper().attachToRecyclerView(view)
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        scaleChildren()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        scaleChildren()
        return scrolled
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // Only the settled state picks a selection; dragging and settling states are ignored.
        if (state != RecyclerView.SCROLL_STATE_IDLE) return
        val view = recyclerView ?: return
        val middle = view.width / 2f
        val nearest = (0 until childCount).mapNotNull { getChildAt(it) }
            .minByOrNull { abs((getDecoratedLeft(it) + getDecoratedRight(it)) / 2f - middle) } ?: return
        callback?.onItemSelected(view.getChildLayoutPosition(nearest))
    }

    private fun scaleChildren() {
        val middle = width / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val distance = abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - middle)
            // A centred child gets factor 1, scale 1 and full opacity; half the middle away gives
            // 0.8 and scale 0.96; at or beyond the edge it gets 0.6, scale 0.92 and alpha 0.6.
            val factor = 1f - 0.4f * (distance / middle).coerceAtMost(1f)
            child.scaleX = 0.8f + 0.2f * factor
            child.scaleY = child.scaleX
            child.alpha = factor
        }
    }
}
