/*
 * ImageLoader backed by Glide, which fetches, decodes and caches the path for the given view.
 */
package com.velmezo.huaji.carw

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

// For a video file Glide shows one of its frames.
class GlideImageLoader : ImageLoader {
    override fun displayImage(context: Context, path: String, imageView: ImageView) {
        Glide.with(context).load(path).into(imageView)
    }
}
