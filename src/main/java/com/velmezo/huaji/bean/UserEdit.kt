/*
 * Result of a user edit, carrying only a status code.
 */
package com.velmezo.huaji.bean

class UserEdit(val status: Int)
