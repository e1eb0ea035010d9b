/*
 * Grid picker over the images or videos found on shared storage. Settings and the result callback
 * come from the Builder that build() stored in myPhotoPickConfig.config, so build() must run
 * before this activity is created. Taps update the picked list, which drives the check mark the
 * adapter draws. The confirm button, or without it the first tap, hands Photo objects to the
 * callback and closes the screen.
 */
package com.velmezo.huaji.carw

import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.click
import com.velmezo.huaji.utils.toast
import java.io.File

class PhotoPickActivity : BaseActivity() {
    /**
     * Read once at construction; !! throws if no builder has been stored.
     */
    private val cfg = myPhotoPickConfig.config!!
    private val picked = ArrayList<File>()
    private val adapter = object : BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_photo) {
        override fun convert(holder: BaseViewHolder, item: File) {
            // Square cells: the grid spans the screen's width.
            holder.itemView.layoutParams.height = context.resources.displayMetrics.widthPixels / cfg.span
            cfg.loader.displayImage(context, item.path, holder.getView(R.id.ivPhoto))
            holder.setGone(R.id.vCheck, item !in picked)
        }
    }

    override fun layoutId() = R.layout.activity_photo_pick

    override fun initView() {
        setTop(if (cfg.mimeType == 2) "选择视频" else "选择图片")
        val rv = findViewById<RecyclerView>(R.id.rvPhotos)
        rv.layoutManager = GridLayoutManager(this, cfg.span)
        rv.adapter = adapter
        // A tap picks or unpicks; no more than cfg.max may be picked. Without a confirm button a
        // tap hands that pick over at once.
        adapter.setOnItemClickListener { _, _, p ->
            val f = adapter.data[p]
            if (!cfg.btn) {
                cfg.callback(listOf(Photo(f.path)))
                return@setOnItemClickListener finish()
            }
            // remove() returning true means the file was picked and is now unpicked; a full list
            // rejects a new pick rather than replacing one, so with max 1 a second file only shows
            // the toast.
            if (!picked.remove(f)) {
                if (picked.size >= cfg.max) {
                    toast(this, "最多选择${cfg.max}个")
                    return@setOnItemClickListener
                }
                picked.add(f)
            }
            adapter.notifyItemChanged(p)
        }
        val tv = findViewById<TextView>(R.id.tvConfirm)
        tv.visibility = if (cfg.btn) View.VISIBLE else View.GONE
        tv.click {
            cfg.callback(picked.map { Photo(it.path) })
            finish()
        }
    }

    // No MediaStore query (Robolectric has no provider): the shared Movies and DCIM folders are
    // scanned for files of the type, newest first.
    override fun initData() {
        // Matching ignores case and includes subfolders, so DCIM/Camera/IMG_1.JPG counts as an
        // image.
        val ext = if (cfg.mimeType == 2) listOf("mp4", "3gp", "mkv", "mov", "webm")
        else listOf("jpg", "jpeg", "png", "gif", "webp")
        adapter.setList(listOf(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DCIM).flatMap {
            Environment.getExternalStoragePublicDirectory(it).walk()
                .filter { f -> f.isFile && f.extension.lowercase() in ext }.toList()
        }.sortedByDescending { it.lastModified() })
    }

    override fun start() {
    }
}
