/*
 * Array adapter that sets one position apart: its item is replaced in the closed view and
 * collapsed in the drop-down.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

abstract class HintBaseAdapter<T> : ArrayAdapter<T> {

    private val defaultView: View
    /**
     * Defaults to 0. Negative values are ignored, and any other value redraws the list.
     */
    var hiddenPosition: Int = 0
        set(value) {
            if(value < 0)
                return
            field = value
            notifyDataSetChanged()
        }

    constructor(context : Context, defaultView: View, objects: List<T>) : super(context, android.R.layout.simple_list_item_1, objects){
        this.defaultView = defaultView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?) : View {
        val view : View
        if(position == hiddenPosition) {
            view = defaultView
        }
        else {
            view = super.getView(position, convertView, parent)
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?) : View
    {
        val view : View
        if(position == hiddenPosition) {
            // In the drop-down, that position becomes an empty zero-height GONE view, so it cannot
            // be picked.
            val hiddenView = TextView(context)
            hiddenView.height = 0
            hiddenView.visibility = View.GONE
            view = hiddenView
        }
        else {
            // Passing null keeps a recycled zero-height view from being reused for a visible row.
            view = super.getDropDownView(position, null, parent)
        }
        return view
    }
}
