/*
 * Empty class with no fields or members.
 */
package com.velmezo.huaji.bean

class ConfigBean
