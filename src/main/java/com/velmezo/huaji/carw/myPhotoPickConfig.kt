/*
 * Configures and opens PhotoPickActivity: a Builder collects the loader, grid span, pick limit,
 * media type, confirm-button flag and result callback, and build() parks the builder in the static
 * config field before starting the activity, which reads it back. Only one configuration exists at
 * a time, and the latest build() wins.
 */
package com.velmezo.huaji.carw

import android.app.Activity
import android.content.Intent

class myPhotoPickConfig {
    companion object {
        const val GRID_SPAN_COUNT = 3
        const val MODE_PICK_MORE = 1
        // The builder that opened the picker; PhotoPickActivity reads it.
        var config: Builder? = null
    }

    // The picker has no camera, cropping, original-image toggle or compression, and always picks
    // more than one: those settings are accepted and change nothing.
    class Builder(private val activity: Activity?) {
        /**
         * No default: imageLoader() must be called before build(), or the picker's first cell
         * throws when it reads the loader.
         */
        lateinit var loader: ImageLoader
        var span = GRID_SPAN_COUNT
        var max = 1
        var mimeType = 1
        var btn = true
        var callback: (List<Photo>) -> Unit = {}

        fun imageLoader(l: ImageLoader) = apply { loader = l }
        fun spanCount(n: Int) = apply { span = n }
        fun pickMode(m: Int) = this
        fun maxPickSize(n: Int) = apply { max = n }
        // 2 = videos, anything else images
        fun setMimeType(t: Int) = apply { mimeType = t }
        fun showCamera(b: Boolean) = this
        fun showBtn(b: Boolean) = apply { btn = b }
        fun clipCircle(b: Boolean) = this
        fun showOriginal(b: Boolean) = this
        fun startCompression(b: Boolean) = this
        fun setCallback(cb: (List<Photo>) -> Unit) = apply { callback = cb }

        fun build() {
            config = this
            // With a null activity the builder is stored but nothing opens.
            activity?.startActivity(Intent(activity, PhotoPickActivity::class.java))
        }
    }
}
