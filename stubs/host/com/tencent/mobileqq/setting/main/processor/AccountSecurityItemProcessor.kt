/*
 * Stand-in for QQ's settings page (the QQ app can't be had here): the abstract item processor
 * that each settings row extends, and one of its rows.
 */
package com.tencent.mobileqq.setting.main.processor

import android.content.Context

abstract class AbsItemProcessor(
    val context: Context,
    val itemId: Int,
    val title: CharSequence,
    val iconRes: Int,
    val extra: String?
) {
    /** What a tap on the row does. */
    abstract fun onClick()
}

class AccountSecurityItemProcessor(context: Context) : AbsItemProcessor(context, 1, "账号与安全", 0, null) {
    override fun onClick() {}
}
