/*
 * Customer-service response: a list of entries, each with a mobile and an email string.
 */
package com.velmezo.huaji.bean

class ServiceBean(val data: List<DataBean>) {
    class DataBean(val mobile: String, val email: String)
}
