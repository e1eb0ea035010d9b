package com.velmezo.huaji.carw

// Nothing is compressed, shot or cropped, so only originalPath is ever set.
data class Photo(
    val originalPath: String,
    val compressionPath: String? = null,
    val cameraImagePath: String? = null,
    val clipImagePath: String? = null
)
