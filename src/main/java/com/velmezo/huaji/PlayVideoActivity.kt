/*
 * Plays one video, given as the "url" string extra, in a VideoView under a toolbar whose back
 * button closes the screen; playback begins as soon as the activity is created.
 */
package com.velmezo.huaji

import android.net.Uri
import android.widget.ImageButton
import android.widget.VideoView
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.click

class PlayVideoActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_play_video

    override fun initView() {
        setTop("播放")
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click { finish() }
    }

    override fun initData() {}

    override fun start() {
        val videoView = findViewById<VideoView>(R.id.videoView)
        // The "url" extra is required, since !! throws when the caller left it out.
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("url")!!))
        videoView.start()
    }
}
