/*
 * RecyclerView adapter that shows a list of page file names as pictures. onCreateViewHolder builds
 * a bare padded ImageView that fills the list. onBindViewHolder resolves the name through
 * FilesHelper and decodes the file twice: first only its size, to pick a power-of-two sample
 * factor, then the pixels at that factor.
 */
package com.tortavik.lens.camera.adapter

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.helpers.FilesHelper

/**
 * The confirm screen's pages: one item per session page file, each as tall as the list, the picture
 * fitted inside and decoded at most [MAX_SIDE] pixels on its longer side.
 */
class PagesAdapter(private val pages: List<String>) : RecyclerView.Adapter<PagesAdapter.PageHolder>() {

    class PageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val image = ImageView(parent.context).apply {
            // MATCH_PARENT in both directions makes each page fill the list, so one page shows at
            // a time.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // 16 dp in pixels. At density 2.0 the padding is 32 px on each side.
            val margin = (16 * resources.displayMetrics.density).toInt()
            setPadding(margin, margin, margin, margin)
        }
        return PageHolder(image)
    }

    override fun getItemCount(): Int = pages.size

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val path = FilesHelper.getFileByName(holder.image.context, pages[position]).absolutePath
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth/outHeight without loading pixels. For an unreadable
        // file they stay non-positive, so the sample stays 1 and the second decode yields null,
        // which clears the image.
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Doubles the sample until the longer side, by integer division, is at most MAX_SIDE. For
        // 4000x3000: 4000, then 2000, then 1000, so sample is 4 and the bitmap is about 1000x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        holder.image.setImageBitmap(BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }))
    }

    companion object {
        private const val MAX_SIDE = 1600
    }
}
