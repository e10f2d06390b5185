/*
 * Turns the photo list's scroll position into a page index for ConfirmCropFragment, stores it in
 * currentPage and asks the activity to rebuild its options menu. Each scroll callback also logs an
 * analytics event. The scroll values come from fragment.binding.listPhotos, not from the
 * recyclerView argument.
 */
package com.tortavik.lens.camera.views

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.camera.adapter.PagesAdapter
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import kotlin.math.floor

class DocumentScrollListener(
    private val context: Context,
    private val fragment: ConfirmCropFragment,
    private val adapter: PagesAdapter
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        AnalyticsHelper.log(AnalyticsEvent.SUBMIT_DOCUMENT_SCROLLED, context)
        val verticalScrollOffset = fragment.binding.listPhotos.computeVerticalScrollOffset()
        val verticalScrollRange = fragment.binding.listPhotos.computeVerticalScrollRange()
        val verticalScrollExtent = fragment.binding.listPhotos.computeVerticalScrollExtent()
        // Percent of the scrollable distance covered, cut to a whole number: offset 450, range
        // 1500 and extent 600 give 450*100/900 = 50.
        val percentScrolled = (verticalScrollOffset * 100.0 / (verticalScrollRange - verticalScrollExtent).toFloat()).toInt().toFloat()
        val pages = adapter.itemCount
        val splitPercent: Float = 100 / pages.toFloat()
        // With 4 pages the slice is 25, so 50 percent maps to floor(50/25) = 2.
        val page: Float = floor(percentScrolled.toDouble() / splitPercent).toInt().toFloat()
        // Only at exactly 100 percent does the index equal the page count, so it is pulled back to
        // the last page: 100/25 = 4 becomes 3.
        if (page == pages.toFloat()) {
            fragment.currentPage = (page - 1).toInt()
        } else {
            fragment.currentPage = page.toInt()
        }
        fragment.requireActivity().invalidateOptionsMenu()
    }
}
