/*
 * Shows a list of strings as TextView rows inflated from item_picker and forwards taps to the
 * callback set on it.
 */
package com.tortavik.lens.customviews.horizontalPickerView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.R

/** One text label per item of the horizontal picker; a tap is reported with the item's view. */
class PickerAdapter : RecyclerView.Adapter<PickerAdapter.LabelHolder>() {
    private var data: List<String> = emptyList()
    private var callback: ItemClickCallback? = null

    interface ItemClickCallback {
        fun onItemClicked(view: View)
    }

    /**
     * The holder's root is the label itself, so the item layout's root must be a TextView.
     */
    class LabelHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    fun setData(data: List<String>) {
        this.data = data
        /**
         * Rebinds every row; the list is held as given, not copied.
         */
        notifyDataSetChanged()
    }

    fun setCallback(callback: ItemClickCallback) {
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelHolder =
        LabelHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_picker, parent, false) as TextView)

    override fun onBindViewHolder(holder: LabelHolder, position: Int) {
        holder.label.text = data[position]
        // Set on each bind, so a recycled row reports through the current callback; with none set,
        // taps do nothing.
        holder.label.setOnClickListener { callback?.onItemClicked(it) }
    }

    override fun getItemCount(): Int = data.size
}
