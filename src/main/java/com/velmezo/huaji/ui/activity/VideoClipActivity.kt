/*
 * Video-editing screen that lists the names of the files passed in the path extra.
 */
package com.velmezo.huaji.ui.activity

import android.widget.TextView
import com.google.gson.Gson
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import java.io.File

class VideoClipActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_video_clip

    override fun initView() {
        setTop("视频剪辑")
    }

    // "path" holds the picked files as a JSON array of paths.
    override fun initData() {
        val paths = Gson().fromJson(intent.getStringExtra("path"), Array<String>::class.java)
        // For example, ["/x/a.mp4", "/y/b.mov"] shows a.mp4 and b.mov on two lines.
        findViewById<TextView>(R.id.tvPaths).text = paths.joinToString("\n") { File(it).name }
    }

    override fun start() {
    }
}
