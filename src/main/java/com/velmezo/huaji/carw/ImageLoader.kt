/*
 * Loads the file or address at path into an ImageView; PhotoPickActivity calls it once per grid
 * cell.
 */
package com.velmezo.huaji.carw

import android.content.Context
import android.widget.ImageView

interface ImageLoader {
    fun displayImage(context: Context, path: String, imageView: ImageView)
}
