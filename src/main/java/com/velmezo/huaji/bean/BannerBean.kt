/*
 * Banner response: banner_invite plus a list of images, each with its content string.
 */
package com.velmezo.huaji.bean

class BannerBean(val data: DataBean) {
    class DataBean(val banner_invite: Int, val data: List<Image>)
    class Image(val content: String)
}
