/*
 * Palette list whose items are drawable resource ids.
 */
package com.velmezo.huaji.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velmezo.huaji.R

/** The palette: one colour swatch drawable per item. */
class ColorAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_color) {
    override fun convert(holder: BaseViewHolder, item: Int) {
        // Each Int item is used directly as the ivColor image resource.
        holder.setImageResource(R.id.ivColor, item)
    }
}
