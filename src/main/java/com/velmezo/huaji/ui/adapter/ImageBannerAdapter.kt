/*
 * Banner adapter that hands each item, whatever its type, straight to Glide.
 */
package com.velmezo.huaji.ui.adapter

import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/** Banner images: drawable ids (Int) or URL strings, both loaded by Glide. */
class ImageBannerAdapter(list: List<Any>) : BannerImageAdapter<Any>(list) {
    override fun onBindView(holder: BannerImageHolder, data: Any, position: Int, size: Int) {
        // Glide.with(view) ties the load to the view's lifecycle.
        Glide.with(holder.itemView).load(data).into(holder.imageView)
    }
}
