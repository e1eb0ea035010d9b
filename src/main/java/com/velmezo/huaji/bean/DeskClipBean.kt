/*
 * Holds only an empty nested DataBean, the item type of the script adapters.
 */
package com.velmezo.huaji.bean

class DeskClipBean {
    class DataBean
}
