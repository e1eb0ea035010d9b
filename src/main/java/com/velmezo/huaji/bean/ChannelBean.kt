/*
 * Channel response: a list of entries, each with status and statusNum.
 */
package com.velmezo.huaji.bean

class ChannelBean(val data: List<DataBean>) {
    class DataBean(val status: Int, val statusNum: Int)
}
