/*
 * Rows of recorded videos showing each title, with two tap targets: the whole row and its ivMore
 * button. Each tap is forwarded with the row's current adapter position to one of two listeners
 * set by the host.
 */
package com.velmezo.huaji.ui.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velmezo.huaji.R
import com.velmezo.huaji.bean.VideoListResponse
import com.velmezo.huaji.utils.click

class Home3RecordAdapter :
    BaseQuickAdapter<VideoListResponse.DataBean.ListBean, BaseViewHolder>(R.layout.item_record) {
    /**
     * Null until the host sets it, in which case taps do nothing.
     */
    private var layoutListener: OnLayoutListener? = null
    private var itemListener: OnItemClickListener? = null

    // A tap on the row goes to the layout listener, a tap on the menu button to the item listener.
    override fun convert(holder: BaseViewHolder, item: VideoListResponse.DataBean.ListBean) {
        holder.setText(R.id.tvTitle, item.title)
        // adapterPosition is read at tap time, so it reflects moves since binding, and is -1
        // (NO_POSITION) for a row already removed.
        holder.itemView.click { layoutListener?.onItemClick(holder.adapterPosition, it) }
        holder.getView<ImageView>(R.id.ivMore).click { itemListener?.onItemClick(holder.adapterPosition, it) }
    }

    fun setOnLayoutListener(l: OnLayoutListener) {
        layoutListener = l
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        itemListener = l
    }

    interface OnLayoutListener {
        fun onItemClick(pos: Int, view: View)
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int, view: View)
    }
}
