/*
 * Binds DeskClipBean.DataBean items into the platform's one-line list row; convert sets nothing,
 * so each row stays as inflated.
 */
package com.velmezo.huaji.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velmezo.huaji.bean.DeskClipBean

class TaiBenFolderAdapter : BaseQuickAdapter<DeskClipBean.DataBean, BaseViewHolder>(android.R.layout.simple_list_item_1) {
    override fun convert(holder: BaseViewHolder, item: DeskClipBean.DataBean) {}
}
