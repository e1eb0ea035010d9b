/*
 * Builds each backend endpoint by appending a path name to the api_base string resource. Every
 * property is recomputed on each read through BaseApplication.mContext, so none may be read before
 * the Application's onCreate.
 */
package com.velmezo.huaji.constant

import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseApplication

object ApiConfig {
    /**
     * Names are appended with no separator, so api_base must end with one.
     */
    private val base get() = BaseApplication.mContext.getString(R.string.api_base)
    val requestBanner get() = base + "banner"
    val requestChannel get() = base + "channel"
    val requestDeleteComplete get() = base + "delete_complete"
    val requestDeleteVideo get() = base + "delete_video"
    val requestFolderAdd get() = base + "folder_add"
    val requestRename get() = base + "rename"
    val requestService get() = base + "service"
    val requestUserDetail get() = base + "user_detail"
    val requestUserEdit get() = base + "user_edit"
    val requestVideoListByToken get() = base + "video_list"
    val requestLogin get() = base + "login"
    val requestUpload get() = base + "upload"
}
