/*
 * Video list response: groups of ListBean items, each with id, title and long_link.
 */
package com.velmezo.huaji.bean

class VideoListResponse(val data: List<DataBean>) {
    class DataBean(val list: List<ListBean>) {
        class ListBean(val id: Int, val title: String, val long_link: String)
    }
}
