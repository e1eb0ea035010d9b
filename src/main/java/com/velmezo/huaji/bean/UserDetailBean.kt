/*
 * User detail response; BaseActivity.requestMember reads member_time from it, with null meaning no
 * membership.
 */
package com.velmezo.huaji.bean

class UserDetailBean(val data: DataBean) {
    class DataBean(val name: String, val member_time: String?, val login_num: String, val is_tourist: String)
}
